/*
 * Forwards a scope-change broadcast to the manager's listener with the bean from the "scope"
 * extra, but only for the action ending in that manager's own appId.
 */
package com.syvonix.lib.applet.modules.applet_scope

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.syvonix.lib.applet.modules.applet_scope.bean.AppletScopeBean

internal class AppletScopeReceiver(private val manager: AppletScopeManager) : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action == "${AppletScopeManager.ACTION_APPLET_SCOPE_CHANGE}${manager.appId}") {
            val bean: AppletScopeBean = intent.getParcelableExtra("scope")!!
            manager.scopeListener?.onScopeChanged(bean)
        }
    }
}
