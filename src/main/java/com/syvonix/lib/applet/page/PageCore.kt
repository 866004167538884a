/*
 * Builds and drives one applet page as a stack of native layers around a page web view taken from
 * the data source's pool. The secondary constructor stores its collaborators and calls initViews,
 * which assembles the refresh layout, web views, native component containers, keyboards, error
 * view and toast. The web view bridge calls publishNativeEvent and invokeNativeEvent, which send
 * each event to a component manager or to the service through PageEventHandler, and then to
 * PageCallback. Page content arrives through loadContent or, once the package loader reports
 * loaded, through getPackages and injectPageHtml. The onAppRoute event waits in
 * pendingOnAppRouteEvent until runWhenReady passes, and launch routes are sent at most once;
 * resizes and scroll-done events are debounced here for the container.
 */
package com.syvonix.lib.applet.page

import android.content.Context
import android.content.pm.ActivityInfo
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.webkit.ConsoleMessage
import android.webkit.ValueCallback
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.widget.EditText
import android.widget.FrameLayout
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.api.WebApisManager
import com.syvonix.lib.applet.api.apiFailString
import com.syvonix.lib.applet.api.apiOk
import com.syvonix.lib.applet.api.apiOkString
import com.syvonix.lib.applet.api.performance.PerformanceModule
import com.syvonix.lib.applet.config.AppConfig
import com.syvonix.lib.applet.core.ext.doAsync
import com.syvonix.lib.applet.core.ext.hasContent
import com.syvonix.lib.applet.core.ext.isFalse
import com.syvonix.lib.applet.core.ext.isViewVisible
import com.syvonix.lib.applet.core.ext.nullToEmpty
import com.syvonix.lib.applet.core.ext.optJsonString
import com.syvonix.lib.applet.core.ext.orZero
import com.syvonix.lib.applet.core.ext.toPageFilePath
import com.syvonix.lib.applet.core.net.RequestHandler
import com.syvonix.lib.applet.db.entity.RenderingCache
import com.syvonix.lib.applet.debug.remote.RemoteDebugManager
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.interfaces.OnEventListener
import com.syvonix.lib.applet.jsengine.ServiceView
import com.syvonix.lib.applet.main.FinAppEnv
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.media.video.VideoPlayerContainer
import com.syvonix.lib.applet.media.video.live.LivePlayerContainer
import com.syvonix.lib.applet.media.video.live.LivePusherContainer
import com.syvonix.lib.applet.media.video.server.PlayerWindowManager
import com.syvonix.lib.applet.model.Error
import com.syvonix.lib.applet.model.Event
import com.syvonix.lib.applet.model.WebViewEvent
import com.syvonix.lib.applet.modules.common.getEventRecorder
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.modules.report.model.ExtDataEventInfo
import com.syvonix.lib.applet.page.components.canvas.CanvasLayout
import com.syvonix.lib.applet.page.view.ErrorView
import com.syvonix.lib.applet.page.view.refresh.FinRefreshLayout
import com.syvonix.lib.applet.page.view.refresh.NavigationHeaderView
import com.syvonix.lib.applet.page.view.webview.FinWebView
import com.syvonix.lib.applet.page.view.webview.HtmlWebLayout
import com.syvonix.lib.applet.page.view.webview.PageWebView
import com.syvonix.lib.applet.page.view.webview.PageWebViewClient
import com.syvonix.lib.applet.page.view.webview.WebViewClientCallback
import com.syvonix.lib.applet.page.widget.accessory.KeyboardAccessory
import com.syvonix.lib.applet.page.widget.accessory.KeyboardAccessoryLayout
import com.syvonix.lib.applet.page.widget.accessory.KeyboardAccessoryManager
import com.syvonix.lib.applet.page.widget.accessory.KeyboardAccessoryManagerImpl
import com.syvonix.lib.applet.page.widget.camera.CameraLayout
import com.syvonix.lib.applet.page.widget.cover.CoversLayout
import com.syvonix.lib.applet.page.widget.cover.CoversManager
import com.syvonix.lib.applet.page.embedded.EmbeddedManager
import com.syvonix.lib.applet.page.widget.input.TextAreaConfirmBar
import com.syvonix.lib.applet.page.widget.input.TextAreaConfirmBarManager
import com.syvonix.lib.applet.page.widget.input.TextAreaConfirmBarManagerImpl
import com.syvonix.lib.applet.page.editor.TextEditorManager
import com.syvonix.lib.applet.page.widget.input.TextEditorManagerImpl
import com.syvonix.lib.applet.page.widget.keyboard.VirtualKeyboard
import com.syvonix.lib.applet.page.widget.map.MapLayout
import com.syvonix.lib.applet.page.widget.nativeview.NativeViewManager
import com.syvonix.lib.applet.page.widget.picker.dialog.PickerManager
import com.syvonix.lib.applet.page.widget.webrtc.WebRTCLayout
import com.syvonix.lib.applet.rest.model.Package
import com.syvonix.lib.applet.sdk.model.Performance
import com.syvonix.lib.applet.store.local.StoreManager
import com.syvonix.lib.applet.tbs.IWebView
import com.syvonix.lib.applet.tbs.WebChromeClient
import com.syvonix.lib.applet.utils.MD5Utils
import com.syvonix.lib.applet.utils.StorageUtil
import com.syvonix.lib.applet.utils.getFileUrl
import com.syvonix.lib.applet.utils.getSystemThemeMode
import com.syvonix.lib.applet.utils.hideSoftInput
import com.syvonix.lib.applet.utils.keyboard.KeyboardHeightProvider
import com.syvonix.lib.applet.utils.readFileText
import com.syvonix.lib.applet.utils.runDelayed
import com.syvonix.lib.applet.widget.ToastView
import org.json.JSONException
import org.json.JSONObject
import java.io.File

/**
 * AppletPage 核心功能模块
 *
 */
internal class PageCore constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr), PageWebViewBridge.Listener {

    /**
     * Last width and height (index 0 and 1) either reported to the container or recorded while
     * resize reporting was off. Both stay null until the first record, and applyResizeIfNeeded
     * treats null as nothing to compare against.
     */
    private val lastSizeForOnResize by lazy { arrayOfNulls<Int>(2) }

    /**
     * Set only by the secondary constructor. finAppletContainer, appDataSource and the state
     * manager are looked up through it on every access, so any use before that constructor has run
     * throws the lateinit error.
     */
    lateinit var activity: FinAppHomeActivity
    lateinit var appConfig: AppConfig
        private set
    private lateinit var appService: ServiceView
    private lateinit var webApisManager: WebApisManager
    lateinit var page: AppletPageView
    lateinit var path: String
    /**
     * Events bound for the service go through sendToService on this handler, tagged with the page
     * web view's id.
     */
    private lateinit var pageEventHandler: PageEventHandler

    /**
     * Created by the first setOnPageDisplayListener call; while it is null, show and hide skip
     * listener notification.
     */
    private var onPageDisplayListeners: MutableList<OnPageDisplayListener>? = null

    lateinit var finRefreshLayout: FinRefreshLayout
    lateinit var embeddedManager: EmbeddedManager

    /**
     * 承载当前小程序Page的WebView
     */
    lateinit var pageWebView: PageWebView

    /**
     * 小程序web容器
     */
    lateinit var htmlWebLayout: HtmlWebLayout

    internal lateinit var mapLayout: MapLayout

    private lateinit var coversManager: CoversManager
    private lateinit var scrollCoversLayout: CoversLayout
    private lateinit var fixedCoversLayout: CoversLayout

    lateinit var keyboardAccessoryManager: KeyboardAccessoryManager
    lateinit var textAreaConfirmBarManager: TextAreaConfirmBarManager

    /**
     * Timer state for scheduleScrollDone. handler and scrollRunnable are non-null only between a
     * schedule and the moment its runnable fires, and the scroll listener checks exactly that
     * before restarting the timer.
     */
    private var handler: Handler? = null
    private var scrollRunnable: Runnable? = null
    /**
     * First non-null scroll id passed in since the last firing; cleared when onScrollDone is sent.
     */
    private var scrollId: String? = null

    lateinit var idKeyboard: VirtualKeyboard
    lateinit var textEditorManager: TextEditorManager
    private lateinit var nativeView: NativeViewManager

    private lateinit var cameraLayout: CameraLayout

    lateinit var videoPlayerContainer: VideoPlayerContainer //video组件管理类
    lateinit var livePlayerContainer: LivePlayerContainer //livePlayer组件管理类
    lateinit var livePusherContainer: LivePusherContainer //livePusher组件管理类

    private lateinit var canvasLayout: CanvasLayout //canvas组件管理类
    private lateinit var webRTCLayout: WebRTCLayout //webrtc组件管理类

    lateinit var toastView: ToastView
    lateinit var errorView: ErrorView

    /**
     * Set by loadContent for reLaunch and redirectTo before the load starts. The next
     * doUpdateVisitedHistory callback clears the web view history once and resets the flag.
     */
    private var clearHistoryPending = false
    /**
     * An onAppRoute event that could not be sent yet. runPendingRouteEvent sends and clears it
     * once runWhenReady passes; only one event is held, so a later dispatch overwrites an earlier
     * one.
     */
    var pendingOnAppRouteEvent: WebViewEvent? = null

    private lateinit var callback: PageCallback
    private lateinit var htmlWebLayoutCallback: HtmlWebLayout.Callback

    /**
     * Set when the appLaunch route is first sent; after that sendAppLaunchEvent drops further
     * sends and dispatchAppRoute stops queueing. reLaunched does the same for reLaunch.
     */
    var appLaunched = false
    private var reLaunched = false
    var openType: String? = null
    var closeType: String? = null
    /**
     * Latches when checkViewReady first finds the web view ready, so notifyViewReady runs at most
     * once for this page.
     */
    private var viewReady = false
    /**
     * Latches after the page HTML is injected; injectPageHtml is reached from several places and
     * must inject only once.
     */
    private var pageHtmlInjected = false
    /**
     * When true, packages inject the page HTML even while the web view is hidden, and
     * DOMContentLoaded does not report the route.
     */
    var preload = false

    /**
     * Mirrors the show flag of the pageContainerState event; hidePageContainer only sends
     * closePageContainer while it is true.
     */
    private var pageContainerShown = false

    /**
     * Non-null after a package load or page file lookup fails, and cleared by a later successful
     * package load. retryLoadPackages does nothing while it is null, and isNotFoundError compares
     * its title.
     */
    var error: Error? = null
        private set

    /**
     * Becomes true on the first onPageShow and, together with DOMContentLoaded, gates resize
     * reporting.
     */
    private var resumed = false
    /**
     * True while onResizeRunnable is posted, so several size changes within 100 ms post it only
     * once.
     */
    private var resizePending = false
    /**
     * Set when the service confirms the package JS was loaded; runWhenReady needs it before the
     * route is sent for a page that was found.
     */
    private var webViewLoaded = false
    private var reloadedOnConsoleError = false
    /**
     * Posted 100 ms after a size change. It drops the report if another page has become current
     * meanwhile; otherwise it notifies the container with this page's view id and records the
     * reported size.
     */
    private val onResizeRunnable by lazy {
        Runnable {
            resizePending = false
            if (finAppletContainer.currentPage()?.getCurrentPageCore() != this) {
                return@Runnable
            }
            finAppletContainer.onPageResize(pageWebView.getViewId())
            lastSizeForOnResize[0] = width
            lastSizeForOnResize[1] = height
        }
    }

    /**
     * Assigns every collaborator that initViews reads (activity, appConfig, path, the services and
     * the callbacks) before calling it; initViews builds its views from these, so the order
     * matters.
     */
    constructor(activity: FinAppHomeActivity,
                appConfig: AppConfig,
                appService: ServiceView,
                webApisManager: WebApisManager,
                page: AppletPageView,
                path: String,
                openType: String,
                onEventListener: OnEventListener,
                callback: PageCallback,
                htmlWebLayoutCallback: HtmlWebLayout.Callback
    ) : this(activity, null, 0) {
        this.activity = activity
        this.appConfig = appConfig
        this.appService = appService
        this.webApisManager = webApisManager
        this.page = page
        this.path = path
        this.openType = openType
        // Built here because it needs onEventListener, which is not kept as a field.
        this.pageEventHandler = PageEventHandler(appConfig, this, onEventListener)

        this.callback = callback
        this.htmlWebLayoutCallback = htmlWebLayoutCallback

        initViews()
    }

    /**
     * Called at the end of view setup and again on the custom_event_viewReady bridge event; the
     * first call that finds the web view ready starts package loading through notifyViewReady.
     */
    private fun checkViewReady() {
        if (viewReady) return
        if (pageWebView.isViewReady()) {
            viewReady = true
            notifyViewReady()
        }
    }

    /**
     * Replays the queued onAppRoute once the service and package JS are ready. The pending field
     * is cleared before sending, and the open type picks the once-only launch senders or a plain
     * page event. Passing null as onNotReady leaves the event queued when not ready.
     */
    private fun runPendingRouteEvent() {
        runWhenReady(isNotFoundError(), {
            pendingOnAppRouteEvent?.let {
                pendingOnAppRouteEvent = null
                when (openType) {
                    "appLaunch" -> sendAppLaunchEvent(it.name, it.params)
                    "reLaunch" -> sendReLaunchEvent(it.name, it.params)
                    else -> sendPageEvent(it.name, it.params)
                }
            }
        }, null)
    }

    /**
     * Creates the video container on first use only: it passes the current resume state, inits the
     * container, adds it inside the page web view at full width, and registers it with the covers
     * manager as a touchable view like the containers listed in initViews.
     */
    private fun initVideoPlayer() {
        if (!::videoPlayerContainer.isInitialized) {
            videoPlayerContainer = VideoPlayerContainer(context)
            videoPlayerContainer.setPageResumedBeforeLifeOnPause(pageCoreResumed)
            videoPlayerContainer.init(this, appConfig)
            pageWebView.addToInnerView(
                videoPlayerContainer, FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT
                )
            )
            coversManager.addTouchableView(videoPlayerContainer)
        }
    }

    /**
     * Builds a script of up to two global flags: the native live component switch from the SDK UI
     * config and the embedded support status when it is not blank. Nothing is evaluated if neither
     * applies. It runs at view setup and on page start, page finish and every progress change, so
     * the flags are set again for each new document.
     */
    private fun injectNativeFlags() {
        var script: StringBuilder? = null

        val uiConfig = FinAppEnv.finAppConfig.uiConfig
        if (uiConfig.isUseNativeLiveComponent()) {
            script = StringBuilder()
            script.append("javascript:window.__fcjs_liveComponetUseNative=true; ")
        }

        // The status string is placed into the script unquoted, so it is evaluated as a JavaScript
        // expression.
        val status = embeddedManager.getSupportStatus()
        if (!status.isNullOrBlank()) {
            if (script == null) {
                script = StringBuilder()
            }
            script.append("javascript:window.isSupportFinclipTongceng = $status")
        }

        if (script != null) {
            pageWebView.evaluateJavascript(script.toString(), ValueCallback<String> { })
        }
    }

    private fun isAppLoaded(): Boolean = appDataSource.packageLoader().isLoaded()

    /**
     * Builds the onAppRoute payload: view id, open type and, for a non-empty path, the resolved
     * path, a query object and referrer info, plus notFound for the not-found page. Launch
     * parameters and referrer info are cleared on the start params after use, so only the first
     * page to report gets them; later pages parse the query from their own path. A JSON failure
     * sends {} instead, and every open type except appLaunch is also traced as a navigation.
     */
    private fun reportDomContentLoaded() {
        val notFound = isNotFoundError()
        val data = try {
            JSONObject().apply {
                put("webviewId", pageWebView.getViewId())
                put("openType", openType)
                if (!TextUtils.isEmpty(path)) {
                    put("path", appConfig.getPath(path, true))
                    val query = JSONObject()
                    val appInfo = appDataSource.startParams()
                    val launchParamsString = appInfo?.launchParams
                    val referrerInfo = appInfo?.referrerInfo
                    if (!launchParamsString.isNullOrEmpty()) {
                        // Example: launchParams "a=1&b=2&c" gives query {"a":"1","b":"2"}; "c" has
                        // no '=' and a pair starting with '=' has index 0, so both are skipped.
                        val pairs = launchParamsString.split("&").toTypedArray()
                        for (param in pairs) {
                            if (param.indexOf("=") > 0) {
                                val paramArr = param.split("=".toRegex()).toTypedArray()
                                query.put(paramArr[0], paramArr[1])
                            }
                        }
                        appInfo?.launchParams = null
                    } else {
                        // Without a '?' substringAfter returns the whole path, so "pages/index"
                        // has no '=' and adds nothing, while "pages/index?id=7" gives query
                        // {"id":"7"}.
                        val parts = path.substringAfter("?")
                        if (parts.isNotEmpty()) {
                            val params = parts.split("&").toTypedArray()
                            for (param in params) {
                                if (param.indexOf("=") > 0) {
                                    val splitParam = param.split("=".toRegex()).toTypedArray()
                                    query.put(splitParam[0], splitParam[1])
                                }
                            }
                        }
                    }
                    put("query", query)
                    if (referrerInfo != null) {
                        put("referrerInfo", referrerInfo)
                        appInfo?.referrerInfo = null
                    }
                }
                if (notFound) {
                    put("notFound", true)
                }
            }.toString()
        } catch (e: JSONException) {
            FLog.e("PageCore", "onDomContentLoaded assembly params exception!")
            "{}"
        }

        // notFound lets the route go out even before package JS has loaded; see runWhenReady.
        dispatchAppRoute(data, notFound)

        if (openType != "appLaunch") {
            traceNavigation(openType!!, path, pageId)
        }
    }

    /**
     * True only when the stored error title equals the localized not-found string.
     */
    private fun isNotFoundError(): Boolean {
        return error?.title == activity.getString(R.string.fin_applet_page_not_found)
    }

    /**
     * Package loading starts only when the loader already reports loaded; otherwise this returns
     * without loading packages.
     */
    private fun notifyViewReady() {
        if (!isAppLoaded()) return
        FLog.d("PageCore", "onViewReady $path")
        getPackages()
    }

    /**
     * Used by the error view's retry and by onPageShow: reloads packages only after a failure and
     * only when the loader reports loaded.
     */
    private fun retryLoadPackages() {
        if (error == null) return
        if (!isAppLoaded()) return
        getPackages()
    }

    /**
     * Loads the packages for this page's file path off the UI thread, and every callback switches
     * back to the UI thread. On success it hides the loading toast, asks the service to load the
     * package JS (its completion marks webViewLoaded and replays any pending route), injects the
     * page HTML when visible or preloading, and clears any error. On error it stores the failure
     * through showError. Progress shows the loading toast once per call, guarded by a flag local
     * to that call.
     */
    private fun getPackages() {
        doAsync {
            var isCallbackOnProgressCalled = false
            appDataSource.packageLoader().loadPackages(path.toPageFilePath(), object : FinCallback<List<Package>> {
                override fun onSuccess(result: List<Package>) {
                    activity.runOnUiThread(object : Runnable {
                        override fun run() {
                            toastView.hide()
                            pageEventHandler.notifyServiceLoadPackageJs(result, object : ValueCallback<String> {
                                override fun onReceiveValue(value: String?) {
                                    FLog.d("PageCore", String.format("notifyServiceLoadPackageJs, $value"))
                                    webViewLoaded = true
                                    runPendingRouteEvent()
                                }
                            })
                            // A hidden page that is not preloading skips injection here;
                            // setVisibility(VISIBLE) injects it later.
                            if (pageWebView.getVisibility() == View.VISIBLE || isPreload()) {
                                injectPageHtml()
                            }
                            clearError()
                        }
                    })
                }

                override fun onError(code: Int, msg: String?) {
                    activity.runOnUiThread(object : Runnable {
                        override fun run() {
                            toastView.hide()
                            val notFoundDescription = activity.getString(R.string.fin_applet_page_not_found)
                            val message = if (msg == notFoundDescription) {
                                notFoundDescription
                            } else {
                                msg.nullToEmpty()
                            }
                            showError(code, message)
                        }
                    })
                }

                override fun onProgress(status: Int, msg: String?) {
                    if (!isCallbackOnProgressCalled) {
                        isCallbackOnProgressCalled = true
                        activity.runOnUiThread(object : Runnable {
                            override fun run() {
                                toastView.show(
                                    true, "{\"title\":\"${
                                        activity.getString(R.string.fin_applet_loading)
                                    }\"}"
                                )
                            }
                        })
                    }
                }
            })
        }
    }

    /**
     * Resets the error state and hides the error view, so a later retry or show finds no error and
     * does not reload.
     */
    private fun clearError() {
        error = null
        errorView.setTitle("")
        errorView.visibility = View.GONE
    }

    /**
     * Stores the error and hands it to the state manager; this method does not show the error view
     * itself.
     */
    private fun showError(code: Int, msg: String) {
        error = Error(code, msg, msg)
        finAppletStateManager.onPageError(this, error!!)
    }

    private fun getStoreManager(): StoreManager = StoreManager.getInstance(activity.application)

    /**
     * Resolves the unpacked applet source directory from store name, framework version and app id;
     * injectPageHtml reads the page HTML from it.
     */
    private fun getSourceDir(): File {
        val finAppInfo = appDataSource.getFinAppInfo()
        return StorageUtil.getMiniAppSourceDir(
            activity,
            finAppInfo.finStoreConfig.storeName,
            finAppInfo.frameworkVersion,
            finAppInfo.appId
        )
    }

    /**
     * Every video event goes through here, so the container is built lazily on first use.
     */
    private fun withVideoPlayer(action: VideoPlayerContainer.() -> Unit) {
        initVideoPlayer()
        videoPlayerContainer.action()
    }

    /**
     * Destroys both web views on detach. pageonunload is sent to the HTML web view before that
     * view is destroyed, since the script needs a live view to run. Toast callbacks and the
     * keyboard accessory and editor managers are released too.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()

        pageWebView.setTag(null)
        pageWebView.destroy()

        htmlWebLayout.getWebView().let {
            publishEvent("pageonunload", "{}")
            it.setTag(null)
            it.destroy()
        }

        toastView.clearCallbacks()
        keyboardAccessoryManager.onDestroy()
        textEditorManager.onDestroy()
    }

    /**
     * Reports resizes only after DOMContentLoaded and the first show: when this page is current
     * and the window has focus, one report is debounced by 100 ms. Before that point the new size
     * is only recorded, so applyResizeIfNeeded later sees no change. If the page is not current or
     * lacks focus, nothing is recorded, so the next show or focus gain finds a difference and
     * reports it.
     */
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        if (pageWebView.isDomContentLoaded() && resumed) {
            if (finAppletContainer.currentPage()?.getCurrentPageCore() != this) {
                return
            }
            if (!hasWindowFocus()) {
                return
            }
            if (!resizePending) {
                resizePending = true
                postDelayed(onResizeRunnable, 100L)
            }
            return
        }
        lastSizeForOnResize[0] = width
        lastSizeForOnResize[1] = height
    }

    /**
     * Catches size changes missed while the page was hidden or unfocused. Example: last reported
     * 1080x1920 and now 1920x1080 after a rotation in the background, so it reports at once unless
     * a debounced report is already posted.
     */
    private fun applyResizeIfNeeded() {
        if (pageWebView.isDomContentLoaded() && resumed && lastSizeForOnResize[0] != null) {
            if (width == lastSizeForOnResize[0] && height == lastSizeForOnResize[1]) {
                return
            }
            if (!resizePending) {
                onResizeRunnable.run()
            }
        }
    }

    /**
     * Public entry to runPendingRouteEvent for callers outside this class.
     */
    fun dispatchPendingRoute() {
        runPendingRouteEvent()
    }

    /**
     * Starts the show timer, reports any size change missed while hidden, shows the WebRTC layer,
     * marks this page current for remote debugging, restores window flags when the HTML web layout
     * is up, resumes the editor, notifies listeners with the open type, and retries a failed
     * package load.
     */
    fun onPageShow() {
        startShowTimestamp = System.currentTimeMillis()
        showDuration = 0

        // Runs before resumed is set, so on the first show applyResizeIfNeeded sees resumed false
        // and skips.
        applyResizeIfNeeded()
        resumed = true
        webRTCLayout.visibility = View.VISIBLE
        val appInfo = appDataSource.getFinAppInfo()
        if (appInfo.appType == "remoteDebug") {
            RemoteDebugManager.setCurrentPage(pageWebView.getViewId().toString())
        }
        restoreWindowFlags()

        textEditorManager.onResume()
        onPageDisplayListeners?.let {
            for (listener in it) {
                listener.onPageShow(openType ?: "")
            }
        }
        retryLoadPackages()
    }

    /**
     * Computes how long the page was shown. Example: shown at 1000 ms and hidden at 4500 ms gives
     * showDuration 3500. Listeners get the close type, or an empty string when it is null.
     */
    fun onPageHide() {
        endShowTimestamp = System.currentTimeMillis()
        showDuration = endShowTimestamp - startShowTimestamp

        webRTCLayout.visibility = View.GONE
        clearWindowFlags()
        textEditorManager.onPause()
        onPageDisplayListeners?.let {
            for (listener in it) {
                listener.onPageHide(closeType ?: "")
            }
        }
        // Leaving through switchTab pauses a player that is in picture-in-picture mode and marks
        // it as paused in the background.
        if (closeType == "switchTab" && PlayerWindowManager.iPlayerInPipMode != null) {
            PlayerWindowManager.iPlayerInPipMode?.setBackgroundPaused(true)
            PlayerWindowManager.iPlayerInPipMode?.pause()
        }
    }

    /**
     * The video container may not exist yet, hence the check; the live player and pusher
     * containers are always created in initViews.
     */
    fun pauseMedia() {
        pageCoreResumed = false
        if (::videoPlayerContainer.isInitialized) {
            videoPlayerContainer.onPagePause()
        }
        livePlayerContainer.onPagePause()
        livePusherContainer.onPagePause()
    }

    fun resumeMedia() {
        pageCoreResumed = true
        if (::videoPlayerContainer.isInitialized) {
            videoPlayerContainer.onPageResume()
        }
        livePlayerContainer.onPageResume()
        livePusherContainer.onPageResume()
    }

    /**
     * Read by initVideoPlayer so a container created after a pause or resume starts with the
     * matching state.
     */
    var pageCoreResumed = false

    /**
     * showDuration is zeroed on show and set on hide, so between the two it reads 0.
     */
    var startShowTimestamp: Long = 0L
    var endShowTimestamp: Long = 0L
    var showDuration: Long = 0L

    /**
     * For appLaunch and reLaunch the route report can be triggered from outside, without the
     * DOMContentLoaded check that onDomContentLoaded applies.
     */
    fun reportDomLoadedIfLaunching() {
        if (openType == "appLaunch" || openType == "reLaunch") {
            reportDomContentLoaded()
        }
    }

    /**
     * Builds the view tree. This layout holds the refresh layout, then fixed covers, then the
     * toast, so the toast draws on top. The refresh layout's content frame stacks the page web
     * view, editor area, virtual keyboard, text area bar, keyboard accessory, HTML web layout and
     * error view in that order, and native components go inside the page web view through
     * addToInnerView. Must run after appConfig, path and the callbacks are set.
     */
    fun initViews() {
        finRefreshLayout = FinRefreshLayout(context)
        addView(finRefreshLayout, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
        // The initial pull-refresh state comes from the page config; the scroll listener and the
        // HTML web view events toggle it later.
        finRefreshLayout.setEnabled(appConfig.isEnablePullDownRefresh(path))
        finRefreshLayout.setOnRefreshListener(object : FinRefreshLayout.OnRefreshListener {
            override fun onRefresh(manual: Boolean) {
                FLog.d("PageCore", "start onPullDownRefresh")

                // refreshType is "manual" for a user pull and empty otherwise.
                val event = JSONObject().put("webViewId", pageWebView.getViewId())
                    .put("refreshType", if (manual) "manual" else "")
                sendPageEvent("onPullDownRefresh", event.toString())
            }
        })
        val frameLayout = FrameLayout(activity)

        // The embedded manager must exist before injectNativeFlags reads its support status.
        pageWebView = appDataSource.webViewPool().obtainPageWebView()
        embeddedManager = EmbeddedManager(this)
        injectNativeFlags()
        pageWebView.run {
            // document.title is set to the view id; onReceivedTitle below puts it back whenever
            // the page changes it.
            evaluateJavascript("document.title = '${pageWebView.getViewId()}'", null)
            // Routes bridge publish and invoke calls to publishNativeEvent and invokeNativeEvent.
            getPageWebViewBridge().setListener(this@PageCore)
            // The path tag is cleared again in onDetachedFromWindow.
            tag = path
        }
        pageWebView.setWebViewClient(
            PageWebViewClient(
                appConfig,
                object : WebViewClientCallback.Listener {
                    override fun onPageStarted(
                        webView: IWebView,
                        url: String
                    ) {
                        injectNativeFlags()
                    }

                    override fun onPageFinished(webView: IWebView, url: String) {
                        injectNativeFlags()
                    }

                    override fun doUpdateVisitedHistory(webView: IWebView, url: String, isReload: Boolean) {

                        FLog.d("PageCore", "doUpdateVisitedHistory url : $url")
                        if (clearHistoryPending) {
                            pageWebView.clearHistory()
                            clearHistoryPending = false
                        }
                    }

                    override fun onReceivedError(
                        webView: IWebView,
                        url: String?,
                        isForMainFrame: Boolean,
                        errorCode: Int,
                        description: String?
                    ) {
                        FLog.d(
                            "PageCore",
                            "pageWebView webViewClient onReceivedError : $url, $isForMainFrame, $errorCode, $description"
                        )
                    }

                    override fun onReceivedHttpError(
                        webView: IWebView,
                        request: WebResourceRequest,
                        error: WebResourceResponse
                    ) {
                        FLog.d("PageCore", "pageWebView webViewClient onReceivedHttpError")
                    }

                    override fun onInterceptRequest(
                        requestHandler: RequestHandler?,
                        url: String?
                    ) {
                    }
                })
        )
        pageWebView.setWebChromeClient(object : WebChromeClient() {
            override fun onConsoleMessage(message: ConsoleMessage): Boolean {
                val lineNumber = message.lineNumber()
                val msg = message.message()
                val level = message.messageLevel()
                val sourceId = message.sourceId()
                if (level == ConsoleMessage.MessageLevel.ERROR) {
                    FLog.d(
                        "PageCore",
                        "onConsoleMessage $lineNumber, $msg, $level, $sourceId, ${pageWebView.isDomContentLoaded()}, ${pageWebView.isViewReady()}"
                    )
                    // A console error before DOMContentLoaded reloads the page content once, so an
                    // error on every load does not reload forever. After DOMContentLoaded, errors
                    // are only logged.
                    if (!pageWebView.isDomContentLoaded() && !reloadedOnConsoleError) {
                        reloadedOnConsoleError = true
                        reloadCurrentPage()
                    }
                }
                return super.onConsoleMessage(message)
            }

            override fun onProgressChanged(view: IWebView, newProgress: Int) {
                super.onProgressChanged(view, newProgress)
                injectNativeFlags()
            }

            // Keeps the title equal to the view id; any title the page sets is overwritten right
            // away.
            override fun onReceivedTitle(view: IWebView, title: String?) {
                if (title != "${pageWebView.getViewId()}") {
                    view.evaluateJavascript("document.title = '${pageWebView.getViewId()}'", null)
                }
            }
        })
        pageWebView.setOnScrollListener(object : FinWebView.OnScrollListener {
            override fun onScrollChanged(
                scrollX: Int,
                scrollY: Int,
                oldScrollX: Int,
                oldScrollY: Int
            ) {
                // Pull-refresh is turned off once the page scrolls away from the top, and back on
                // at the top where the page config enables it.
                if (scrollY == 0) enablePullDownRefresh() else disablePullDownRefresh()
                // Restarts the scroll-done timer only when one is already running, so scrolling
                // without a pending scroll request sends nothing.
                if (handler != null && scrollRunnable != null) {
                    scheduleScrollDone(null)
                }
            }
        })

        pageWebView.setSwipeListener(page)

        pageWebView.setOnPassivityTouchListener(object : PageWebView.OnPassivityTouchListener {

            // True from a DOWN that passed through dispatch until the first following MOVE, UP or
            // CANCEL. A DOWN seen by onTouchEvent clears it, so those later events then leave the
            // keyboard alone.
            private var isTouching = false
            override fun onTouchEvent(ev: MotionEvent?) {
                if (ev != null && ev.action == MotionEvent.ACTION_DOWN) {
                    isTouching = false
                }
            }

            override fun onDispatchTouchEvent(ev: MotionEvent?) {
                ev?.let {
                    when (it.action) {
                        MotionEvent.ACTION_DOWN -> isTouching = true
                        MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                            if (isTouching) {
                                // Hides the soft keyboard only when a native EditText holds focus,
                                // then clears the flag so this happens once per gesture.
                                val currentFocusView = activity.currentFocus
                                if (currentFocusView != null && currentFocusView is EditText) {
                                    hideSoftInput(currentFocusView.context)
                                }
                                isTouching = false
                            }
                        }
                    }
                }
            }

            override fun onInterceptTouchEvent(ev: MotionEvent?) {
            }
        })

        // Force dark needs API 29. It is on only when the system theme is dark and the app config
        // enables dark mode, and it is set off explicitly in every other case.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val isDarkModeEnable = getSystemThemeMode(activity) == "dark"
            val darkMode = appConfig.getDarkMode()
            if (isDarkModeEnable && darkMode) {
                pageWebView.isForceDarkAllowed = true
                pageWebView.settings.forceDark = WebSettings.FORCE_DARK_ON
            } else {
                pageWebView.isForceDarkAllowed = false
                pageWebView.settings.forceDark = WebSettings.FORCE_DARK_OFF
            }
        }
        frameLayout.addView(pageWebView, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)

        // If the web view is already ready, package loading starts now; otherwise
        // custom_event_viewReady triggers it later.
        checkViewReady()

        val appletLayout = FrameLayout(activity)
        frameLayout.addView(appletLayout, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)

        // The virtual keyboard starts hidden and forwards its height changes to the container's
        // keyboard height provider, the same source insertKeyboardAccessory reads.
        idKeyboard = VirtualKeyboard(activity)
        idKeyboard.visibility = View.GONE
        idKeyboard.setKeyboardHeightObserver(object : KeyboardHeightObserver {
            override fun onKeyboardHeightChanged(offset: Int, value: Int, needDelay: Boolean) {
                keyboardHeightProvider.onKeyboardHeightChanged(offset, value, needDelay)
            }
        })
        frameLayout.addView(idKeyboard, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)

        textEditorManager = TextEditorManagerImpl(activity, this, appletLayout)

        // 原生组件（native view）的容器
        val htmlWebOutter = FrameLayout(activity)
        // Added inside the page web view with wrap-content height, and also listed as touchable
        // for the covers manager below.
        pageWebView.addToInnerView(htmlWebOutter, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT)
        nativeView = NativeViewManager(activity, this, htmlWebOutter)

        cameraLayout = CameraLayout(activity)
        cameraLayout.id = R.id.fin_applet_camera_layout
        cameraLayout.init(this, appConfig)
        pageWebView.addToInnerView(cameraLayout, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT)

        livePlayerContainer = LivePlayerContainer(context)
        livePlayerContainer.init(this, appConfig)
        pageWebView.addToInnerView(livePlayerContainer, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT)

        livePusherContainer = LivePusherContainer(context)
        livePusherContainer.init(this, appConfig)
        pageWebView.addToInnerView(livePusherContainer, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT)

        canvasLayout = CanvasLayout(activity)
        canvasLayout.initWith(this)
        pageWebView.addToInnerView(canvasLayout, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT)

        webRTCLayout = WebRTCLayout(activity, this)
        // The WebRTC layer starts hidden; onPageShow and onPageHide toggle it.
        webRTCLayout.visibility = View.GONE
        pageWebView.addToInnerView(webRTCLayout, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT)

        mapLayout = MapLayout(activity, this)
        mapLayout.visibility = View.GONE
        pageWebView.addToInnerView(mapLayout, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT)

        val areaBarParent = FrameLayout(activity)
        areaBarParent.visibility = View.GONE
        frameLayout.addView(areaBarParent, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
        // The text area confirm bar and the keyboard accessory each get a hidden full-size parent
        // above the editor area; handleKeyboardHeight decides which of them shows.
        textAreaConfirmBarManager = TextAreaConfirmBarManagerImpl(this, areaBarParent)

        val keyboardParentLayout = KeyboardAccessoryLayout(activity)
        keyboardParentLayout.visibility = View.GONE
        frameLayout.addView(keyboardParentLayout, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
        keyboardAccessoryManager =
            KeyboardAccessoryManagerImpl(
                this,
                keyboardParentLayout
            )

        scrollCoversLayout = CoversLayout(activity)
        scrollCoversLayout.visibility = View.GONE
        // -1 is MATCH_PARENT and the height passed is Int.MAX_VALUE for the scrolling covers
        // inside the web view; fixed covers sit in this layout outside the web view and do not
        // move with its content.
        pageWebView.addToInnerView(scrollCoversLayout, -1, Int.MAX_VALUE)

        fixedCoversLayout = CoversLayout(activity)
        fixedCoversLayout.visibility = View.GONE
        addView(fixedCoversLayout, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)

        // Views the covers manager treats as touchable; the video container joins the list later
        // in initVideoPlayer.
        val touchableViews: MutableList<View> = java.util.ArrayList()
        touchableViews.add(cameraLayout)
        touchableViews.add(htmlWebOutter)
        touchableViews.add(livePlayerContainer)
        touchableViews.add(livePusherContainer)
        touchableViews.add(keyboardParentLayout)
        touchableViews.add(mapLayout)
        coversManager = CoversManager(
            this,
            scrollCoversLayout,
            fixedCoversLayout,
            touchableViews
        )
        // The HTML web layout shares webApisManager and the page web view and starts hidden; its
        // visibility is what isHtmlWebVisible checks.
        htmlWebLayout = HtmlWebLayout(context, appConfig, null, webApisManager, pageWebView, htmlWebLayoutCallback)
        htmlWebLayout.visibility = View.GONE
        frameLayout.addView(htmlWebLayout, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)

        errorView = ErrorView(activity)
        errorView.visibility = View.GONE
        // Retry only reloads packages when an error is stored and the loader reports loaded.
        errorView.setCallback(object : ErrorView.Callback {
            override fun onRetry() {
                retryLoadPackages()
            }
        })
        frameLayout.addView(errorView, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)

        toastView = ToastView(context)
        addView(toastView, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)

        finRefreshLayout.setHeader(NavigationHeaderView(context))
        finRefreshLayout.setContent(frameLayout)

        // Asks the package loader to preload this page's path as the last setup step.
        appDataSource.packageLoader().preload(path)
    }

    /**
     * Regaining focus replays a resize that onSizeChanged skipped for lack of focus.
     */
    override fun onWindowFocusChanged(hasWindowFocus: Boolean) {
        super.onWindowFocusChanged(hasWindowFocus)
        if (hasWindowFocus) {
            applyResizeIfNeeded()
        }
    }

    /**
     * Becoming visible is one trigger for injecting the page HTML; injectPageHtml's own guards
     * make repeated calls return early.
     */
    override fun setVisibility(visibility: Int) {
        super.setVisibility(visibility)
        if (visibility == View.VISIBLE) {
            injectPageHtml()
        }
    }

    /**
     * Every service-bound page event carries this page web view's id.
     */
    private fun sendPageEvent(event: String?, params: String?) {
        pageEventHandler.sendToService(event, params, pageWebView.getViewId())
    }

    /**
     * Handles one-way events from the page web view. A few custom events are handled here;
     * DOMContentLoaded also reports the route and page readiness, but only for a visible page that
     * is not preloading. Every other event goes to the service unchanged, and every event, handled
     * or not, is passed to callback.onPublish afterwards.
     */
    override fun publishNativeEvent(webView: PageWebView, event: String?, params: String?, viewIds: String?) {
        FLog.d(
            "PageCore",
            "view@${webView.getViewId()} publish(), event=$event, params=$params, viewIds=$viewIds"
        )
        when (event) {
            "custom_event_H5_LOG_MSG" -> {
                FLog.d("PageCore", params)
            }
            "custom_event_getImageBase64" -> {
                pageEventHandler.handleCustomEvent(event, params)
            }
            "custom_event_viewReady" -> {
                checkViewReady()
            }
            "custom_event_PAGE_EVENT" -> {
                sendPageEvent(event, params)
            }
            "custom_event_PAGE_SHARE" -> {
                // A share request reaches the service under the name onShareAppMessage.
                sendPageEvent("onShareAppMessage", params)
            }
            "custom_event_DOMContentLoaded" -> {
                FLog.d("PageCore", "custom_event_DOMContentLoaded")
                if (isViewVisible() && !isPreload()) {
                    onDomContentLoaded()
                    appDataSource.onPageReady()
                }
                sendPageEvent("DOMContentLoaded", params)
                // Once loaded, scroll bars are turned off on the page web view and on for the HTML
                // web view.
                webView.setScrollBarEnabled(false, true)
                htmlWebLayout.getWebView().setScrollBarEnabled(true, true)
                val appInfo = appDataSource.getFinAppInfo()
                // In remote debug mode this page becomes the current debug page only if it is the
                // container's top page.
                if (appInfo.appType == "remoteDebug") {
                    val webviewId = pageWebView.getViewId().toString()
                    val topPage = finAppletContainer.topPage()
                    if ((if (topPage != null) topPage.webViewId().toString() else null) == webviewId) {
                        RemoteDebugManager.setCurrentPage(webviewId)
                    }
                }
            }
            else -> {
                sendPageEvent(event, params)
            }
        }
        callback.onPublish(this, event, params, viewIds)
    }

    /**
     * Handles calls from the page web view that expect a reply through callbackIds. Each branch
     * hands params and callbackIds to the component that owns the element; events not listed are
     * ignored here. Every call, matched or not, then goes to callback.onInvoke.
     */
    override fun invokeNativeEvent(
        webView: PageWebView, event: String?, params: String?, callbackIds: String?
    ) {
        FLog.d(
            "PageCore",
            String.format(
                "view@%s invoke(), event=%s, params=%s, callbackIds=%s",
                webView.getViewId(),
                event, params, callbackIds
            )
        )
        when (event) {
            "buttonOpenTypeEvent" -> {
            }
            "showMultiPickerView" -> {
                // Pickers open after a 500 ms delay; mode picks the multi-selector or region
                // picker, and any other mode, including a missing one, answers with a fail result.
                runDelayed(500L) {
                    val mode = JSONObject(params ?: "{}").optString("mode")
                    when (mode) {
                        "multiSelector" -> {
                            PickerManager.showMultiSelectorPicker(
                                context,
                                params,
                                callbackIds,
                                this@PageCore
                            )
                        }
                        "region" -> {
                            PickerManager.showRegionPicker(
                                context,
                                params,
                                callbackIds,
                                this@PageCore
                            )
                        }
                        else -> {
                            invokeCallbackHandler(
                                callbackIds,
                                apiFailString("showMultiPickerView")
                            )
                        }
                    }
                }
            }
            "showPickerView" -> {
                runDelayed(500L) {
                    PickerManager.showPicker(
                        context,
                        params,
                        callbackIds,
                        this@PageCore
                    )
                }
            }
            "updateMultiPickerView" -> {
                PickerManager.updateMultiPicker(
                    context,
                    params,
                    callbackIds,
                    this@PageCore
                )
            }
            "showDatePickerView" -> {
                // Date pickers use the same 500 ms delay; mode "date" or "time" picks the dialog
                // and anything else answers fail.
                runDelayed(500L) {
                    val mode = JSONObject(params ?: "{}").optString("mode")
                    when (mode) {
                        "date" -> {
                            PickerManager.showDatePicker(
                                context,
                                params,
                                callbackIds,
                                this@PageCore
                            )
                        }
                        "time" -> {
                            PickerManager.showTimePicker(
                                context,
                                params,
                                callbackIds,
                                this@PageCore
                            )
                        }
                        else -> {
                            invokeCallbackHandler(
                                callbackIds,
                                apiFailString("showDatePickerView")
                            )
                        }
                    }
                }
            }
            "insertCanvas" -> {
                canvasLayout.insertCanvas(params, callbackIds)
            }
            "updateCanvas" -> {
                canvasLayout.updateCanvas(params, callbackIds)
            }
            "removeCanvas" -> {
                canvasLayout.removeCanvas(params, callbackIds)
            }
            "insertCamera" -> {
                cameraLayout.insertCamera(params, callbackIds)
            }
            "updateCamera" -> {
                cameraLayout.updateCamera(params, callbackIds)
            }
            "insertScrollView" -> {
                coversManager.insertScrollView(params, callbackIds)
            }
            "showLivePlayer" -> {
                livePlayerContainer.showLivePlayer(params, callbackIds)
            }
            "showLivePusher" -> {
                livePusherContainer.showLivePusher(params, callbackIds)
            }
            "updateLivePlayer" -> {
                livePlayerContainer.updateLivePlayer(params, callbackIds)
            }
            "updateLivePusher" -> {
                livePusherContainer.updateLivePusher(params, callbackIds)
            }
            "removeLivePlayer" -> {
                livePlayerContainer.removeLivePlayer(params, callbackIds)
            }
            "removeLivePusher" -> {
                livePusherContainer.removeLivePusher(params, callbackIds)
            }
            "insertVideoPlayer" -> {
                withVideoPlayer {
                    insertVideoPlayer(
                        params,
                        callbackIds
                    )
                }
            }
            "updateVideoPlayer" -> {
                withVideoPlayer {
                    updateVideoPlayer(
                        params,
                        callbackIds
                    )
                }
            }
            "operateVideoPlayer" -> {
                withVideoPlayer {
                    operateVideoPlayer(
                        params,
                        callbackIds
                    )
                }
            }
            "removeVideoPlayer" -> {
                withVideoPlayer {
                    removeVideoPlayer(
                        params,
                        callbackIds
                    )
                }
            }
            "updateScrollView" -> {
                coversManager.updateScrollView(params, callbackIds)
            }
            "removeScrollView" -> {
                coversManager.removeScrollView(params, callbackIds)
            }
            "insertTextView" -> {
                coversManager.insertTextView(params, callbackIds)
            }
            "updateTextView" -> {
                coversManager.updateTextView(params, callbackIds)
            }
            "removeTextView" -> {
                coversManager.removeTextView(params, callbackIds)
            }
            "insertImageView" -> {
                coversManager.insertImageView(params, callbackIds)
            }
            "updateImageView" -> {
                coversManager.updateImageView(params, callbackIds)
            }
            "removeImageView" -> {
                coversManager.removeImageView(params, callbackIds)
            }
            "animateCoverView" -> {
                coversManager.animateCoverView(params, callbackIds)
            }
            "insertWebRTCAudio", "insertWebRTCVideo", "updateWebRTCAudio", "updateWebRTCVideo", "removeWebRTCAudio", "removeWebRTCVideo" -> {
                webRTCLayout.handleEvent(event, params, callbackIds)
            }
            "hideNativeView" -> {
                nativeView.hideNativeView(params, callbackIds)
            }
            "invokeNativeViewTask" -> {
                nativeView.invokeNativeViewTask(params, callbackIds)
            }
            "showNativeView" -> {
                nativeView.showNativeView(params, callbackIds)
            }
            "updateNativeView" -> {
                nativeView.updateNativeView(params, callbackIds)
            }
            "elementClick" -> {
                // Click data comes from the event params; missing fields become empty strings or 0
                // through the opt getters before reporting.
                val eventObj = Event(event, params, callbackIds)
                val paramsObj = eventObj.param
                val timestamp = paramsObj.optLong("timestamp")
                val latestScene = paramsObj.optString("latestScene")
                val elementId = paramsObj.optString("elementId")
                val elementName = paramsObj.optString("elementName")
                val elementContent = paramsObj.optString("elementContent")
                val elementType = paramsObj.optString("elementType")
                reportElementClick(
                    timestamp,
                    latestScene,
                    elementId,
                    elementName,
                    elementContent,
                    elementType
                )
            }
            "insertNativeMap", "updateNativeMap", "updateNativeMapMarkers", "removeNativeMap" -> {
                mapLayout.handleEvent(event, params, callbackIds)
            }
            "insertKeyboardAccessory" -> {
                // The accessory is placed using the keyboard height the container currently knows.
                keyboardAccessoryManager.insertKeyboardAccessory(
                    keyboardHeightProvider.keyboardHeight(),
                    params,
                    callbackIds
                )
            }
            "updateKeyboardAccessory" -> {
                keyboardAccessoryManager.updateKeyboardAccessory(params, callbackIds)
            }
            "removeKeyboardAccessory" -> {
                keyboardAccessoryManager.removeKeyboardAccessory(params, callbackIds)
            }
            "showKeyboard" -> {
                textEditorManager.showKeyboard(params, callbackIds)
            }
            "updateInput" -> {
                textEditorManager.updateInput(params, callbackIds)
            }
            "hideKeyboard" -> {
                textEditorManager.hideKeyboard()
            }
            //add for textarea api
            "textarea_showKeyboard" -> {
                textEditorManager.showTextAreaKeyboard(params, callbackIds)
            }
            "textarea_updateInput" -> {
                textEditorManager.updateTextArea(params, callbackIds)
            }
            "getInitialRenderingCache" -> {
                getInitialRenderingCache(params, callbackIds)
            }
            "saveInitialRenderingCache" -> {
                saveInitialRenderingCache(params, callbackIds)
            }
            "updateHTMLWebView" -> {
                // Update loads the new URL into the HTML web layout but, unlike insert, neither
                // turns pull-refresh off nor notifies the service. A load failure answers with an
                // errMsg.
                val eventObj = Event(event, params, callbackIds)
                val paramsObj = eventObj.param
                val src = paramsObj.optString("src")
                val headerString = paramsObj.optString("header", "")
                val headerMap: HashMap<String, String>?
                if (headerString.hasContent()) {
                    // The header field is a JSON object string: {"k":"v"} becomes a map with k
                    // mapped to v, and an empty field means no headers.
                    headerMap = HashMap()
                    val headerJSONObject = JSONObject(headerString)
                    val keys = headerJSONObject.keys()
                    while (keys.hasNext()) {
                        val key = keys.next()
                        val value = headerJSONObject.optString(key)
                        headerMap[key] = value
                    }
                } else {
                    headerMap = null
                }
                clearWindowsFlag(activity)
                try {
                    htmlWebLayout.loadUrl(src, headerMap)
                } catch (t: Throwable) {
                    t.printStackTrace()
                    val error = JSONObject()
                    error.put("errMsg", StringBuffer("insertHTMLWebView: faile ").append(t.message).toString())
                    invokeCallbackHandler(callbackIds, error.toString())
                }
            }
            "removeHTMLWebView" -> {
                // Loading about:blank before hiding leaves the layout with empty content.
                htmlWebLayout.loadUrl("about:blank")
                htmlWebLayout.visibility = View.GONE
            }
            "insertHTMLWebView" -> {
                // Insert also turns pull-refresh off while the web page shows and forwards
                // insertHTMLWebView to the service; both happen only if loadUrl did not throw.
                val eventObj = Event(event, params, callbackIds)
                val paramsObj = eventObj.param
                val src = paramsObj.optString("src")
                val headerString = paramsObj.optString("header", "")
                val headerMap: HashMap<String, String>?
                if (headerString.hasContent()) {
                    headerMap = HashMap()
                    val headerJSONObject = JSONObject(headerString)
                    val keys = headerJSONObject.keys()
                    while (keys.hasNext()) {
                        val key = keys.next()
                        val value = headerJSONObject.optString(key)
                        headerMap[key] = value
                    }
                } else {
                    headerMap = null
                }
                clearWindowsFlag(activity)
                try {
                    htmlWebLayout.loadUrl(src, headerMap)
                    disablePullDownRefresh()
                    sendPageEvent("insertHTMLWebView", params)
                } catch (t: Throwable) {
                    t.printStackTrace()
                    val error = JSONObject()
                    error.put("errMsg", StringBuffer("insertHTMLWebView: faile ").append(t.message).toString())
                    invokeCallbackHandler(callbackIds, error.toString())
                }
            }
            "setPageOrientation" -> {
                setPageOrientation(params, callbackIds)
            }
            "pageContainerState" -> {
                val eventObj = Event(event, params, callbackIds)
                val paramsObj = eventObj.param
                // A missing show field counts as false, so hidePageContainer will then send no
                // close.
                val data = paramsObj.optBoolean("show")
                this.pageContainerShown = data
            }
            "addPerformance" -> {
                val eventObj = Event(event, params, callbackIds)
                val paramsObj = eventObj.param
                // A new PerformanceModule handles each addPerformance call.
                PerformanceModule(
                    activity,
                    appDataSource
                ).invoke(event, paramsObj, null)
            }
            "getRegionData" -> {
                // Reads the bundled region asset as UTF-8 text and returns it whole under data in
                // an ok result.
                val text = context.assets.open("picker/fin_applet_region.txt").use { it.readBytes() }.toString(Charsets.UTF_8)
                val result = apiOk("getRegionData")
                result.put("data", text)
                invokeCallbackHandler(callbackIds, result.toString())
            }
        }

        callback.onInvoke(this, event, params, callbackIds)
    }

    /**
     * Reports a click with the app id, version, sequence (0 when null), gray flag, framework
     * version, group id and the store's API server, plus the launch scene as root scene and the
     * page's latest scene.
     */
    private fun reportElementClick(
        timestamp: Long, latestScene: String, elementId: String, elementName: String, elementContent: String, elementType: String
    ) {
        val appletInfo = activity.mFinAppInfo
        val startParams = appletInfo.startParams
        val rootScene = startParams?.scene.nullToEmpty()
        val elementEventInfo = ExtDataEventInfo.createExtElementClickInfo(
            activity, latestScene, rootScene, elementId, elementName, elementContent, elementType
        )
        getEventRecorder().recordElementClickEvent(
            appletInfo.appId.nullToEmpty(),
            appletInfo.appVersion.nullToEmpty(),
            appletInfo.sequence.orZero(),
            appletInfo.isGrayVersion,
            appletInfo.frameworkVersion.nullToEmpty(),
            appletInfo.groupId.nullToEmpty(),
            finAppletContainer.finStoreConfig().getApiServer(),
            timestamp,
            elementEventInfo
        )
    }

    /**
     * Sends closePageContainer to the page with a null payload and clears the flag; does nothing
     * when no container is shown.
     */
    private fun hidePageContainer() {
        if (!pageContainerShown) return
        evaluateSubscribe("closePageContainer", null)
        pageContainerShown = false
    }

    /**
     * Sends onAppRoute at once when ready. Otherwise it is queued for runPendingRouteEvent, except
     * that an appLaunch or reLaunch route already sent is not queued again. The view id is read
     * now so the queued event keeps it.
     */
    private fun dispatchAppRoute(data: String, notFound: Boolean) {
        val viewId = pageWebView.getViewId()
        runWhenReady(notFound, {
            when (openType) {
                "appLaunch" -> sendAppLaunchEvent("onAppRoute", data)
                "reLaunch" -> sendReLaunchEvent("onAppRoute", data)
                else -> sendPageEvent("onAppRoute", data)
            }
        }, {
            if (openType == "appLaunch") {
                if (!appLaunched) {
                    pendingOnAppRouteEvent = WebViewEvent("onAppRoute", data, viewId)
                }
            } else if (openType == "reLaunch") {
                if (!reLaunched) {
                    pendingOnAppRouteEvent = WebViewEvent("onAppRoute", data, viewId)
                }
            } else {
                pendingOnAppRouteEvent = WebViewEvent("onAppRoute", data, viewId)
            }
        })
    }

    /**
     * Sends at most once per page; the flag is set before sending.
     */
    private fun sendAppLaunchEvent(event: String?, params: String?) {
        if (!appLaunched) {
            appLaunched = true
            sendPageEvent(event, params)
        }
    }

    private fun sendReLaunchEvent(event: String?, params: String?) {
        if (!reLaunched) {
            reLaunched = true
            sendPageEvent(event, params)
        }
    }

    /**
     * Decides whether a route can go to the service, checking in order: service not ready means
     * wait; loader not reporting loaded means send; package JS loaded means send; otherwise send
     * only for the not-found page and wait for all others.
     */
    private fun runWhenReady(
        notFound: Boolean, success: () -> Unit, onNotReady: (() -> Unit)?
    ) {
        if (!appService.isServiceReady()) {
            onNotReady?.invoke()
            return
        }
        if (!isAppLoaded()) {
            success()
            return
        }
        if (webViewLoaded) {
            success()
        } else {
            if (notFound) {
                success()
            } else {
                onNotReady?.invoke()
            }
        }
    }

    /**
     * Records the route as an already finished navigation trace: start time and navigation start
     * are both now, and traceEventEnd is called at once.
     */
    private fun traceNavigation(action: String, path: String, pageId: Int) {
        val performanceManager = activity.getAppContext().getPerformanceManager()

        val performance = Performance("navigation", "route").apply {
            tag = path
            startTime = System.currentTimeMillis()
            navigationType = action
            navigationStart = System.currentTimeMillis()
            this.path = path
            this.pageId = pageId
        }
        performanceManager.traceEventEnd(performance)
    }

    /**
     * Reads the saved rendering cache for the path in params and pushes its data, or null when
     * nothing is stored, to the page through onInitialRenderingCacheReady before answering ok. A
     * missing path or bad JSON answers fail. The local path here shadows this page's path field.
     */
    private fun getInitialRenderingCache(params: String?, callbackIds: String?) {
        FLog.d("PageCore", "getInitialRenderingCache params : $params")
        var path = ""
        try {
            val json = JSONObject(params.nullToEmpty())
            path = json.getString("path")
            var renderingCache: RenderingCache? = null

            val configDao = getStoreManager().renderingCacheStore()
            val appId = appConfig.appId
            // Key example: app id abc and path pages/a give the MD5 of "abcrender-cache:pages/a";
            // saveInitialRenderingCache builds the same key, so the two must stay in step.
            renderingCache =
                    configDao.get(MD5Utils.getMD5String("${appId}render-cache:$path")) as RenderingCache?
            evaluateSubscribe("onInitialRenderingCacheReady", renderingCache?.data)
            invokeCallbackHandler(
                callbackIds,
                JSONObject().put("errMsg", "getInitialRenderingCache:ok").toString()
            )
        } catch (e: JSONException) {
            e.printStackTrace()
            // The fallback literal covers a failure while building the fail JSON itself.
            try {
                invokeCallbackHandler(
                    callbackIds,
                    JSONObject().put("errMsg", "getInitialRenderingCache:fail").toString()
                )
            } catch (ignored: JSONException) {
                ignored.printStackTrace()
                invokeCallbackHandler(callbackIds, "{\"errMsg\":\"getInitialRenderingCache:fail\"}")
            }
        }
    }

    /**
     * Stores the data from params under the same MD5 key that getInitialRenderingCache reads; path
     * and data are both required, otherwise getString throws and the caller gets fail.
     */
    private fun saveInitialRenderingCache(params: String?, callbackIds: String?) {
        FLog.d("PageCore", "saveInitialRenderingCache params : $params")
        try {
            val json = JSONObject(params.nullToEmpty())
            val path = json.getString("path")
            val data = json.getString("data")

            val configDao = getStoreManager().renderingCacheStore()
            val appId = appConfig.appId
            configDao.save(RenderingCache(MD5Utils.getMD5String("${appId}render-cache:$path"), data))

            invokeCallbackHandler(
                callbackIds,
                JSONObject().put("errMsg", "saveInitialRenderingCache:ok").toString()
            )
        } catch (e: JSONException) {
            e.printStackTrace()
            try {
                invokeCallbackHandler(
                    callbackIds,
                    JSONObject().put("errMsg", "saveInitialRenderingCache:fail").toString()
                )
            } catch (ignored: JSONException) {
                ignored.printStackTrace()
                invokeCallbackHandler(callbackIds, "{\"errMsg\":\"saveInitialRenderingCache:fail\"}")
            }
        }
    }

    /**
     * Any non-empty orientation is stored on the page first, even an unknown one. portrait,
     * landscape and auto map to the matching activity orientation and answer ok; anything else,
     * including a missing value, forces portrait and answers fail. Example: "sideways" is stored,
     * the screen goes portrait and the callback fails.
     */
    private fun setPageOrientation(params: String?, callbackIds: String?) {
        val pageOrientation = params.optJsonString("orientation", "")
        if (!pageOrientation.isNullOrEmpty()) {
            page.customOrientation = pageOrientation
        }
        when (pageOrientation) {
            "portrait" -> {
                activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                invokeCallbackHandler(callbackIds, apiOkString("setPageOrientation"))
                return
            }
            "landscape" -> {
                activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE
                invokeCallbackHandler(callbackIds, apiOkString("setPageOrientation"))
                return
            }
            "auto" -> {
                activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_USER
                invokeCallbackHandler(callbackIds, apiOkString("setPageOrientation"))
                return
            }
            else -> {
            }
        }
        activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        invokeCallbackHandler(callbackIds, apiFailString("setPageOrientation"))
        return
    }

    /**
     * 启动页面
     *
     * @param openType
     */
    fun loadContent(openType: String) {
        // openType is stored even when nothing is loaded, so later route dispatch sees it.
        this.openType = openType
        // When the package loader reports loaded, getPackages and injectPageHtml supply the
        // content instead and this returns.
        if (isAppLoaded()) {
            return
        }

        val path = appConfig.getPath(this.path, true)

        val basePath = appConfig.getMiniAppSourcePath(context)
        // The page loads with the source directory as base URL, so relative references resolve
        // against it.
        val baseURL = getFileUrl(basePath) + File.separator

        val pageFile = File(basePath, path)
        if (pageFile.exists()) {
            val message = readFileText(pageFile)
            FLog.d("PageCore", "loadContent $pageWebView, BaseURL: $baseURL, ${message.length}")
            // Set before the load so the doUpdateVisitedHistory of this load sees it.
            if (openType == "reLaunch" || openType == "redirectTo") {
                clearHistoryPending = true
            }
            pageWebView.loadDataWithBaseURL(baseURL, message, "text/html", "UTF-8", null)
            if (openType == "reLaunch" || openType == "redirectTo") {
                // The HTML web layout is told to clear its history for the same two open types.
                htmlWebLayout.setNeedClearWebViewHistory(true)
            }
        } else {
            val string = activity.getString(R.string.fin_applet_page_not_found_notice)
            // A missing page file is stored as error 13001 with the not-found notice text.
            showError(13001, string)
        }
    }

    /**
     * Injects the page HTML into the document head once, and only after the loader reports loaded
     * and the web view is ready. A missing file leaves the flag unset, so a later call tries
     * again.
     */
    fun injectPageHtml() {
        if (!isAppLoaded()) {
            FLog.d("PageCore", "injectPageHtml $path false")
            return
        }
        if (pageHtmlInjected) {
            FLog.d("PageCore", "injectPageHtml $path isPageHtmlInjected=$pageHtmlInjected")
            return
        }
        if (!pageWebView.isViewReady()) {
            FLog.d("PageCore", "injectPageHtml $path isViewReady=${pageWebView.isViewReady()}")
            return
        }
        val sourceDir = getSourceDir()
        val htmlPath = path.toPageFilePath()
        val htmlFile = File(sourceDir, htmlPath)
        if (!htmlFile.exists()) {
            return
        }
        // Wrapping the file text in a JSONObject escapes it as a JSON string, so quotes and
        // newlines survive inside the script that passes {content: ...} to window.injectHtml.
        val script = "javascript:window.injectHtml(document.head, " +
                JSONObject().put("content", htmlFile.readText()) + ")"
        FLog.d("PageCore", "injectPageHtml $htmlPath $script")
        pageWebView.loadJavaScript(script)
        pageHtmlInjected = true
    }

    /**
     * Reloads with the last open type; does nothing if none was set.
     */
    fun reloadCurrentPage() {
        openType?.let { loadContent(it) }
    }

    /**
     * Reports the route only if the web view confirms that DOMContentLoaded has happened.
     */
    fun onDomContentLoaded() {
        val isDomContentLoaded = pageWebView.isDomContentLoaded()
        FLog.d("PageCore", "onDomContentLoaded path: $path, isDomContentLoaded : $isDomContentLoaded")
        if (!isDomContentLoaded) {
            return
        }
        reportDomContentLoaded()
    }

    /**
     * Targets the HTML web layout's web view; params are inserted as raw JavaScript, so they must
     * form a valid expression such as a JSON object.
     */
    fun publishEvent(event: String, params: String) {
        htmlWebLayout.getWebView().run {
            loadJavaScript(String.format("javascript:FinChatJSBridge.subscribeHandler('%s',%s)", event, params))
        }
    }

    /**
     * Same bridge call on the page web view. String.format writes null as null, so
     * evaluateSubscribe("closePageContainer", null) runs
     * subscribeHandler('closePageContainer',null).
     */
    fun evaluateSubscribe(event: String?, params: String?) {
        pageWebView.loadJavaScript(
            String.format(
                "javascript:FinChatJSBridge.subscribeHandler('%s',%s)",
                event,
                params
            )
        )
    }

    /**
     * callbackIds and params are both inserted unquoted; a null params becomes the JavaScript
     * null.
     */
    fun invokeCallbackHandler(callbackIds: String?, params: String?) {
        pageWebView.loadJavaScript(
            String.format(
                "javascript:FinChatJSBridge.invokeCallbackHandler(%s,%s)",
                callbackIds, params
            )
        )
    }

    /**
     * Both arguments must be non-null, since !! throws otherwise; the live player and pusher
     * variants below have the same rule.
     */
    fun insertNativeViewCallback(viewId: String?, callback: ICallback?) {
        nativeView.addCallback(viewId!!, callback!!)
    }

    fun addLivePlayerCallback(viewId: String?, callback: ICallback?) {
        livePlayerContainer.addCallback(viewId!!, callback!!)
    }

    fun addLivePusherCallback(viewId: String?, callback: ICallback?) {
        livePusherContainer.addCallback(viewId!!, callback!!)
    }

    /**
     * Hides the text area bar and this input's accessory and puts the page web view back at zero
     * vertical offset.
     */
    fun resetKeyboardLayout(inputId: Long) {
        textAreaConfirmBarManager.hide()
        keyboardAccessoryManager.hideAccessory(inputId)
        pageWebView.translationY = 0f
    }

    /**
     * An accessory for this input takes precedence: when it shows, the text area bar hides.
     * Otherwise the bar shows at the offset only when shouldSendHeights is set.
     */
    fun handleKeyboardHeight(inputId: Long, offset: Int, shouldSendHeights: Boolean) {
        if (keyboardAccessoryManager.showAccessory(inputId, offset)) {
            textAreaConfirmBarManager.hide()
        } else if (shouldSendHeights) {
            textAreaConfirmBarManager.show(offset)
        } else {
            textAreaConfirmBarManager.hide()
        }
    }

    fun findKeyboardAccessory(inputId: Long): KeyboardAccessory {
        return keyboardAccessoryManager.findAccessory(inputId)
    }

    /**
     * Turns pull-refresh off unconditionally; enablePullDownRefresh decides when it may come back.
     */
    fun disablePullDownRefresh() {
        finRefreshLayout.setEnabled(false)
    }

    /**
     * Pull-refresh stays off while the HTML web layout is visible and comes back only where the
     * page config enables it.
     */
    fun enablePullDownRefresh() {
        if (isHtmlWebVisible()) {
            return
        }
        if (appConfig.isEnablePullDownRefresh(path)) {
            finRefreshLayout.setEnabled(true)
        }
    }

    /**
     * Debounces onScrollDone by 1000 ms: each call and each scroll event cancels the pending
     * runnable and posts a new one, and the first non-null scroll id is kept until firing.
     * Example: a call with id s1 followed by scrolls at 0, 300 and 600 ms sends onScrollDone with
     * scrollId s1 at about 1600 ms; then all timer state resets, so later scrolls send nothing.
     */
    fun scheduleScrollDone(scrollId: String?) {
        if (handler == null) {
            handler = Handler(Looper.getMainLooper())
        }
        if (scrollRunnable != null) {
            handler?.removeCallbacks(scrollRunnable)
        }
        if (this.scrollId == null && scrollId != null) {
            this.scrollId = scrollId
        }
        val runnable = object : Runnable {
            override fun run() {
                val result = apiOk("scrollTop")
                result.put("scrollId", this@PageCore.scrollId)
                pageEventHandler.sendToService(
                    "onScrollDone",
                    result.toString(),
                    pageWebView.getViewId()
                )
                handler = null
                scrollRunnable = null
                this@PageCore.scrollId = null
            }
        }
        handler?.postDelayed(runnable, 1000L)
        scrollRunnable = runnable
    }

    val currentInputId: Long
        get() = textEditorManager.currentInputId()

    /**
     * pageId is the page view's id and is what traceNavigation records; pageCoreId is this core's
     * page web view id, the one carried on service events.
     */
    val pageId: Int
        get() = page.getWebViewId()

    val pageCoreId: Int
        get() = pageWebView.getViewId()

    /**
     * 获取当前webview的userAgent
     */
    val curentPageUserAgent: String
        get() = pageWebView.getSettings().userAgentString

    /**
     * Both HTML web view getters return null while the HTML web layout is hidden.
     */
    val htmlWebViewUserAgent: String?
        get() = if (isHtmlWebVisible()) htmlWebLayout.getUserAgent() else null

    val htmlWebViewUrl: String?
        get() = if (isHtmlWebVisible()) htmlWebLayout.getUrl() else null

    val textAreaConfirmBar: TextAreaConfirmBar
        get() = textAreaConfirmBarManager.confirmBar()

    fun blurTextEditor(keyboardId: String) {
        textEditorManager.blur(keyboardId)
    }

    fun hideToast(status: String, info: String?) {
        toastView.hide(status, info)
    }

    /**
     * These container lookups resolve through activity on every access and are not cached.
     */
    private val finAppletStateManager get() = finAppletContainer.managers().stateManager()

    val keyboardHeightProvider: KeyboardHeightProvider
        get() = finAppletContainer.keyboardHeightProvider()

    fun showToast(mask: Boolean, info: String?) {
        toastView.show(mask, info)
    }

    private val finAppletContainer get() = activity.finAppletContainer

    private val appDataSource get() = finAppletContainer.appDataSource()

    /**
     * Adds a listener only once; adding the same listener again is ignored.
     */
    fun setOnPageDisplayListener(listener: OnPageDisplayListener) {
        if (onPageDisplayListeners == null) {
            onPageDisplayListeners = mutableListOf<OnPageDisplayListener>()
        }
        if (onPageDisplayListeners?.contains(listener).isFalse()) {
            onPageDisplayListeners?.add(listener)
        }
    }

    val selectedTextRange: Pair<Int, Int> get() = textEditorManager.selectedTextRange()

    fun clearTextEditor() {
        textEditorManager.clear()
    }

    val isPageContainerShown: Boolean
        get() = pageContainerShown

    fun hideContainer() {
        hidePageContainer()
    }

    fun setHoldKeyboard(holdKeyboard: Boolean?) {
        this.pageWebView.setHoldKeyboard(holdKeyboard)
    }

    fun clearHoldKeyboard() {
        setHoldKeyboard(null)
    }

    /**
     * 清除原始窗口的Flag
     */
    fun clearWindowFlags() {
        // Window flags are only cleared or restored while the HTML web layout is visible.
        if (isHtmlWebVisible()) {
            clearWindowsFlag(activity)
        }
    }

    /**
     * 恢复原始窗口的Flag
     */
    fun restoreWindowFlags() {
        if (isHtmlWebVisible()) {
            restoreWindowsFlag(activity)
        }
    }

    fun setLoadNetUrl(loadNetUrl: Boolean) {
    }

    /**
     * Returns true when a shown container was closed, false when none was shown.
     */
    fun closeContainerIfShown(): Boolean {
        return closePageContainerIfShown()
    }

    fun closePageContainerIfShown(): Boolean {
        return if (pageContainerShown) {
            hidePageContainer()
            true
        } else false
    }

    fun isVideoEmbeddedFullScreen(): Boolean {
        return videoEmbeddedFullScreen
    }

    var videoEmbeddedFullScreen = false


    fun isPreload() = preload

    fun isHtmlWebVisible(): Boolean = htmlWebLayout.visibility == View.VISIBLE

    /**
     * Receives every invoke and publish from the page web view after this class has handled it,
     * together with the PageCore it came from.
     */
    interface PageCallback {
        fun onInvoke(pageCore: PageCore, event: String?, params: String?, callbackIds: String?)

        fun onPublish(pageCore: PageCore, event: String?, params: String?, viewIds: String?)
    }

}
