package com.brinoto.csp.ymxq.config

import android.content.Context
import com.brinoto.csp.ymxq.constant.GROMORE_APP_ID
import com.bytedance.sdk.openadsdk.TTAdConfig
import com.bytedance.sdk.openadsdk.TTAdSdk

/**
 * Starts the ad SDK with the app's mediation id; called only once the user has consented.
 */
object TTAdManagerHolder {

    fun init(context: Context) {
        // The application context keeps the SDK from holding on to the calling activity.
        TTAdSdk.init(context.applicationContext, TTAdConfig.Builder().appId(GROMORE_APP_ID).build())
    }
}
