/*
 * Stand-in for JCore's collection switch (the JPush SDK is not served): it keeps whether the app
 * allowed JPush to collect data.
 */
package cn.jiguang.api.utils

import android.content.Context

object JCollectionAuth {
    var auth = true
        private set

    fun setAuth(context: Context, auth: Boolean) {
        this.auth = auth
    }
}
