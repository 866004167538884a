/*
 * Answers "getFinstoreConfig" by reading a config string from the hosting FinAppHomeActivity's
 * container and returning it parsed as a JSON object. An empty string, a non-FinAppHomeActivity
 * host, or text that does not parse all end in onFail.
 */
package com.syvonix.lib.applet.api.finstore

import android.app.Activity

import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.FinAppHomeActivity

import org.json.JSONObject

class FinStoreConfigApi(private val activity: Activity) : BaseApi(activity) {

    override fun apis(): Array<String> {
        return arrayOf(
            "getFinstoreConfig"
        )
    }

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        // Other event names return without calling the callback at all.
        when (event) {
            "getFinstoreConfig" -> sendConfig(callback)
            else -> {
            }
        }
    }

    private fun sendConfig(callback: ICallback) {
        try {
            val config = (activity as FinAppHomeActivity).finAppletContainer.getFinStoreConfig()
            if (config.isEmpty()) {
                callback.onFail()
            } else {
                callback.onSuccess(JSONObject(config))
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
            callback.onFail()
        }
    }
}
