/*
 * Stand-in for the Douyin open SDK's request and response models (the SDK is not served).
 */
package com.bytedance.sdk.open.aweme.common.model

open class BaseReq

open class BaseResp {
    var errorCode = 0
    var errorMsg: String? = null
}
