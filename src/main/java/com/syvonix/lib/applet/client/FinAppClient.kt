package com.syvonix.lib.applet.client

import android.content.Context
import android.util.Log
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.sdk.api.request.IFinAppletRequest

/**
 * The app's entry to the mini-program SDK. The SDK's runtime (FinAppManager and what it loads)
 * stays out of this build and nothing here initialises the SDK, so every start is answered with
 * the SDK's not-initialised error.
 */
object FinAppClient {
    val appletApiManager = AppletApiManager()

    class AppletApiManager {
        fun startApplet(context: Context, request: IFinAppletRequest, callback: FinCallback<String>? = null) {
            // The appId is logged so a failed start can be matched to its applet.
            Log.e("FinAppClient", "please initialize SDK before startApplet! appId: ${request.appId}")
            // Code 11012 with fin_applet_error_code_sdk_not_init; with no callback the log line is
            // all that happens.
            callback?.onError(11012, context.getString(R.string.fin_applet_error_code_sdk_not_init))
        }
    }
}
