/*
 * Stand-in for the Douyin open SDK's record (shoot and share) request and response (the SDK is
 * not served).
 */
package com.bytedance.sdk.open.douyin.model

import com.bytedance.sdk.open.aweme.common.model.BaseReq
import com.bytedance.sdk.open.aweme.common.model.BaseResp

class OpenRecord {
    class Request : BaseReq()
    class Response : BaseResp()

    companion object {
        const val TYPE = 1
    }
}
