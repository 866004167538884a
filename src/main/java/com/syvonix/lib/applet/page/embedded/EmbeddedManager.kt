/*
 * Registers this page's embedded widget tags with the X5 web view extension when the manager is
 * built and turns each widget the engine creates into a client: video and live player clients come
 * from lazily built manager objects, the pusher and map clients are constructed directly, and
 * anything unknown or failing becomes an EmptyEmbeddedWidgetClient. Registration succeeding sets
 * registered, which getSupportStatus needs before it reports anything. A keyed surface map lets
 * clients share Surfaces through putSurface and getSurface.
 */
package com.syvonix.lib.applet.page.embedded

import android.content.Context
import android.view.Surface
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.page.PageCore
import com.syvonix.lib.applet.page.components.map.MapSupportUtils
import com.syvonix.lib.applet.page.components.map.embed.MapControllerEmbeddedClient
import com.syvonix.lib.applet.page.components.map.embed.MapEmbeddedClient
import com.syvonix.lib.applet.page.videoembedded.LivePlayerEmbeddedClientsManager
import com.syvonix.lib.applet.page.videoembedded.LivePusherEmbeddedClient
import com.syvonix.lib.applet.page.videoembedded.VideoEmbeddedClientsManager
import com.syvonix.lib.applet.page.view.webview.PageWebView
import com.tencent.smtt.export.external.embeddedwidget.interfaces.IEmbeddedWidget
import com.tencent.smtt.export.external.embeddedwidget.interfaces.IEmbeddedWidgetClient
import com.tencent.smtt.export.external.embeddedwidget.interfaces.IEmbeddedWidgetClientFactory
import com.tencent.smtt.sdk.WebView

internal class EmbeddedManager(private val pageCore: PageCore) {

    companion object {
        /**
         * Lives in the companion, so the preference write in enableX5Embedded happens at most once
         * per process however many managers are created.
         */
        private var x5WidgetEnabled = false
        val embeddedComponents by lazy {
            arrayOf("video", "livePlayer", "livePusher", "map")
        }
        /**
         * For example mapId 12 gives map-controller-12.
         */
        fun mapControllerId(mapId: String): String = "map-controller-$mapId"
        fun onWidgetReadyEvent(Id: String) = "onTongcengWidgetReady_$Id"
    }

    private val activity
        get() = pageCore.activity

    /**
     * Must stay declared above the init block: Kotlin runs initializers in order, so an
     * initializer placed after init would reset the true set by registerEmbeddedWidget back to
     * false.
     */
    private var registered = false

    private fun enableX5Embedded() {
        if (x5WidgetEnabled) {
            return
        }
        x5WidgetEnabled = true
        val settings = activity.getSharedPreferences("tbs_public_settings", Context.MODE_PRIVATE)
        val editor = settings.edit()
        // Writes 1 under this key in the tbs_public_settings preferences before the first
        // registration; apply saves asynchronously.
        editor.putInt("MTT_CORE_EMBEDDED_WIDGET_ENABLE", 1)
        editor.apply()
        FLog.d("EmbeddedManager", "X5 embedded widget enabled")
    }

    /**
     * With the current four components this yields video-player, video-controller,
     * live-video-player, live-video-pusher, map and map-controller; the input and textarea checks
     * add nothing unless those names are added to embeddedComponents.
     */
    private fun buildWidgetTags(): Array<String> {
        val tags = ArrayList<String>()
        if (embeddedComponents.contains("input")) {
            tags.add("x-input")
        }
        if (embeddedComponents.contains("textarea")) {
            tags.add("x-textarea")
        }
        if (embeddedComponents.contains("video")) {
            tags.add("video-player")
            tags.add("video-controller")
        }
        if (embeddedComponents.contains("livePlayer")) {
            tags.add("live-video-player")
        }
        if (embeddedComponents.contains("livePusher")) {
            tags.add("live-video-pusher")
        }
        if (embeddedComponents.contains("map")) {
            tags.add("map")
            tags.add("map-controller")
        }
        return tags.toTypedArray()
    }

    private fun registerEmbeddedWidget() {
        // Returns without setting registered when the page is not on a TBS web view or the
        // extension is null, so getSupportStatus then returns null.
        if (!pageWebView.isTbsWebView) {
            return
        }
        val tbsWebView = pageWebView.webView as WebView
        val extension = tbsWebView.x5WebViewExtension
        if (extension == null) {
            FLog.d("EmbeddedManager", "X5 WebViewExtension is null")
            return
        }
        enableX5Embedded()
        extension.registerEmbeddedWidget(
            buildWidgetTags(),
            object : IEmbeddedWidgetClientFactory {
                override fun createWidgetClient(
                    tag: String?,
                    params: Map<String, String>?,
                    widget: IEmbeddedWidget?
                ): IEmbeddedWidgetClient? {
                    FLog.d("EmbeddedManager", "createWidgetClient $tag, $params, $widget")
                    // A null widget or a null client from a manager yields
                    // EmptyEmbeddedWidgetClient and null params become an empty map, so the
                    // factory never hands X5 a null client. Tags are matched in their upper-case
                    // form.
                    return widget?.let {
                        return when (tag) {
                            "VIDEO-PLAYER" -> {
                                videoManager.createVideoPlayerEmbeddedClient(pageCore, params ?: mapOf(), it) ?: EmptyEmbeddedWidgetClient()
                            }
                            "VIDEO-CONTROLLER" -> {
                                videoManager.createVideoControllerEmbeddedClient(this@EmbeddedManager, pageCore, params ?: mapOf(), it) ?: EmptyEmbeddedWidgetClient()
                            }
                            "LIVE-VIDEO-PLAYER" -> {
                                livePlayerManager.createLivePlayerEmbeddedClient(pageCore, params ?: mapOf(), it) ?: EmptyEmbeddedWidgetClient()
                            }
                            "LIVE-VIDEO-PUSHER" -> {
                                LivePusherEmbeddedClient(pageCore, params ?: mapOf(), it)
                            }
                            "MAP" -> {
                                MapEmbeddedClient(this@EmbeddedManager, pageCore, params ?: mapOf(), it)
                            }
                            "MAP-CONTROLLER" -> {
                                MapControllerEmbeddedClient(this@EmbeddedManager, pageCore, params ?: mapOf(), it)
                            }
                            else -> {
                                FLog.e("EmbeddedManager", "createWidgetClient unknown tag: $tag")
                                EmptyEmbeddedWidgetClient()
                            }
                        }
                    } ?: EmptyEmbeddedWidgetClient()
                }
            }
        )
        registered = true
    }

    private val surfaceMap by lazy { HashMap<String, Surface>() }

    val videoManager by lazy { VideoEmbeddedClientsManager() }

    private val livePlayerManager by lazy { LivePlayerEmbeddedClientsManager() }

    /**
     * Registration happens only here, once per manager.
     */
    init {
        registerEmbeddedWidget()
    }

    fun getSupportStatus(): String? {
        if (!registered) {
            return null
        }
        if (embeddedComponents.isEmpty()) {
            return null
        }
        val builder = StringBuilder("{")
        var first = false
        embeddedComponents.forEach { component ->
            if (component.isNotBlank()) {
                // map reports false only when neither the map nor its controller is supported, so
                // a supported controller alone yields map: true.
                val support =
                    if (component == "map" && !MapSupportUtils.isMapSupported() && !MapSupportUtils.isMapControllerSupported())
                        false else true
                // first is set after the first entry, so later entries get a leading comma. With
                // everything supported the result is {video: true, livePlayer: true, livePusher:
                // true, map: true, mapController: true}.
                if (first) {
                    builder.append(", $component: $support")
                } else {
                    builder.append("$component: $support")
                }
                if (component == "map") {
                    builder.append(", mapController: ${MapSupportUtils.isMapControllerSupported()}")
                }
                first = true
            }
        }
        builder.append("}")
        FLog.d("EmbeddedManager", "getIsSupportFinclipTongcengValue: $builder")
        return builder.toString()
    }

    /**
     * A null surface removes the key, so getSurface then returns null for it.
     */
    fun putSurface(key: String, surface: Surface?) {
        if (surface != null) {
            surfaceMap.put(key, surface)
        } else {
            surfaceMap.remove(key)
        }
    }

    fun getSurface(key: String): Surface? {
        return surfaceMap[key]
    }

    private val pageWebView: PageWebView
        get() = pageCore.pageWebView
}
