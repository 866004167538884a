/*
 * Receives results from the Douyin open platform. onCreate hands the launching intent to the SDK,
 * which then calls onReq, onResp or onErrorIntent. onResp packs the response's error code into a
 * small JSON object and passes it to the web page through MainActivity's shared web field, so that
 * field must be set before a response arrives. The activity closes itself only for record
 * responses.
 */
package com.brinoto.csp.ymxq.douyinapi

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import com.bytedance.sdk.open.aweme.common.handler.IApiEventHandler
import com.bytedance.sdk.open.aweme.common.model.BaseReq
import com.bytedance.sdk.open.aweme.common.model.BaseResp
import com.bytedance.sdk.open.douyin.DouYinOpenApiFactory
import com.bytedance.sdk.open.douyin.api.DouYinOpenApi
import com.bytedance.sdk.open.douyin.model.OpenRecord
import com.google.gson.JsonObject
import com.brinoto.csp.ymxq.MainActivity
import com.brinoto.csp.ymxq.utils.GsonUtil

/**
 *Describe：抖音开放平台入口
 * */
class DouYinEntryActivity : Activity(), IApiEventHandler {
    lateinit var douYinOpenApi: DouYinOpenApi
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        douYinOpenApi =
            DouYinOpenApiFactory.create(this)
        // Must run after the create call; the SDK routes this intent back to the three handlers
        // below.
        douYinOpenApi.handleIntent(intent, this)
    }

    override fun onReq(req: BaseReq?) {
        Log.i("TAG-onReq", "${GsonUtil.gsonString(req)}")
    }

    override fun onResp(resp: BaseResp?) {
        Log.i("TAG-onResp", "${GsonUtil.gsonString(resp)}")
        resp?.run {
            val result = JsonObject()
            result.addProperty("resultCode", this.errorCode)
            result.addProperty("eventType", "DouYinCallback")
            MainActivity.web!!.executeJsMethod("onAdnroidCallback",result.toString())
            // Other response types leave this activity open.
            if (resp is OpenRecord.Response) {
                finish()
            }
        }

    }

    override fun onErrorIntent(intent: Intent?) {
        Log.i("TAG-onErrorIntent", intent.toString())
    }
}
