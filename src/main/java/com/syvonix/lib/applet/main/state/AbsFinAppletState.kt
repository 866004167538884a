/*
 * Base class for the states of an applet hosted in FinAppHomeActivity. Its getters are shortcuts
 * into the activity's finAppletContainer and into that container's appletLoader, so a subclass can
 * reach configuration, views and managers without holding them itself. The container lifecycle
 * hooks only log here, except that onContainerDestroy also runs onDestroy. openApplet stores new
 * app info, then refreshes the UI on the main thread and runs the caller's action.
 */
package com.syvonix.lib.applet.main.state

import android.util.Log
import android.view.View
import android.widget.RelativeLayout
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.client.FinStoreConfig
import com.syvonix.lib.applet.config.AppConfig
import com.syvonix.lib.applet.db.entity.FinApplet
import com.syvonix.lib.applet.jsengine.ServiceView
import com.syvonix.lib.applet.main.AppInfoSource
import com.syvonix.lib.applet.main.AppletController
import com.syvonix.lib.applet.main.AppletHelper
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.main.loader.AppletLoader
import com.syvonix.lib.applet.manager.AppletManager
import com.syvonix.lib.applet.modules.appletloadinglayout.IFinAppletLoadingPage
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.page.view.CapsuleView
import com.google.gson.Gson
import com.google.gson.GsonBuilder

internal abstract class AbsFinAppletState(
    val activity: FinAppHomeActivity
) : FinAppletState {

    /**
     * Built once on first use and then shared by every call on this state instance.
     */
    internal val gson: Gson by lazy { GsonBuilder().create() }
    /**
     * Resolved on first access and cached, so the first read must come after the activity has set
     * its content view; if R.id.root is missing or is not a RelativeLayout, the cast throws.
     */
    internal val root: RelativeLayout by lazy { activity.findViewById<View>(R.id.root) as RelativeLayout }

    /**
     * This and the getters below read through the activity on every access and cache nothing, so
     * they always reflect the container the activity holds at that moment.
     */
    val container: AppletHelper
        get() = activity.finAppletContainer

    val appConfig: AppConfig
        get() = container.appConfig

    val appletContainerHelper: AppInfoSource
        get() = container.appContext

    /**
     * Reached through the loader, not the container, so it depends on appletLoader being set up
     * first; appletManager and stateManager below work the same way.
     */
    val serviceView: ServiceView
        get() = pageManager.serviceView

    val capsuleView: CapsuleView
        get() = container.capsuleView

    val finAppConfig: FinAppConfig
        get() = container.finAppConfig

    val appletManager: AppletManager
        get() = pageManager.appletManager

    val finAppInfo: FinAppInfo
        get() = container.finAppInfo

    val pageManager: AppletLoader
        get() = container.appletLoader

    val stateManager: StateManager
        get() = pageManager.stateManager

    val finStoreConfig: FinStoreConfig
        get() = container.finStoreConfig

    val loadingPage: IFinAppletLoadingPage?
        get() = container.loadingPage

    val appletController: AppletController
        get() = container.appletController

    /**
     * Runtime simple class name, so each subclass reports its own name, for example "PageState",
     * in the init log and in the state manager's log.
     */
    final override val name: String
        get() = this::class.java.simpleName

    init {
        Log.d("AbsFinAppletState", "${this.name} init")
    }

    open fun onCreate() {
        FLog.d(TAG, "AbsFinAppletState onCreate")
    }

    open fun onDestroy() {
        FLog.d(TAG, "AbsFinAppletState onDestroy")
    }

    override fun onContainerResume() {
        FLog.d(TAG, "AbsFinAppletState onContainerResume")
    }

    /**
     * Container teardown also tears down the state, so a subclass can put its cleanup in onDestroy
     * alone.
     */
    override fun onContainerDestroy() {
        FLog.d(TAG, "AbsFinAppletState onContainerDestroy")
        onDestroy()
    }

    override fun onContainerCreate() {
        FLog.d(TAG, "AbsFinAppletState onContainerCreate")
    }

    override fun onContainerPause() {
        FLog.d(TAG, "AbsFinAppletState onContainerPause")
    }

    override fun onContainerStart() {
        FLog.d(TAG, "AbsFinAppletState onContainerStart")
    }

    override fun onContainerStop() {
        FLog.d(TAG, "AbsFinAppletState onContainerStop")
    }

    fun saveApplet(applet: FinApplet?) {
        appletManager.saveApplet(applet)
    }

    /**
     * The app info is replaced before anything else, so the UI refresh and the action both see the
     * new value.
     */
    fun openApplet(finAppInfo: FinAppInfo, action: () -> Unit) {
        container.updateFinAppInfo(finAppInfo)
        // If the caller is already on the main thread this block runs at once; from any other
        // thread it is posted, so it may finish after action has run.
        activity.runOnUiThread {
            container.onAppInfoUpdated()
            container.refreshUi()
        }
        // Runs on the caller's thread, without waiting for the UI refresh above.
        action.invoke()
    }

    companion object {
        private const val TAG = "AbsFinAppletState"
    }

}
