/*
 * Loads a packaged app into the host activity and forwards events between that app's service
 * layer, its pages and the activity lifecycle. `load` picks a loading route from the app type and
 * hands it to the load entry. The entry's results come back through the download and info
 * callbacks, which call `onCreate` once; that sets up the container, the API managers and the
 * `AppService`, syncs the package files and then starts the container. After creation, lifecycle
 * calls and service events go through `runIfCreated`, so nothing reaches managers that do not yet
 * exist. Named progress events are turned into paired performance trace start and end calls and
 * passed to the state manager.
 */
package com.syvonix.lib.applet.main.loader

import android.content.Intent
import android.view.ViewGroup
import android.webkit.ValueCallback
import android.widget.FrameLayout
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.api.ApiManager
import com.syvonix.lib.applet.api.ServiceApisManager
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.client.FinAppProcessClient
import com.syvonix.lib.applet.client.FinStoreConfig
import com.syvonix.lib.applet.config.AppConfig
import com.syvonix.lib.applet.devtools.remote.RemoteDebugManager
import com.syvonix.lib.applet.external.retrofit.Call
import com.syvonix.lib.applet.external.retrofit.Callback
import com.syvonix.lib.applet.external.retrofit.Response
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.kit.text.orDefault
import com.syvonix.lib.applet.kit.text.toQueryMap
import com.syvonix.lib.applet.kit.text.withAppletText
import com.syvonix.lib.applet.lifecycle.Lifecycle
import com.syvonix.lib.applet.main.loader.LifecycleObserver
import com.syvonix.lib.applet.main.AppletUpdateManager
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.main.FinAppletContainer
import com.syvonix.lib.applet.main.GameEngineManager
import com.syvonix.lib.applet.main.PageManager
import com.syvonix.lib.applet.main.ServiceLoadingHandler
import com.syvonix.lib.applet.main.event.FinAppletEventManager
import com.syvonix.lib.applet.main.event.IFinAppletEventCallback
import com.syvonix.lib.applet.main.isLocalApplet
import com.syvonix.lib.applet.main.isLocalAssetsApplet
import com.syvonix.lib.applet.main.isLocalModuleApplet
import com.syvonix.lib.applet.main.state.FinAppletStateManager
import com.syvonix.lib.applet.main.state.IFinAppletStateManager
import com.syvonix.lib.applet.main.state.handler.IdleState
import com.syvonix.lib.applet.modules.callback.FinSimpleCallback
import com.syvonix.lib.applet.modules.common.eventRecorder
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.remote.api.getAppletApi
import com.syvonix.lib.applet.rest.model.ApiError
import com.syvonix.lib.applet.rest.model.ApiResponse
import com.syvonix.lib.applet.rest.model.Package
import com.syvonix.lib.applet.rest.model.PrivacySetting
import com.syvonix.lib.applet.sdk.model.Performance
import com.syvonix.lib.applet.service.AppService
import com.syvonix.lib.applet.storage.db.DatabaseHelper
import com.syvonix.lib.applet.sync.AppletSyncManager
import com.syvonix.lib.applet.sync.FinAppDownloader
import com.syvonix.lib.applet.utils.AppletFileUtil
import com.syvonix.lib.applet.utils.MainThreadHandler
import com.google.gson.JsonObject
import org.json.JSONObject

internal class FinAppletLoader(private val activity: FinAppHomeActivity) : AppletLoaderHost {

    /**
     * Assigned only in `onCreate`, so reading it earlier throws; callers reach it through
     * `runIfCreated`.
     */
    private lateinit var apisManager: ApiManager
    /**
     * Stays null unless the app is an applet, which is why every use goes through a safe call.
     */
    private var serviceApis: ServiceApisManager? = null

    /**
     * Set when a background notice sends `onAudioInterruptionBegin` and cleared when the
     * foreground notice sends `onAudioInterruptionEnd`, so each begin is paired with exactly one
     * end.
     */
    private var audioInterrupted = false

    /**
     * Left uninitialized for offline web apps; check `isAppServiceInitialized` before calling
     * `requireAppService`.
     */
    private lateinit var appService: AppService

    /**
     * Only stored and reported here; it is written solely through `updateServiceReady`.
     */
    private var serviceReady: Boolean = false
    /**
     * Holds `onServiceReadyDone` parameters that arrived before the service was loaded, until
     * `onServiceReady` flushes them.
     */
    private var pendingServiceParams: String? = null

    /**
     * Lets `onServiceReady` skip a second started notification when `onServiceStart` has already
     * sent one.
     */
    private var serviceStartCalled = false

    /**
     * Sends every event reported by the load entry back into `onAppletEvent`, so entry events and
     * local events share one path for recording and tracing.
     */
    private val finAppletEventCallback by lazy {
        object : IFinAppletEventCallback {
            override fun onEvent(eventName: String, success: Boolean, result: Map<String, Any?>?) {
                onAppletEvent(eventName, success = success, result = result)
            }
        }
    }

    private val finAppletLoadEntry by lazy {
        // Given this loader's event callback, so the progress events it emits reach
        // `onAppletEvent`.
        FinAppletLoadEntry(activity, eventCallback())
    }

    private val finAppletEventManager by lazy {
        FinAppletEventManager()
    }

    private val finAppletStateManager by lazy {
        FinAppletStateManager(activity)
    }

    /**
     * Read once when the loader is constructed, so `activity.finAppletContainer` must already be
     * available at that moment.
     */
    private val launchTimer = container.launchContext()

    private val appletUpdateManager by lazy {
        AppletUpdateManager(activity)
    }

    private val finAppDownloader by lazy {
        FinAppDownloader(activity.application, finAppConfig, storeConfig)
    }

    /**
     * Set at the start of `onCreate`; `runIfCreated`, `ensureCreated` and `onDownloadSuccess` test
     * it, so creation happens only once.
     */
    private var created: Boolean = false

    /**
     * Set right after the privacy request is enqueued, whatever the outcome, so each loader sends
     * at most one request.
     */
    private var privacyRequested: Boolean = false

    private var lifecycleObserver: LifecycleObserver? = null

    /**
     * Creates the observer lazily and adds it to the activity's lifecycle registry;
     * `unregisterLifecycleObserver` removes the same instance.
     */
    private fun registerLifecycleObserver() {
        if (lifecycleObserver == null) {
            lifecycleObserver = InnerLifecycleObserver()
        }
        activity.lifecycleRegistry.addObserver(lifecycleObserver!!)
    }

    private fun unregisterLifecycleObserver() {
        lifecycleObserver?.let { activity.lifecycleRegistry.removeObserver(it) }
    }

    private val appConfig: AppConfig
        get() = container.appConfig()

    private val finAppConfig: FinAppConfig
        get() = container.finAppConfig()

    private val finAppInfo: FinAppInfo
        get() = container.appInfo()

    private val container: FinAppletContainer
        get() = activity.finAppletContainer

    private val appPath: String
        get() = container.appPath()

    private val storeConfig: FinStoreConfig
        get() = container.storeConfig()

    private val appRootPath: String
        get() = container.appRootPath()

    /**
     * Throws `NullPointerException` when the container has no handler, so `onServiceLoading`
     * requires one.
     */
    private val serviceLoadingHandler: ServiceLoadingHandler
        get() = container.serviceLoadingHandler() ?: throw NullPointerException()

    private val pageManager: PageManager?
        get() = container.pageManager()

    /**
     * Builds the foreground payload. With a top page whose path is "pages/index.html?id=3", path
     * becomes "pages/index" and query is the result of `toQueryMap` on "id=3". Without a "?",
     * query is null. referrerInfo and relaunch are added only when present. With no top page, path
     * and query come from the start params instead. With neither, the map is empty.
     */
    private val pageParams: MutableMap<String, Any?>
        get() {
            val params = mutableMapOf<String, Any?>()
            container.topPage()?.let {
                params["path"] = it.pagePath?.substringBefore("?")?.removeSuffix(".html")
                params["query"] = it.pagePath?.takeIf { path ->
                    path.contains("?")
                }?.substringAfter("?")?.toQueryMap()
                if (finAppInfo.startParams?.referrerInfo != null) {
                    params["referrerInfo"] = finAppInfo.startParams?.referrerInfo
                }
                if (container.isRelaunch()) {
                    params["relaunch"] = true
                }
            } ?: finAppInfo.startParams?.let {
                params["path"] = finAppInfo.startParams.pageURL
                params["query"] = finAppInfo.startParams.launchParams?.toQueryMap()
                params["referrerInfo"] = finAppInfo.startParams?.referrerInfo
            }
            return params
        }

    private val appletStore: DatabaseHelper
        get() {
            return DatabaseHelper.getInstance(activity.application)
        }

    /**
     * Returns the same lazy instance every time, so all holders route to `onAppletEvent`.
     */
    override fun eventCallback(): IFinAppletEventCallback {
        return finAppletEventCallback
    }

    override fun appDownloader(): FinAppDownloader {
        return finAppDownloader
    }

    override fun stateManager(): IFinAppletStateManager {
        return finAppletStateManager
    }

    fun updateManager(): AppletUpdateManager {
        return appletUpdateManager
    }

    fun eventManager(): FinAppletEventManager {
        return finAppletEventManager
    }

    fun loadEntry(): IFinAppletLoadEntry {
        return finAppletLoadEntry
    }

    /**
     * Counts a launch in the local database. It applies only to "release" apps with a non-blank id
     * and does nothing if the app has no stored record. The record is updated, then saved again
     * for the configured user id.
     */
    fun updateAppletUsage() {
        if ("release" != finAppInfo.appType) {
            return
        }
        val appId = finAppInfo.appId ?: ""
        if (appId.isBlank()) {
            return
        }
        val appletDao = appletStore.finAppletStore()
        val finApplet = appletStore.finAppletStore().getApplet(appId)
        if (finApplet != null) {
            finApplet.numberUsed += 1
            finApplet.timeLastUsed = System.currentTimeMillis()
            appletDao.update(finApplet)
            val userStore = appletStore.appletUserStore()
            val userId = finAppConfig.userId
            userStore.save(finApplet, userId)
        }
    }

    /**
     * Creates everything the running app needs and must run once, on the UI thread; callers guard
     * it with `created`. Setting `created` first means `runIfCreated` calls made during setup
     * already execute. `AppService` is built after `ApiManager` because it takes that manager.
     * Syncing starts before the container loads, and `start` comes last.
     */
    private fun onCreate() {
        FLog.d(TAG, "onCreate")
        created = true
        container.setup(finAppInfo.appId, appPath, appRootPath, finAppConfig)
        // Offline web apps get no service, so for them `appService` stays uninitialized.
        if (!finAppInfo.isOfflineWeb) {
            container.prepareService()
        }
        apisManager = ApiManager(activity, this, appConfig)
        apisManager.onCreate()
        if (finAppInfo.isApplet) {
            val apis = ServiceApisManager(activity, this, appConfig)
            serviceApis = apis
            apis.onCreate()
        }
        if (finAppInfo.isGame) {
            GameEngineManager.getInstance(activity).prepare()
        }

        if (!finAppInfo.isOfflineWeb) {
            appService = AppService(activity, this, apisManager)
        }
        registerLifecycleObserver()
        launchTimer.attach(activity.application)
        syncApplet()
        if (finAppInfo.isOfflineWeb) {
            container.loadOfflineWeb(apisManager)
        } else if (finAppInfo.isGame) {
            // Games load with the service and the API manager only; the service API manager is not
            // passed.
            container.loadGame(requireAppService(), apisManager)
        } else {
            // This branch uses `!!`, so it relies on `isApplet` being true for any app that is
            // neither offline web nor a game.
            container.loadApplet(serviceApis!!, apisManager, requireAppService())
        }
        container.start()
    }

    /**
     * Brings the app's files up to date and shows content once they are usable. Status 103 from
     * the sync is reported as "unzip_applet_start". Status 104 is reported as "unzip_applet_done",
     * with `info` parsed as a Long for the package size; a null `info` gives a null size. Any sync
     * error becomes a state-manager error that does not keep a downloaded copy.
     */
    private fun syncApplet() {
        FLog.d(TAG, "sync app")
        AppletSyncManager().syncApp(activity, finAppInfo, object : FinSimpleCallback<Any?>() {
            override fun onError(code: Int, error: String?) {
                stateManager().onError(com.syvonix.lib.applet.model.Error(code, "", error.orDefault()), false)
            }

            override fun onProgress(status: Int, info: String?) {
                FLog.d(TAG, "syncApp onProgress")
                when (status) {
                    103 -> {
                        onAppletEvent("unzip_applet_start", success = true)
                    }
                    104 -> {
                        onAppletEvent(
                            "unzip_applet_done",
                            success = true,
                            result = mapOf("packageSize" to info?.toLong())
                        )
                    }
                }
            }

            override fun onSuccess(result: Any?) {
                // Offline web apps skip the framework check and package loading entirely.
                if (finAppInfo.isOfflineWeb) {
                    container.onOfflineWebSynced()
                    updateAppletUsage()
                    return
                }
                // The package only loads once the framework files exist under appPath/appRootPath;
                // otherwise the launch fails with error 13009.
                if (AppletFileUtil.isFrameworkReady(activity, appPath, appRootPath)) {
                    // For games, content is shown only after the package loader reports success,
                    // and a load failure is shown as an unzip failure.
                    if (finAppInfo.isGame) {
                        launchTimer.packageLoader().loadPackages(object : FinSimpleCallback<List<Package>>() {
                            override fun onSuccess(result: List<Package>) {
                                val appletLoadingCallback = FinAppProcessClient.appletLoadingCallback
                                // When a loading callback exists and chooses to show its own
                                // content, the default content is not shown here.
                                if (appletLoadingCallback == null
                                    || !appletLoadingCallback.shouldShowCustomContent(finAppInfo)) {
                                    stateManager().showContent()
                                }
                                updateAppletUsage()
                            }

                            override fun onError(code: Int, error: String?) {
                                val message = activity.getString(R.string.fin_applet_unzip_failed)
                                    .withAppletText(finAppConfig.appletText)
                                stateManager().onError(com.syvonix.lib.applet.model.Error(code, "", message), false)
                            }
                        })
                    } else {
                        // Non-game packages are loaded without waiting for a result, and content
                        // is shown immediately afterward.
                        launchTimer.packageLoader().loadPackages()
                        val appletLoadingCallback = FinAppProcessClient.appletLoadingCallback
                        if (appletLoadingCallback == null
                            || !appletLoadingCallback.shouldShowCustomContent(finAppInfo)) {
                            stateManager().showContent()
                        }
                        updateAppletUsage()
                    }
                } else {
                    val message = activity.getString(R.string.fin_applet_framework_load_failed)
                    stateManager().onError(com.syvonix.lib.applet.model.Error(13009, "", message), false)
                }
            }
        })
    }

    /**
     * The state handler receives `onStart` synchronously. The foreground notice is posted to the
     * main handler, so it runs after the current message and checks the state again at that point.
     * An idle state sends no notice.
     */
    override fun onStart() {
        finAppletStateManager.currentState().onStart()
        MainThreadHandler.getHandler().post {
            finAppletStateManager.let {
                if (it.currentState() !is IdleState) {
                    notifyAppEnterForeground(gSon.toJson(pageParams))
                }
            }
        }
    }

    /**
     * Runs on the UI thread and does nothing after the first creation. If the activity is already
     * started or resumed, it replays `onStart` and `onResume` so a late creation still receives
     * those steps, in that order.
     */
    override fun ensureCreated() {
        activity.runOnUiThread {
            if (!created) {
                onCreate()
                if (activity.lifecycleRegistry.currentState().isAtLeast(Lifecycle.State.STARTED)) {
                    onStart()
                }
                if (activity.lifecycleRegistry.currentState().isAtLeast(Lifecycle.State.RESUMED)) {
                    onResume()
                }
            }
        }
    }

    /**
     * For "remoteDebug" apps it connects the debugger with the channel id and URL, each null if
     * debug info is missing. It then marks the service as started and notifies the state manager.
     */
    override fun onServiceStart() {
        FLog.d(TAG, "onServiceStart()")
        if ("remoteDebug" == finAppInfo.appType) {
            val debugInfo = finAppInfo.debugInfo
            RemoteDebugManager.connect(activity, debugInfo?.channelId, debugInfo?.url)
        }
        this.serviceStartCalled = true
        notifyServiceStarted()
    }

    private fun notifyServiceStarted() {
        stateManager().onServiceStarted(false)
    }

    /**
     * Passes the service to the container's handler. It throws if either the service or the
     * handler is missing.
     */
    override fun onServiceLoading() {
        FLog.d(TAG, "onServiceLoading()")
        serviceLoadingHandler.onServiceLoading(requireAppService())
    }

    override fun isServiceReady(): Boolean {
        return serviceReady
    }

    override fun updateServiceReady(ready: Boolean) {
        serviceReady = ready
    }

    /**
     * Sends the started notice only if `onServiceStart` has not already sent it. It then flushes
     * any stored `onServiceReadyDone` parameters before telling the page manager.
     */
    override fun onServiceReady() {
        FLog.d(TAG, "onServiceReady()")
        if (!serviceStartCalled) {
            notifyServiceStarted()
        }
        notifyServiceReadyDone(pendingServiceParams, true)
        pageManager?.onServiceReady()
    }

    override fun isAppServiceInitialized(): Boolean {
        return ::appService.isInitialized
    }

    /**
     * Throws `UninitializedPropertyAccessException` when `appService` is not yet assigned; guard
     * with `isAppServiceInitialized`.
     */
    override fun requireAppService(): AppService {
        return appService
    }

    override fun onLaunchCalled() {
        FLog.d(TAG, "onLaunchCalled()")
        activity.runOnUiThread {
            updateManager().onLaunchCalled()
        }
    }

    /**
     * Sends only when the service exists and is loaded, and only after creation. The
     * audio-interruption begin is sent on the first background event of each background/foreground
     * pair.
     */
    private fun notifyAppEnterBackground() {
        if (isAppServiceInitialized() && requireAppService().isLoaded()) {
            runIfCreated({
                requireAppService().subscribeHandler("onAppEnterBackground", "{\"mode\":\"hang\"}", pageManager?.currentViewId())
                if (!audioInterrupted) {
                    requireAppService().subscribeHandler("onAudioInterruptionBegin", "{\"mode\":\"hang\"}", pageManager?.currentViewId())
                    audioInterrupted = true
                }
            })
        }
    }

    /**
     * Mirrors the background notice. It also stamps the launch time the first time a foreground
     * notice reaches a loaded service while the timer still reads 0.
     */
    private fun notifyAppEnterForeground(data: String?) {
        if (isAppServiceInitialized() && requireAppService().isLoaded()) {
            runIfCreated({
                requireAppService().subscribeHandler("onAppEnterForeground", data, pageManager?.currentViewId())
                if (audioInterrupted) {
                    requireAppService().subscribeHandler("onAudioInterruptionEnd", JSONObject().toString(), pageManager?.currentViewId())
                    audioInterrupted = false
                }
            })
            if (launchTimer.launchTime() == 0L) {
                launchTimer.setLaunchTime(System.currentTimeMillis())
            }
        }
    }

    /**
     * With `needNotifyService` true, it sends only the stored parameters, if any, and ignores
     * `serviceParams`. With false, it sends now if the service is loaded; otherwise it stores
     * `serviceParams`, or "{}" for null, replacing any earlier stored value. For example, a call
     * with false and "{\"a\":1}" before loading is stored and later sent by `onServiceReady`.
     */
    override fun notifyServiceReadyDone(serviceParams: String?, needNotifyService: Boolean) {
        if (needNotifyService) {
            pendingServiceParams?.let {
                notifyServiceSubscribeHandler("onServiceReadyDone", it, 0)
                pendingServiceParams = null
            }
        } else {
            // Calls `requireAppService`, so this branch needs the service to be initialized.
            if (requireAppService().isLoaded()) {
                notifyServiceSubscribeHandler("onServiceReadyDone", serviceParams ?: "{}", 0)
            } else {
                pendingServiceParams = serviceParams ?: "{}"
            }
        }
    }

    /**
     * Dropped silently when the service is missing or the loader is not created. After forwarding,
     * two events get extra handling: a page event whose data names "__DOMReady" tells the
     * container the page path for `viewId`, and "DOMContentLoaded" may record the cold start.
     */
    override fun notifyServiceSubscribeHandler(event: String?, params: String?, viewId: Int) {
        if (!isAppServiceInitialized()) {
            return
        }
        runIfCreated({
            FLog.d(TAG, String.format("notifyServiceSubscribeHandler('%s', %s, %s)", event, params, viewId))
            requireAppService().subscribeHandler(event, params, viewId)
            when (event) {
                "custom_event_PAGE_EVENT" -> {
                    if (!params.isNullOrBlank()) {
                        // `JSONObject` throws `JSONException` when the params are not a JSON
                        // object, so page events must carry valid JSON.
                        val data = JSONObject(params).optJSONObject("data")
                        if ("__DOMReady" == data?.optString("eventName")) {
                            val pageView = pageManager?.getPageView(viewId)
                            if (pageView != null) {
                                container.onDomReady(pageView.path)
                            }
                        }
                    }
                }
                "DOMContentLoaded" -> {
                    FLog.d(TAG, "DOMContentLoaded")
                    // The cold start is recorded at most once, and only for the page that matches
                    // the launch target.
                    if (!launchTimer.isColdStartRecorded()) {
                        val page = pageManager?.getPage(viewId)
                        if (page != null) {
                            val startParams = launchTimer.startParams
                            // The target is the start params' page URL if it is not blank, and the
                            // app config root path otherwise. A leading slash is removed, so
                            // "/pages/home" becomes "pages/home" and matches a page path like
                            // "pages/home.html" through `contains`.
                            var rootPath = if (startParams == null) {
                                appConfig.rootPath
                            } else {
                                val pageURL = startParams.pageURL ?: ""
                                if (pageURL.isBlank()) appConfig.rootPath else pageURL
                            }
                            if (rootPath.startsWith("/")) {
                                rootPath = rootPath.substring(1)
                            }
                            val pagePath = page.pagePath
                            if (pagePath != null && pagePath.contains(rootPath)) {
                                stateManager().recordPageEvent("cold_start", pagePath)
                            }
                        }
                    }
                }
            }
        })
    }

    override fun notifyServiceLoadPackageJs(packages: List<Package>, valueCallback: ValueCallback<String>) {
        requireAppService().loadPackageJs(packages, valueCallback)
    }

    override fun notifyWebSubscribeHandler(event: String?, params: String?, viewIds: IntArray?) {
        FLog.d(TAG, String.format("notifyWebSubscribeHandler(%s, %s, %s)", viewIds?.contentToString(), event, params))
        pageManager?.notifyWebSubscribeHandler(event, params, viewIds)
    }

    override fun notifyPageSubscribeHandler(event: String?, params: String?, viewIds: IntArray?) {
        FLog.d(TAG, String.format("notifyPageSubscribeHandler(%s, %s, %s)", viewIds?.contentToString(), event, params))
        pageManager?.notifyPageSubscribeHandler(event, params, viewIds)
    }

    /**
     * The privacy request is issued on the calling thread. The update manager is told about the
     * result on the UI thread.
     */
    override fun onGetAppletInfoSuccess(
        hasDownloadedApplet: Boolean,
        success: Boolean
    ) {
        requestPrivacySetting()
        activity.runOnUiThread {
            updateManager().onAppletInfoResult(hasDownloadedApplet, success)
        }
    }

    /**
     * 请求小程序的隐私设置
     */
    private fun requestPrivacySetting() {
        // Runs only for apps that are neither local, local-assets nor local-module apps, whose
        // privacy setting type is 2, and that have not been requested yet.
        if (!(isLocalApplet(finAppInfo) || isLocalAssetsApplet(finAppInfo) || isLocalModuleApplet(finAppInfo)) && finAppInfo.privacySettingType == 2 && !privacyRequested) {
            val appletApi = getAppletApi()
            val finStoreConfigJson = gSon.toJson(finAppInfo.finStoreConfig)
            appletApi.getAppletPrivacySetting(finStoreConfigJson, finAppInfo.appId).enqueue(object : Callback<ApiResponse<PrivacySetting>> {
                override fun onFailure(call: Call<ApiResponse<PrivacySetting>>, t: Throwable) {
                    FLog.d("RestUtil", "request onFailure:${t.localizedMessage}")
                    FLog.e(TAG, "getAppletPrivacySetting fail", t)
                }

                override fun onResponse(call: Call<ApiResponse<PrivacySetting>>, response: Response<ApiResponse<PrivacySetting>>) {
                    if (response.isSuccessful()) {
                        val responseBase = response.body()!!
                        val privacySetting = responseBase.data
                        // A successful response with no data saves nothing.
                        privacySetting?.let {
                            val applicationContext = activity.application
                            DatabaseHelper.getInstance(applicationContext).privacySettingStore().save(it)
                        }
                        FLog.d(TAG, "getAppletPrivacySetting success")
                    } else {
                        FLog.d("RestUtil", "response is not successful:$response")
                        val error = ApiError.convert(response)
                        // Falls back to the body error text when the error message is blank.
                        val errorMsg = error.errorMsg.ifBlank { error.bodyError }
                        FLog.e(TAG, "getAppletPrivacySetting fail", Throwable(errorMsg))
                    }
                }
            })
            privacyRequested = true
        }
    }

    /**
     * Reports the result to the update manager before creating, so the update manager hears it
     * even when creation already happened. Creation and the lifecycle replay follow the same rules
     * as `ensureCreated`.
     */
    override fun onDownloadSuccess(hasDownloadedApplet: Boolean) {
        activity.runOnUiThread {
            updateManager().onPackageDownloadResult(hasDownloadedApplet, true)
            if (!created) {
                onCreate()
                if (activity.lifecycleRegistry.currentState().isAtLeast(Lifecycle.State.STARTED)) {
                    onStart()
                }
                if (activity.lifecycleRegistry.currentState().isAtLeast(Lifecycle.State.RESUMED)) {
                    onResume()
                }
            }
        }
    }

    /**
     * API resume is skipped while the state is idle or before creation. The state handler's
     * `onResume` is always called, and always last.
     */
    override fun onResume() {
        if (finAppletStateManager.currentState() !is IdleState) {
            runIfCreated({
                pageManager?.componentManager()?.onResume()
                apisManager.onResume()
                serviceApis?.onResume()
            })
        }
        finAppletStateManager.currentState().onResume()
    }

    /**
     * Unlike `onResume`, pausing does not check for the idle state.
     */
    override fun onPause() {
        runIfCreated({
            apisManager.onPause()
            serviceApis?.onPause()
        })
        finAppletStateManager.currentState().onPause()
    }

    /**
     * The background notice goes out before the state handler's `onStop`.
     */
    override fun onStop() {
        notifyAppEnterBackground()
        finAppletStateManager.currentState().onStop()
    }

    /**
     * Disconnects remote debugging and removes the observer even when the loader was never
     * created. Manager teardown runs only after creation, and the state handler is told last.
     */
    override fun onDestroy() {
        if ("remoteDebug" == finAppInfo.appType) {
            RemoteDebugManager.disconnect()
        }
        unregisterLifecycleObserver()
        runIfCreated({
            apisManager.onDestroy()
            serviceApis?.onDestroy()
            pageManager?.onDestroy()
        })
        finAppletStateManager.currentState().onDestroy()
    }

    /**
     * Results reach the API managers and the page manager only after creation; the `callback`
     * argument is not used.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?, callback: ICallback?) {
        runIfCreated({
            apisManager.onActivityResult(requestCode, resultCode, data)
            serviceApis?.onActivityResult(requestCode, resultCode, data)
            pageManager?.onActivityResult(requestCode, resultCode, data)
        })
    }

    override fun onApplyUpdate() {
        activity.finAppletContainer.applyUpdate()
    }

    override fun onPageEvent(event: String?, params: String?, callback: ICallback?) {
        activity.finAppletContainer.onPageEvent(event, params, false, callback)
    }

    /**
     * The error is given to the state manager together with `hasDownloadedApplet`, and the update
     * manager hears the failure on the UI thread.
     */
    override fun onGetAppletInfoFailure(hasDownloadedApplet: Boolean, errorCode: Int, title: String, message: String) {
        FLog.d(
            TAG,
            "onGetAppletInfoFailure errorCode=$errorCode " +
                    "title=$title message=$message hasDownloadedApplet=$hasDownloadedApplet"
        )
        finAppletStateManager.onError(com.syvonix.lib.applet.model.Error(errorCode, title, message), hasDownloadedApplet)
        activity.runOnUiThread {
            updateManager().onAppletInfoResult(hasDownloadedApplet, false)
        }
    }

    override fun onDownloadFailure(
        hasDownloadedApplet: Boolean,
        errorCode: Int,
        title: String,
        message: String
    ) {
        // No error state is raised when a downloaded copy exists; only the update manager hears of
        // the failure. A blank message is replaced by the download-failed string.
        if (!hasDownloadedApplet) {
            val errorMessage = if (message.isBlank()) {
                activity.getString(R.string.fin_applet_service_exception_download_failed)
            } else {
                message
            }
            finAppletStateManager.onError(com.syvonix.lib.applet.model.Error(errorCode, title, errorMessage), false)
        }
        activity.runOnUiThread {
            updateManager().onPackageDownloadResult(hasDownloadedApplet, false)
        }
    }

    /**
     * A null `pack` means the page itself was not found, and a null message falls back to the
     * page-not-found text. Otherwise the failure concerns a subpackage, and `orDefault` supplies
     * the subpackage-download text.
     */
    override fun onGetPackageFailed(path: String?, pack: Package?, errorCode: Int, msg: String?) {
        FLog.d(
            TAG,
            "onGetPackageFailed $path, $pack"
        )
        if (pack == null) {
            finAppletStateManager.onError(
                com.syvonix.lib.applet.model.Error(
                    errorCode,
                    "",
                    msg ?: activity.getString(R.string.fin_applet_page_not_found)
                ),
                false
            )
        } else {
            finAppletStateManager.onError(
                com.syvonix.lib.applet.model.Error(
                    errorCode,
                    "",
                    msg.orDefault(
                        activity.getString(R.string.fin_applet_error_code_download_applet_subpackage_failed)
                    )
                ),
                false
            )
        }
    }

    override fun onNewIntent(intent: Intent) {
        runIfCreated({
            apisManager.onNewIntent(intent)
            serviceApis?.onNewIntent(intent)
        })
    }

    /**
     * Records the event per app, or per package when `pageId` is set. It then maps known names to
     * a trace start or end with a matching category and name; `compileTime` is passed as `endTime`
     * for both. Main-package and subpackage events share the "downloadPackage" and "unzipApp"
     * trace names. Only successful events advance the state manager.
     */
    override fun onAppletEvent(
        eventName: String,
        pageId: String?,
        compileTime: Long,
        success: Boolean,
        result: Map<String, Any?>?
    ) {
        if (pageId == null) {
            finAppletEventManager.recordEvent(finAppInfo.appId, eventName, compileTime)
        } else {
            finAppletEventManager.recordPackageEvent(finAppInfo.appId, pageId, eventName, compileTime)
        }
        val performanceManager = launchTimer.performanceManager
        // The cast throws `ClassCastException` unless "packageSize" holds a Long or is absent;
        // `syncApplet` supplies a Long through `toLong`.
        val packageSize = result?.get("packageSize") as Long?
        when (eventName) {
            "start" -> {
                performanceManager.traceEventStart(Performance("navigation", "appLaunch", endTime = compileTime))
            }
            "success" -> {
                performanceManager.traceEventEnd(Performance("navigation", "appLaunch", endTime = compileTime))
            }
            "get_applet_info_start" -> {
                performanceManager.traceEventStart(Performance("navigation", "appInfo", endTime = compileTime))
            }
            "get_applet_info_done" -> {
                performanceManager.traceEventEnd(Performance("navigation", "appInfo", endTime = compileTime))
            }
            "download_applet_start" -> {
                performanceManager.traceEventStart(Performance("loadPackage", "downloadPackage",
                    path = pageId, endTime = compileTime,
                    packageName = pageId))
            }
            "download_applet_done" -> {
                performanceManager.traceEventEnd(Performance("loadPackage", "downloadPackage",
                    path = pageId, endTime = compileTime,
                    packageName = pageId, size = packageSize))
            }
            "unzip_applet_start" -> {
                performanceManager.traceEventStart(Performance("loadPackage", "unzipApp",
                    path = pageId, endTime = compileTime,
                    packageName = pageId))
            }
            "unzip_applet_done" -> {
                performanceManager.traceEventEnd(Performance("loadPackage", "unzipApp",
                    path = pageId, endTime = compileTime,
                    packageName = pageId, size = packageSize))
            }
            "download_sub_package_start" -> {
                performanceManager.traceEventStart(Performance("loadPackage", "downloadPackage",
                    path = pageId, endTime = compileTime,
                    packageName = pageId))
            }
            "download_sub_package_done" -> {
                performanceManager.traceEventEnd(Performance("loadPackage", "downloadPackage",
                    path = pageId, endTime = compileTime,
                    packageName = pageId, size = packageSize))
            }
            "unzip_sub_package_start" -> {
                performanceManager.traceEventStart(Performance("loadPackage", "unzipApp",
                    path = pageId, endTime = compileTime,
                    packageName = pageId))
            }
            "unzip_sub_package_done" -> {
                performanceManager.traceEventEnd(Performance("loadPackage", "unzipApp",
                    path = pageId, endTime = compileTime,
                    packageName = pageId, size = packageSize))
            }
            "get_framework_info_start" -> {
                performanceManager.traceEventStart(Performance("navigation", "frameworkInfo", endTime = compileTime))
            }
            "get_framework_info_done" -> {
                performanceManager.traceEventEnd(Performance("navigation", "frameworkInfo", endTime = compileTime))
            }
            "download_framework_start" -> {
                performanceManager.traceEventStart(Performance("loadPackage", "downloadFramework", endTime = compileTime))
            }
            "download_framework_done" -> {
                performanceManager.traceEventEnd(Performance("loadPackage", "downloadFramework", endTime = compileTime, size = packageSize))
            }
            "unzip_framework_start" -> {
                performanceManager.traceEventStart(Performance("loadPackage", "unzipFramework", endTime = compileTime))
            }
            "unzip_framework_done" -> {
                performanceManager.traceEventEnd(Performance("loadPackage", "unzipFramework", endTime = compileTime, size = packageSize))
            }
            "launch_applet_start" -> {
                performanceManager.traceEventStart(Performance("inner", "processLaunch", endTime = compileTime))
            }
            "launch_applet_done" -> {
                performanceManager.traceEventEnd(Performance("inner", "processLaunch", endTime = compileTime))
            }
        }
        if (success) {
            finAppletStateManager.onEvent(eventName)
        }
    }

    /**
     * Prepares the entry and moves the state to loading before choosing a route. The local checks
     * run before the app type is looked at, and assets-local wins over plain local when both hold.
     * Only those two local routes show custom loading. An unlisted app type throws
     * `IllegalArgumentException`.
     */
    override fun load(finAppInfo: FinAppInfo) {
        FLog.d(TAG, "onCreate isLocalApplet appType=${finAppInfo.appType}")
        loadEntry().prepare(finAppInfo)
        finAppletStateManager.currentState().onLoad()
        when {
            isLocalAssetsApplet(finAppInfo) -> {
                FLog.d(TAG, "onCreate isLocalAssetsApplet")
                showCustomLoading(activity)
                loadEntry().loadLocalAssetsApplet(finAppInfo)
            }
            isLocalApplet(finAppInfo) -> {
                FLog.d(TAG, "onCreate isLocalApplet")
                showCustomLoading(activity)
                loadEntry().loadLocalApplet(finAppInfo)
            }
            isLocalModuleApplet(finAppInfo) -> {
                loadEntry().loadLocalModuleApplet(finAppInfo)
            }
            else -> {
                when (finAppInfo.appType) {
                    "remoteDebug" -> {
                        loadEntry().loadRemoteDebugApplet(finAppInfo)
                    }

                    "review" -> {
                        loadEntry().loadReviewApplet(finAppInfo)
                    }

                    "development" -> {
                        loadEntry().loadDevelopmentApplet(finAppInfo)
                    }

                    "trial" -> {
                        loadEntry().loadTrialApplet(finAppInfo)
                    }

                    "release" -> {
                        loadEntry().loadReleaseApplet(finAppInfo)
                    }

                    "temporary" -> {
                        loadEntry().loadTemporaryApplet(finAppInfo)
                    }

                    else -> throw IllegalArgumentException("Unknown appType=${finAppInfo.appType}")
                }
            }
        }
    }

    /**
     * The custom view is added full-size to the container frame layout. Errors, progress and a
     * null view are ignored.
     */
    private fun showCustomLoading(activity: FinAppHomeActivity) {
        val loadingCallback = FinAppProcessClient.appletLoadingCallback
        if (loadingCallback != null && loadingCallback.shouldShowCustomContent(finAppInfo)) {
            loadingCallback.showCustomContent(finAppInfo, activity,
                object: FinCallback<ViewGroup> {
                    override fun onError(code: Int, error: String?) {
                    }

                    override fun onProgress(status: Int, info: String?) {
                    }

                    override fun onSuccess(result: ViewGroup?) {
                        if (result != null) {
                            val params = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
                            activity.finAppletContainer.getFrameLayout().addView(result, params)
                        }
                    }
                })
        }
    }

    /**
     * The action runs with this loader as its receiver. Before creation the optional default runs
     * instead; with no default, nothing happens.
     */
    override fun runIfCreated(action: AppletLoaderHost.() -> Unit, default: (() -> Unit)?) {
        if (created) {
            action()
        } else {
            default?.invoke()
        }
    }

    /**
     * Returns true only when the current container relaunches in place. Apps that are neither
     * local nor local-assets, which includes local-module apps, relaunch only from release to
     * release with no download needed. Local and local-assets apps relaunch when version and type
     * both match; otherwise the container reloads with the new info and false is returned.
     */
    override fun handleRelaunch(finAppInfo: FinAppInfo): Boolean {

        val goNextLoad = {
            activity.finAppletContainer.reLaunch(finAppInfo)
        }

        if (!isLocalAssetsApplet(finAppInfo) && !isLocalApplet(finAppInfo)) {
            // The second comparison requires the running app to be a release too.
            if (finAppInfo.appType == "release" && finAppInfo.appType == container.appInfo().appType) {
                if (appDownloader().needsDownload(finAppInfo)) {
                    return false
                }
                goNextLoad()
                return true
            }
            return false
        }
        if (finAppInfo.appVersion == container.appInfo().appVersion
            && finAppInfo.appType == container.appInfo().appType) {
            goNextLoad()
            return true
        }
        container.reloadWith(finAppInfo)
        return false
    }

    /**
     * Empty strings stand in for null ids and versions. The current time is passed in two
     * positions, and the stored launch time is passed between them.
     */
    override fun recordAppletLaunch() {
        val currentTimeMillis = System.currentTimeMillis()
        eventRecorder.recordLaunch(
                finAppInfo.appId ?: "",
                finAppInfo.appVersion ?: "",
                finAppInfo.sequence,
                finAppInfo.isGrayVersion,
                finAppInfo.frameworkVersion ?: "",
                finAppInfo.groupId ?: "",
                storeConfig.apiServer,
                currentTimeMillis,
                launchTimer.launchTime(),
                currentTimeMillis,
                container.topPage()?.pagePath ?: ""
        )
    }

    /**
     * Sends JSON such as {"isConnected":true,"networkType":"wifi"} to the current page's view, but
     * only once the service exists and the loader is created.
     */
    override fun onNetworkStatusChange(isConnected: Boolean, networkType: String) {
        if (!isAppServiceInitialized()) return

        runIfCreated({
            val json = JsonObject()
            json.addProperty("isConnected", isConnected)
            json.addProperty("networkType", networkType)
            requireAppService().subscribeHandler(
                "onNetworkStatusChange",
                json.toString(),
                pageManager?.currentViewId()
            )
        })
    }

    /**
     * When the service or the loader is missing, the call is dropped and `cb` is never invoked.
     */
    override fun invokeServiceHandler(msg: String?, jsBridge: String?, viewId: Int, cb: ValueCallback<String>?) {
        if (!isAppServiceInitialized()) return

        runIfCreated({
            requireAppService().invokeHandler(msg, jsBridge, viewId, cb)
        })
    }

    /**
     * Builds referrer info such as {"appId":"a1","extraData":{}} for a null `extraData`; a
     * non-null `extraData` must parse as a JSON object. It updates existing start params or
     * creates new ones holding only the referrer. `fromAppId` is read first and written back
     * afterward, so its value is the same after the call as before.
     */
    override fun setReferrerInfo(appId: String, extraData: String?) {
        val fromAppId = finAppInfo.fromAppId
        val referrerInfo = JsonObject()
        referrerInfo.addProperty("appId", appId)
        referrerInfo.add("extraData", gSon.fromJson(extraData ?: "{}", JsonObject::class.java))
        if (finAppInfo.startParams != null) {
            finAppInfo.startParams?.referrerInfo = referrerInfo
        } else {
            finAppInfo.startParams = FinAppInfo.StartParams(null, null, null, referrerInfo)
        }
        finAppInfo.fromAppId = fromAppId
    }

    /**
     * Declared with no members; the single instance is what gets added to and removed from the
     * activity's registry.
     */
    private inner class InnerLifecycleObserver : LifecycleObserver

    companion object {
        private const val TAG = "FinAppletLoader"
    }
}
