/*
 * Stand-in for the Douyin open SDK's API (the SDK is not served). handleIntent reads what the
 * Douyin app sent back from the intent's extras: a response when it carries an error code, a
 * request when it carries only a type; an intent without a type goes to onErrorIntent.
 */
package com.bytedance.sdk.open.douyin.api

import android.content.Intent
import com.bytedance.sdk.open.aweme.common.handler.IApiEventHandler
import com.bytedance.sdk.open.aweme.common.model.BaseReq
import com.bytedance.sdk.open.aweme.common.model.BaseResp
import com.bytedance.sdk.open.douyin.model.OpenRecord

class DouYinOpenApi {

    fun handleIntent(intent: Intent?, handler: IApiEventHandler): Boolean {
        val extras = intent?.extras
        if (extras == null || !extras.containsKey(EXTRA_TYPE)) {
            handler.onErrorIntent(intent)
            return false
        }
        val record = extras.getInt(EXTRA_TYPE) == OpenRecord.TYPE
        if (extras.containsKey(EXTRA_ERROR_CODE)) {
            handler.onResp((if (record) OpenRecord.Response() else BaseResp()).apply {
                errorCode = extras.getInt(EXTRA_ERROR_CODE)
                errorMsg = extras.getString(EXTRA_ERROR_MSG)
            })
        } else {
            handler.onReq(if (record) OpenRecord.Request() else BaseReq())
        }
        return true
    }

    companion object {
        const val EXTRA_TYPE = "douyin.type"
        const val EXTRA_ERROR_CODE = "douyin.error_code"
        const val EXTRA_ERROR_MSG = "douyin.error_msg"
    }
}
