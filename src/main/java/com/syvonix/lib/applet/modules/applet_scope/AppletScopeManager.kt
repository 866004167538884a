/*
 * Keeps a per-applet, per-user list of permission scopes as JSON in shared preferences and runs
 * requests for scopes that still need a decision. Writes through updateAppletScope or
 * deleteAppletScope rewrite the whole list and then broadcast the changed bean on an action ending
 * in appId; AppletScopeReceiver turns that broadcast into a listener call once registerScopeChange
 * has run. requestScope drops scopes that already have a decision. It then either grants the rest
 * at once under auto-authorize or shows one dialog per scope in sequence through
 * ScopeRequestChain, optionally asking the configured request handler before each dialog.
 * unregisterScopeChange must follow a matching registerScopeChange, since Android throws when
 * asked to unregister a receiver that is not registered.
 */
package com.syvonix.lib.applet.modules.applet_scope

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.core.content.edit
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.main.AppletManager
import com.syvonix.lib.applet.modules.applet_scope.bean.AppletScopeBean
import com.syvonix.lib.applet.modules.auth.constant.AuthEnum
import com.syvonix.lib.applet.modules.common.broadcastPermission
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.sdk.api.IAuthRequestHandler
import com.syvonix.lib.applet.sdk.api.IAuthResultHandler
import com.google.gson.reflect.TypeToken

class AppletScopeManager(
        private val context: Context,
        internal val appId: String
) {

    companion object {
        private const val TAG = "AppletScopeManager"
        /**
         * Preference key holding the JSON array of AppletScopeBean in each per-user preference
         * file.
         */
        private const val KEY_APPLET_SCOPE = "applet_scope"
        /**
         * Base action; appId is appended so a broadcast reaches only receivers registered for the
         * same applet.
         */
        internal const val ACTION_APPLET_SCOPE_CHANGE = "ACTION_APPLET_SCOPE_CHANGE"
    }

    /**
     * Set by registerScopeChange and cleared by unregisterScopeChange; the receiver calls it once
     * per change broadcast.
     */
    internal var scopeListener: AppletScopeListener? = null

    /**
     * Lazy, so the same receiver instance is both registered and later unregistered.
     */
    private val receiver by lazy { AppletScopeReceiver(this) }

    /**
     * Built by reflection from the configured class name through its no-arg constructor; any
     * exception, such as an unknown class or one not implementing the interface, gives null, and
     * preRequestAuth then approves without asking.
     */
    private val iAuthRequestHandler: IAuthRequestHandler? by lazy {
        try {
            Class.forName(AppletManager.getFinAppConfig().authRequestHandlerClass).newInstance() as IAuthRequestHandler
        } catch (e: Exception) {
            null
        }
    }
    /**
     * Same reflective lookup for the result handler; null means authResultCallback reports to no
     * one.
     */
    private val iAuthResultHandler: IAuthResultHandler? by lazy {
        try {
            Class.forName(AppletManager.getFinAppConfig().authResultHandlerClass).newInstance() as IAuthResultHandler
        } catch (e: Exception) {
            null
        }
    }

    interface AppletScopeListener {
        fun onScopeChanged(scopeBean: AppletScopeBean)
    }

    /**
     * The name is appId followed by the user id, so appId "a1" and user "u9" give "a1u9", and with
     * no user id it is just "a1". This keeps each user's grants for an applet apart. The user id
     * comes from AppletManager's config when it is initialized, else from FinAppClient.
     */
    private fun getPreferenceName(): String {
        val userId = if (AppletManager.isFinAppConfigInitialized()) AppletManager.getFinAppConfig().userId else FinAppClient.finAppConfig?.userId
        return String.format("%s", "$appId${userId ?: ""}")
    }

    /**
     * Forwards each scope string with the same result to the single-scope overload; an empty
     * argument list does nothing.
     */
    fun authResultCallback(result: Boolean, vararg requestAuths: String) {
        if (requestAuths.isEmpty()) {
            return
        }
        for (requestAuth in requestAuths) {
            authResultCallback(requestAuth, result)
        }
    }

    /**
     * Reads the unmerged list, so foreground and background location stay separate entries on
     * disk; when no entry matches, the list is rewritten unchanged and the broadcast carries a null
     * scope.
     */
    fun deleteAppletScope(scopeBean: AppletScopeBean) {
        val oldList = getAppletScopeList(false).toMutableList()
        val oldBean = oldList.find {
            it.scope == scopeBean.scope
        }
        oldBean?.let {
            oldList.remove(it)
        }
        context.getSharedPreferences(getPreferenceName(), Context.MODE_MULTI_PROCESS).edit {
            putString(KEY_APPLET_SCOPE, gSon.toJson(oldList))
        }
        val intent = Intent("$ACTION_APPLET_SCOPE_CHANGE$appId")
        intent.putExtra("scope", oldBean)
        context.sendBroadcast(
            intent,
            broadcastPermission(context))
    }

    /**
     * Returns an empty list when nothing is stored or parsing fails, otherwise beans sorted by
     * getScopeName. With combineLocation, the foreground and background location entries collapse
     * into one "scope.userLocationBackground" bean whose status comes from
     * combineLocationScopeStatus.
     */
    fun getAppletScopeList(combineLocation: Boolean): List<AppletScopeBean> {
        val ret = context.getSharedPreferences(getPreferenceName(), Context.MODE_MULTI_PROCESS)
                .getString(KEY_APPLET_SCOPE, "")
        if (ret.isNullOrEmpty()) {
            return emptyList()
        }
        return try {
            val type = object : TypeToken<List<AppletScopeBean>>() {}.type
            gSon.fromJson<List<AppletScopeBean>>(ret, type)
                .sortedWith(compareBy { it.getScopeName(context) })
                .toMutableList()
                .let {list ->
                    // 将位置信息合并
                    if (combineLocation) {
                        var foregroundLocation: AppletScopeBean? = null
                        var backgroundLocation: AppletScopeBean? = null
                        for (bean in list) {
                            if (bean.isLocationScope()) {
                                foregroundLocation = bean
                            } else if (bean.isLocationBackgroundScope()) {
                                backgroundLocation = bean
                            }
                        }
                        if (foregroundLocation != null || backgroundLocation != null) {
                            // The merged bean takes the slot of the background entry if present,
                            // else the foreground one; each index is read before its removal, so
                            // foreground at 2 and background at 5 leave background at 4, and the
                            // merged bean is inserted at 4.
                            var index = 0
                            foregroundLocation?.let {
                                index = list.indexOf(it)
                                list.remove(it)
                            }
                            backgroundLocation?.let {
                                index = list.indexOf(it)
                                list.remove(it)
                            }
                            // A null from getBean would throw here, and the catch below would turn
                            // that into an empty list.
                            list.add(index, AppletScopeBean.getBean("scope.userLocationBackground")!!.apply {
                                status = AppletScopeBean.combineLocationScopeStatus(foregroundLocation, backgroundLocation)
                            })
                        }
                    }
                    list
                }
        } catch (ex: Exception) {
            ex.printStackTrace()
            emptyList()
        }
    }

    fun isScopeValid(scope: String): AppletScopeBean? {
        return AppletScopeBean.getBean(scope)
    }

    /**
     * Approves at once when no request handler exists, and refuses when the current applet context
     * is missing or belongs to another appId. Otherwise it asks the handler once per scope and
     * calls back a single time after every answer has arrived, with the AND of all answers; true,
     * false, true gives false. With an empty array no request is made and the callback never
     * fires.
     */
    fun preRequestAuth(requestAuths: Array<String>, callback: (Boolean) -> Unit) {
        if (iAuthRequestHandler == null) {
            callback(true)
            return
        }
        val appInfo = AppletManager.getFinAppContext()?.finAppInfo
        if (appInfo == null || appInfo.appId != appId) {
            FLog.i(TAG, "appInfo is null or appId not match")
            callback(false)
            return
        }
        // 所有请求都返回结果后再回调整体结果
        var resultCount = 0
        var allAllowed = true
        val requestCallback = { allow: Boolean ->
            resultCount++
            allAllowed = allAllowed && allow
            if (resultCount == requestAuths.size) {
                callback(allAllowed)
            }
        }
        for (requestAuth in requestAuths) {
            iAuthRequestHandler?.onAuthRequest(context, appInfo, AuthEnum.getAuthEnumFromValue(requestAuth), requestCallback)
        }
    }

    /**
     * Senders must hold broadcastPermission; the listener is set after the receiver is registered.
     */
    fun registerScopeChange(listener: AppletScopeListener) {
        context.registerReceiver(receiver, IntentFilter("$ACTION_APPLET_SCOPE_CHANGE$appId"),
            broadcastPermission(context),
            null)
        scopeListener = listener
    }

    /**
     * Shorthand that always pre-requests before each dialog.
     */
    fun requestScope(
        scopeRequest: ScopeRequest,
        requestCallback: (Boolean) -> Unit
    ) = requestScope(scopeRequest, true, requestCallback)

    fun unregisterScopeChange() {
        context.unregisterReceiver(receiver)
        scopeListener = null
    }

    /**
     * Replaces any stored bean with the same scope by newBean, appended at the end, then persists
     * the list and broadcasts newBean. Uses the unmerged list so the location entries stay
     * separate.
     */
    fun updateAppletScope(newBean: AppletScopeBean) {
        val oldList = getAppletScopeList(false).toMutableList()
        oldList.find {
            it.scope == newBean.scope
        }?.let {
            oldList.remove(it)
        }
        oldList.add(newBean)
        context.getSharedPreferences(getPreferenceName(), Context.MODE_MULTI_PROCESS).edit {
            putString(KEY_APPLET_SCOPE, gSon.toJson(oldList))
        }
        val intent = Intent("$ACTION_APPLET_SCOPE_CHANGE$appId")
        intent.putExtra("scope", newBean)
        context.sendBroadcast(
            intent,
            broadcastPermission(context))
    }

    /**
     * 请求权限：
     * 1.按照alwaysRequest参数决定是否过滤已有权限
     * 2.按照enablePreRequest参数在弹框前预请求
     * 3.开启自动授权时直接通过所有未设置的权限
     */
    fun requestScope(
        scopeRequest: ScopeRequest,
        enablePreRequest: Boolean,
        requestCallback: (Boolean) -> Unit
    ) {
        val dialogHelperList = mutableListOf<AppletScopeDialogHelper>()
        var globalAllow = true
        // With alwaysRequest every requested scope is kept and stored decisions are ignored.
        scopeRequest.requestScopeList.toMutableList().let { list ->
            if (scopeRequest.alwaysRequest) return@let list

            val scopeList = getAppletScopeList(false)
            val locationStatus = AppletScopeBean.getCombineLocationScopeStatus(scopeList)

            // A requested scope that is already stored is removed, and its isAllow is ANDed into
            // globalAllow, except for foreground location while the combined location status is at
            // least allow-when-using. An unstored foreground location request is also removed
            // under that status. Requesting [A, B] with A stored as denied and B unstored leaves
            // one dialog for B, with globalAllow false.
            val iterator = list.listIterator()
            while (iterator.hasNext()) {
                val new = iterator.next()
                scopeList.find {
                    it.scope == new.scope
                }?.also { old ->
                    if (!old.isLocationScope() || !locationStatus.isAtLeastAllowWhenUsing()) {
                        globalAllow = globalAllow && old.isAllow()
                    }
                    iterator.remove()
                } ?: run {
                    if (new.isLocationScope() && locationStatus.isAtLeastAllowWhenUsing()) {
                        iterator.remove()
                    }
                }
            }

            list
        }.takeIf {
            it.isNotEmpty()
        }?.let {
            // Under auto-authorize every remaining scope is stored as ALLOW, with one broadcast
            // each, and the callback gets globalAllow, which reflects only the stored scopes.
            if (AppletManager.getFinAppConfig().isAppletAutoAuthorize()) {
                it.forEach { bean ->
                    bean.status =
                        AppletScopeBean.Status.ALLOW
                    updateAppletScope(bean)
                }
                requestCallback(globalAllow)
                return
            } else {
                // One dialog helper per remaining scope, in request order.
                dialogHelperList.addAll(it.map { AppletScopeDialogHelper(context, this, appId, it, null) })
            }
        } ?: run {
            requestCallback(globalAllow)
            return
        }

        // Every chain callback shares this one iterator. The next() below shows the first dialog,
        // and ScopeRequestChainCallback.allow shows each later one. A pre-request refusal ends the
        // run with false and no further dialog.
        val iterator = dialogHelperList.iterator()
        val chainCallback = ScopeRequestChain(this, globalAllow, dialogHelperList, enablePreRequest, requestCallback)
        // Callbacks are attached to all helpers before the first one is shown.
        dialogHelperList.forEach { chainCallback(it, iterator) }
        iterator.next().also {
            if (!enablePreRequest) {
                it.show()
                return@also
            }
            preRequestAuth(arrayOf(it.getScopeString())) { result ->
                if (result) it.show() else requestCallback(false)
            }
        }
    }

    /**
     * Passes one scope's result to the result handler, only when the current applet context
     * belongs to this appId; otherwise nothing happens.
     */
    fun authResultCallback(requestAuth: String, result: Boolean) {
        val appInfo = AppletManager.getFinAppContext()?.finAppInfo ?: return
        if (appInfo.appId != appId) {
            FLog.i(TAG, "appInfo is null or appId not match")
            return
        }
        iAuthResultHandler?.onAuthResult(
            context,
            appInfo,
            AuthEnum.getAuthEnumFromValue(requestAuth),
            result
        )
    }
}
