/*
 * Holds the current state of an applet's load and run cycle and moves it from one state to the
 * next. Most start methods follow one pattern: build a new state bound to the activity, log the
 * old and new state under the app id, assign it, then call its onCreate. transitionState differs:
 * it only swaps in download or unzip states chosen by an event string and does not call onCreate.
 * startPageState and startErrorState also skip onCreate, and they set isTransitioning, as does
 * startPageErrorState. startPageLoadState leaves the state unchanged once a PageState has been
 * reached.
 */
package com.syvonix.lib.applet.main.state

import android.util.Log
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.db.entity.FinApplet
import com.syvonix.lib.applet.interfaces.OnEventListener
import com.syvonix.lib.applet.main.FinAppContext
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.main.callback.AppletEventCallback
import com.syvonix.lib.applet.main.download.AppletInfoState
import com.syvonix.lib.applet.main.download.CheckUpdateState
import com.syvonix.lib.applet.main.download.DownloadAppletState
import com.syvonix.lib.applet.main.download.DownloadFrameworkState
import com.syvonix.lib.applet.main.download.DownloadSubPackageState
import com.syvonix.lib.applet.main.download.FrameworkStartState
import com.syvonix.lib.applet.main.download.GetAppletInfoState
import com.syvonix.lib.applet.main.download.GetFrameworkInfoState
import com.syvonix.lib.applet.main.download.NormalDownloadState
import com.syvonix.lib.applet.main.download.UnzipAppletState
import com.syvonix.lib.applet.main.download.UnzipFrameworkState
import com.syvonix.lib.applet.main.download.UnzipSubPackageState
import com.syvonix.lib.applet.main.state.exit.AppletCloseState
import com.syvonix.lib.applet.main.state.exit.AppletExitState
import com.syvonix.lib.applet.main.state.initial.InitialState
import com.syvonix.lib.applet.main.state.local.AppletPreparingState
import com.syvonix.lib.applet.main.state.local.AppletReadyState
import com.syvonix.lib.applet.main.state.local.AppletRunningState
import com.syvonix.lib.applet.main.state.local.LocalAppletState
import com.syvonix.lib.applet.main.state.local.PageLoadState
import com.syvonix.lib.applet.main.state.local.PageStartState
import com.syvonix.lib.applet.main.state.result.ErrorState
import com.syvonix.lib.applet.main.state.result.PageErrorState
import com.syvonix.lib.applet.main.state.result.PageState
import com.syvonix.lib.applet.model.Error
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.modules.log.logAppletStatus
import com.syvonix.lib.applet.page.PageCore

internal class FinAppletStateManager(
    private val activity: FinAppHomeActivity
) : StateManager {

    companion object {
        private const val TAG = "FinAppletStateManager"
    }

    /**
     * Volatile so that a state written on one thread is seen at once by readers on other threads;
     * the setter logs each assignment, including one that reassigns the same state.
     */
    @Volatile
    override var currentState: FinAppletState = InitialState(activity)
        set(value) {
            field = value
            Log.d(TAG, "currentFinAppletState is ${currentState.name}")
        }

    /**
     * Read again through the activity on each call, so the app id logged on each transition is the
     * one the container holds at that moment.
     */
    private val appContext: FinAppContext
        get() = activity.finAppletContainer.appContext

    /**
     * Only set to true in this class, by the page, error and page error states; nothing here
     * clears it.
     */
    override var isTransitioning = false

    init {
        Log.d(TAG, "currentFinAppletState is ${currentState.name}")
    }

    /**
     * The new state is made current before its onCreate runs, so anything onCreate does that reads
     * currentState sees the new state.
     */
    override fun startAppletState() {
        val appletState = AppletExitState(activity)
        logAppletStatus(this, appContext.appId, currentState, appletState)
        currentState = appletState
        appletState.onCreate()
    }

    override fun startCloseState() {
        val appletState = AppletCloseState(activity)
        logAppletStatus(this, appContext.appId, currentState, appletState)
        currentState = appletState
        appletState.onCreate()
    }

    /**
     * Chooses between two states by whether the container reports the applet as ready: ready gives
     * AppletReadyState, otherwise AppletPreparingState.
     */
    override fun startContainerState() {
        val appletState: AbsFinAppletState = if (activity.finAppletContainer.isAppletReady()) {
            AppletReadyState(activity)
        } else {
            AppletPreparingState(activity)
        }
        logAppletStatus(this, appContext.appId, currentState, appletState)
        currentState = appletState
        appletState.onCreate()
    }

    /**
     * Switches to the state matching a loading event; unknown events keep the current state.
     */
    override fun transitionState(event: String) {
        FLog.d(TAG, "transitionState event=$event")
        // Each known event builds a fresh state instance, for example "download_applet_start"
        // gives a new DownloadAppletState. An unrecognised string such as "foo" falls through to
        // the current state itself, so the check below finds them equal and nothing is logged or
        // assigned.
        val appletState = when (event) {
            "unzip_framework_start" -> UnzipFrameworkState(activity)
            "unzip_sub_package_start" -> UnzipSubPackageState(activity)
            "download_framework_start" -> DownloadFrameworkState(activity)
            "download_applet_start" -> DownloadAppletState(activity)
            "get_applet_info_start" -> GetAppletInfoState(activity)
            "get_framework_info_start" -> GetFrameworkInfoState(activity)
            "unzip_applet_start" -> UnzipAppletState(activity)
            "download_sub_package_start" -> DownloadSubPackageState(activity)
            else -> currentState
        }
        // A repeated known event still builds a new instance, so whether this comparison treats it
        // as a change depends on how the state classes define equality.
        if (currentState != appletState) {
            logAppletStatus(this, appContext.appId, currentState, appletState)
            currentState = appletState
        }
    }

    override fun startFrameworkState(finAppInfo: FinAppInfo, finAppletEventCallback: AppletEventCallback) {
        val appletState = FrameworkStartState(activity, finAppInfo, finAppletEventCallback)
        logAppletStatus(this, appContext.appId, currentState, appletState)
        currentState = appletState
        appletState.onCreate()
    }

    override fun startAppletInfoState(finAppInfo: FinAppInfo, finAppletEventCallback: AppletEventCallback) {
        val appletState = AppletInfoState(activity, finAppInfo, finAppletEventCallback)
        logAppletStatus(this, appContext.appId, currentState, appletState)
        currentState = appletState
        appletState.onCreate()
    }

    override fun startLocalAppletState(finAppInfo: FinAppInfo, localApplet: FinApplet, finAppletEventCallback: AppletEventCallback) {
        val appletState = LocalAppletState(activity, finAppInfo, localApplet, finAppletEventCallback)
        logAppletStatus(this, appContext.appId, currentState, appletState)
        currentState = appletState
        appletState.onCreate()
    }

    override fun startPageStartState(eventListener: OnEventListener, startType: String?) {
        val appletState = PageStartState(activity, eventListener, startType)
        logAppletStatus(this, appContext.appId, currentState, appletState)
        currentState = appletState
        appletState.onCreate()
    }

    override fun startNormalDownloadState(finAppInfo: FinAppInfo, finAppletEventCallback: AppletEventCallback) {
        val appletState = NormalDownloadState(activity, finAppInfo, finAppletEventCallback)
        logAppletStatus(this, appContext.appId, currentState, appletState)
        currentState = appletState
        appletState.onCreate()
    }

    override fun startCheckUpdateState(finAppInfo: FinAppInfo, localApplet: FinApplet, finAppletEventCallback: AppletEventCallback) {
        val appletState = CheckUpdateState(activity, finAppInfo, localApplet, finAppletEventCallback)
        logAppletStatus(this, appContext.appId, currentState, appletState)
        currentState = appletState
        appletState.onCreate()
    }

    override fun startPageLoadState(eventListener: OnEventListener, startType: String?) {
        val appletState = PageLoadState(activity, eventListener, startType)
        logAppletStatus(this, appContext.appId, currentState, appletState)
        // 已进入 PageState 时不再变更状态，仍保持为 PageState
        if (currentState !is PageState) {
            currentState = appletState
        }
        // The new PageLoadState is created, logged and has its onCreate run even when currentState
        // stays a PageState, so its startup work happens without it becoming the current state.
        appletState.onCreate()
    }

    override fun startRunningState(firebackground: Boolean) {
        val appletState = AppletRunningState(activity, firebackground)
        logAppletStatus(this, appContext.appId, currentState, appletState)
        currentState = appletState
        appletState.onCreate()
    }

    /**
     * Unlike most start methods, this does not call onCreate on the new PageState; it only records
     * it and raises isTransitioning.
     */
    override fun startPageState(startType: String, pagePath: String) {
        val pageState = PageState(activity, startType, pagePath)
        logAppletStatus(this, appContext.appId, currentState, pageState)
        currentState = pageState
        isTransitioning = true
    }

    /**
     * Like startPageState, the error state is stored without onCreate; the SDK mode flag is simply
     * passed to its constructor.
     */
    override fun startErrorState(error: Error, isSDKMode: Boolean) {
        val errorState = ErrorState(activity, error, isSDKMode)
        logAppletStatus(this, appContext.appId, currentState, errorState)
        currentState = errorState
        isTransitioning = true
    }

    /**
     * Here onCreate runs before isTransitioning is raised, so code called from onCreate still sees
     * the flag's earlier value.
     */
    override fun startPageErrorState(pageCore: PageCore, error: Error) {
        val pageErrorState = PageErrorState(activity, pageCore, error)
        logAppletStatus(this, appContext.appId, currentState, pageErrorState)
        currentState = pageErrorState
        pageErrorState.onCreate()
        isTransitioning = true
    }

}
