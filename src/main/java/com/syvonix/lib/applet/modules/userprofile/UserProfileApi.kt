/*
 * Exposes the getUserProfile applet API: it asks for the scope.userInfo scope, then forwards the
 * request over AIDL to the host process, which answers through an IpcCallback. When a WeChat
 * plugin class is present, a broadcast receiver is also registered, so a result can also arrive as
 * a broadcast. The pending callback and event name are kept in fields between the request and that
 * broadcast, and onReceive clears them after handling one intent. The receiver is registered on
 * the Activity context and unregistered in onDestroy.
 */
package com.syvonix.lib.applet.modules.userprofile

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import com.syvonix.lib.applet.api.ApiHost
import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.api.apiFail
import com.syvonix.lib.applet.api.apiUnimplemented
import com.syvonix.lib.applet.api.authDeny
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.ipc.IpcCallback
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.modules.applet_scope.AppletScopeManager
import com.syvonix.lib.applet.modules.applet_scope.ScopeRequest
import com.syvonix.lib.applet.modules.common.GSon
import com.syvonix.lib.applet.modules.common.broadcastPermission
import org.json.JSONObject

class UserProfileApi(
    context: Context,
    private val apiListener: ApiHost
) : BaseApi(context) {

    /**
     * Stays null when the plugin class is missing, so every request repeats the class lookup.
     */
    private var receiver: BroadcastReceiver? = null
    /**
     * Pending callback for the broadcast path; onReceive acts only when both this and apiName are
     * set, and resets both afterwards.
     */
    private var callback: ICallback? = null
    private var apiName: String? = null

    override fun apis(): Array<String> {
        return arrayOf("getUserProfile")
    }

    /**
     * Events other than getUserProfile are ignored, and their callback is never called.
     */
    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        when (event) {
            "getUserProfile" -> requestUserProfile(event, param, callback)
        }
    }

    /**
     * Unregisters only when the context is an Activity, matching how registration was done.
     */
    override fun onDestroy() {
        receiver?.let {
            (context as? Activity)?.unregisterReceiver(it)
        }
        super.onDestroy()
    }

    private fun registerReceiver() {
        if (receiver != null) return

        // The receiver is only needed when the WeChat plugin is available
        try {
            // Class.forName throws when the plugin is absent, and the method then returns without
            // creating a receiver.
            Class.forName("com.syvonix.mop.wechat.apis.WeChatPlugin")
        } catch (e: Exception) {
            return
        }

        receiver = object : BroadcastReceiver() {
            override fun onReceive(mContext: Context, intent: Intent) {
                val callback = callback
                    ?: return
                val apiName = apiName
                    ?: return
                // Bring the applet back to the front before delivering the result
                context.applicationContext.run {
                    // In the applet process the hosting FinAppHomeActivity is brought forward
                    // directly; otherwise the applet API manager is asked to do it by app ID. If
                    // either lookup yields null, the broadcast is dropped and the pending fields
                    // stay set.
                    if (FinAppClient.isFinAppProcess(this)) {
                        val activity = context as? FinAppHomeActivity
                            ?: return
                        activity.moveTaskToFront()
                    } else {
                        val appId = apiListener.appContext.appId
                            ?: return
                        FinAppClient.getAppletApiManager().moveTaskToFront(appId)
                    }
                }
                handleResult(apiName, callback, intent)
                this@UserProfileApi.callback = null
                this@UserProfileApi.apiName = null
            }
        }
        val filter = IntentFilter("com.syvonix.mop.wechat")
        // From API 33 a registration flag is required; RECEIVER_NOT_EXPORTED limits delivery to
        // broadcasts from this app. Below it, the SDK's broadcast permission does the same.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            (context as? Activity)?.registerReceiver(
                receiver,
                filter,
                Context.RECEIVER_NOT_EXPORTED
            )
        } else {
            (context as? Activity)?.registerReceiver(
                receiver,
                filter,
                broadcastPermission(context),
                null
            )
        }
    }

    private fun requestUserProfile(event: String, param: JSONObject, callback: ICallback) {
        val appContext = apiListener.appContext

        // A null app ID is passed as an empty string.
        val manager = AppletScopeManager(context, appContext.appId ?: "")
        manager.requestScope(
            ScopeRequest().apply {
                addScope("scope.userInfo")
                alwaysRequest = true
            }
        ) { granted ->
            if (!granted) {
                authDeny(callback, event)
                return@requestScope
            }

            val getUserInfoHandlerClass = appContext.finAppConfig.getUserProfileHandlerClass
            if (getUserInfoHandlerClass.isNullOrEmpty()) {
                apiUnimplemented(callback, event)
                return@requestScope
            }

            // The receiver and pending fields are set before the IPC call, so a broadcast that
            // arrives during the call can still find the callback.
            registerReceiver()
            this@UserProfileApi.callback = callback
            this@UserProfileApi.apiName = event
            apiListener.invokeAidlServerApi("getUserProfile") {
                it.getUserProfile(appContext.appId, GSon.toJson(appContext.finAppInfo), object : IpcCallback.Stub() {
                    // A non-empty error message is passed through into the fail result; errCode is
                    // not used.
                    override fun onError(errCode: Int, errMsg: String?) {
                        if (errMsg.isNullOrEmpty()) {
                            callback.onFail(apiFail(event))
                        } else {
                            callback.onFail(apiFail(event, errMsg))
                        }
                    }

                    // A null result fails; a non-null one must be valid JSON, because JSONObject
                    // throws otherwise.
                    override fun onResult(result: String?) {
                        if (result != null) {
                            callback.onSuccess(JSONObject(result))
                        } else {
                            callback.onFail(apiFail(event))
                        }
                    }

                    // Cancellation reports nothing to the callback.
                    override fun onCancel() {
                    }
                })
            }
        }
    }

    private fun handleResult(event: String, callback: ICallback, intent: Intent) {
        // Missing extras default to -1 and -2, so an intent without errCode counts as a failure;
        // only errCode 0 goes on.
        val type = intent.getIntExtra("type", -1)
        val errCode = intent.getIntExtra("errCode", -2)
        if (errCode != 0) {
            callback.onFail(apiFail(event))
            return
        }
        // Only type 19 produces a result; any other type with errCode 0 leaves the callback
        // uncalled, although onReceive still clears the pending fields.
        if (type == 19) {
            val extraData = intent.getStringExtra("extraData")
            if (extraData.isNullOrEmpty()) {
                callback.onFail(apiFail(event))
                return
            }

            // extraData containing ":fail" is returned unchanged as the failure payload; in both
            // branches it must parse as a JSON object.
            if (extraData.contains(":fail")) {
                callback.onFail(JSONObject(extraData))
            } else {
                callback.onSuccess(JSONObject(extraData))
            }
        }
    }

    companion object
}
