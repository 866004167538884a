/*
 * Hosts a native video player for an embedded widget. Construction parses the "data" parameter
 * into PlayerOptions, asks the page to insert a player, registers a fullscreen callback, and polls
 * every 20 ms until the player exists. Once the player is found, it is wired to the controller
 * client from the shared group, either immediately or when that client appears. The widget's
 * surface is attached through applySurface, which both the polling path and the delayed surface
 * path call. Whichever of the two arrives last does the attaching. onDestroy stops polling, clears
 * the surface, drops the group and unregisters the callback.
 */
package com.syvonix.lib.applet.page.videoembedded

import android.graphics.Rect
import android.view.MotionEvent
import android.view.Surface
import com.syvonix.lib.applet.media.video.VideoPlayer2
import com.syvonix.lib.applet.media.video.VideoPlayerHost.VideoPlayerCallback
import com.syvonix.lib.applet.media.video.server.PlayerServiceManager
import com.syvonix.lib.applet.media.video.server.PlayerWindowManager
import com.syvonix.lib.applet.media.video.server.PlayerWindowManager.OnFullscreenStateCallback
import com.syvonix.lib.applet.model.PlayerOptions
import com.syvonix.lib.applet.modules.common.getGSon
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.page.PageCore
import com.tencent.smtt.export.external.embeddedwidget.interfaces.IEmbeddedWidget
import com.tencent.smtt.export.external.embeddedwidget.interfaces.IEmbeddedWidgetClient

class VideoPlayerEmbeddedClient(
    private val pageCore: PageCore,
    private val params: Map<String, String>,
    widget: IEmbeddedWidget,
    private val videoEmbeddedClients: VideoEmbeddedClients
) : IEmbeddedWidgetClient {

    companion object {
        private const val TAG = "VideoPlayerEmbeddedClient"

    }

    /**
     * Set either by polling or by the fullscreen callback. Readers go through getVideoPlayer,
     * which gives null until one of those has run.
     */
    private lateinit var videoPlayer: VideoPlayer2

    /**
     * Set only when onSurfaceCreated receives a non-null surface.
     */
    private lateinit var surface: Surface

    /**
     * Initialized only when initVideoPlayer parsed usable options, so onDestroy checks it before
     * unregistering.
     */
    private lateinit var onFullscreenStateCallback: OnFullscreenStateCallback

    // Set on destroy, so polling for the player stops.
    private var destroyed = false

    /**
     * Registration and polling begin as soon as the manager constructs this client.
     */
    init {
        initVideoPlayer()
    }

    override fun onActive() {
        FLog.d(TAG, "onActive")
    }

    override fun onDeactive() {
        FLog.d(TAG, "onDeactive")
    }

    override fun onDestroy() {
        FLog.d(TAG, "onDestroy")
        destroyed = true
        // Each step below is a no-op when no player was ever found.
        getVideoPlayer()?.getMediaPlayer()?.clearSurface()
        // Only a player that was found has clients to remove.
        getVideoPlayer()?.let {
            // Drops the group stored under the player's own id, so a new client with that id gets
            // a fresh group.
            pageCore.getEmbeddedManager().getVideoManager().removeClients(it.getPlayerId())
        }
        // Paired with the registration in initVideoPlayer, which usable data reaches.
        if (::onFullscreenStateCallback.isInitialized) {
            PlayerWindowManager.unregisterOnFullscreenStateCallback(onFullscreenStateCallback)
        }
        // Passes null to the player's setCallback, detaching whatever controller callback was set.
        setVideoPlayerCallback(null)
    }

    override fun onRectChanged(rect: Rect?) {
        FLog.d(TAG, "onRectChanged $rect")
    }

    override fun onRequestRedraw() {
        FLog.d(TAG, "onRequestRedraw")
    }

    override fun onSurfaceCreated(surface: Surface?) {
        FLog.d(TAG, "onSurfaceCreated $surface")
        // A null surface is ignored and any earlier surface is kept.
        surface ?: return
        this.surface = surface
        // If the player is still missing after the 1000 ms delay, applySurface returns early, and
        // the polling path attaches the surface once the player is found.
        pageCore.postDelayed({
            applySurface()
        }, 1000)
    }

    override fun onSurfaceDestroyed(surface: Surface?) {
        FLog.d(TAG, "onSurfaceDestroyed $surface")
        getVideoPlayer()?.getMediaPlayer()?.clearSurface()
    }

    override fun onTouchEvent(motionEvent: MotionEvent?): Boolean {
        FLog.d(TAG, "onTouchEvent $motionEvent")
        return false
    }

    override fun onVisibilityChanged(visibility: Boolean) {
        FLog.d(TAG, "onVisibilityChanged $visibility")
    }

    private fun applySurface() {
        // Both checks are needed because the surface and the player can arrive in either order.
        if (!::videoPlayer.isInitialized) return
        if (!::surface.isInitialized) return
        videoPlayer.getMediaPlayer().setSurface(surface)
    }

    private fun getActivity() = pageCore.getActivity()

    private fun initVideoPlayer() {
        val data = params["data"]
        // Without data nothing is registered or polled, and videoPlayer stays unset, so every
        // later call finds no player.
        if (data.isNullOrBlank()) {
            return
        }
        // Malformed JSON prints its stack trace and is treated like missing data.
        val playerOptions = runCatching {
            getGSon().fromJson(data, PlayerOptions::class.java)
        }.getOrElse {
            it.printStackTrace()
            null
        }
        playerOptions ?: return
        val videoPlayerId = playerOptions.getVideoPlayerId()
        val appId = pageCore.getAppConfig().getAppId()
        // The insertion is posted to the UI thread and completes later, which is why the player is
        // polled for below.
        getActivity().runOnUiThread {
            playerOptions.setSameLayer(true)
            pageCore.invokeNativeEvent(
                pageCore.getPageWebView(), "insertVideoPlayer",
                getGSon().toJson(playerOptions), null
            )
        }
        onFullscreenStateCallback = object : OnFullscreenStateCallback {
            override fun onFullscreenStateChanged(
                oldState: Int,
                videoPlayer: VideoPlayer2,
                playerId: String,
                isFullscreen: Boolean,
                screenOrientation: Int
            ) {
                FLog.d(TAG, "onFullscreenStateChanged $oldState, $playerId, $isFullscreen, $screenOrientation")
                // Fullscreen callbacks are registered globally, so events for other players are
                // ignored here.
                if (playerId != videoPlayerId) {
                    FLog.d(TAG, "onFullscreenStateChanged playerId dose not matched!")
                    return
                }
                // Adopts the player instance the callback passes in, replacing the one found by
                // polling.
                this@VideoPlayerEmbeddedClient.videoPlayer = videoPlayer
                FLog.d(TAG, "onFullscreenStateChanged ${videoPlayer == PlayerWindowManager.obtainPlayerWindow(getActivity()).getFullscreenPlayer()}")
                // The current page's navigation bar and back button are refreshed only when a
                // current page exists.
                pageCore.setVideoEmbeddedFullScreen(isFullscreen)
                val page = getActivity().getCurrentPage()
                if (page != null) {
                    page.reloadNavigationBar()
                    page.refreshBackButton()
                }
            }
        }
        PlayerWindowManager.registerOnFullscreenStateCallback(onFullscreenStateCallback)
        // The player may not exist yet, so keep polling until it does or the widget is destroyed
        fun getVideoPlayer() {
            // let also runs on a null context, which is treated the same as a missing player.
            PlayerServiceManager.getPlayerContext(appId, pageCore.getPageCoreId(), videoPlayerId)?.getVideoPlayer().let {
                FLog.d(TAG, "getVideoPlayer videoPlayer: $it")
                when {
                    it == null -> if (!destroyed) pageCore.postDelayed({
                        getVideoPlayer()
                    }, 20)
                    else -> {
                        this@VideoPlayerEmbeddedClient.videoPlayer = it
                        // The callback is wired before the surface is applied.
                        setupVideoPlayerCallback()
                        applySurface()
                    }
                }
            }
        }
        getVideoPlayer()
    }

    private fun setupVideoPlayerCallback() {
        // When no controller exists yet, a listener waits for one. The listener clears itself on
        // first use, so only the first controller to appear is wired.
        val videoControllerEmbeddedClient = videoEmbeddedClients.getVideoControllerClient()
        FLog.d(TAG, "setVideoPlayerCallback videoControllerEmbeddedClient: $videoControllerEmbeddedClient")
        when {
            videoControllerEmbeddedClient == null -> {
                videoEmbeddedClients.setControllerAvailableListener(object : VideoEmbeddedClients.VideoControllerAvailableListener {
                    override fun onVideoControllerAvailable(videoControllerEmbeddedClient: VideoControllerEmbeddedClient) {
                        FLog.d(TAG, "setVideoPlayerCallback onVideoControllerEmbeddedClientAvailable: $videoControllerEmbeddedClient")
                        videoEmbeddedClients.setControllerAvailableListener(null)
                        setVideoPlayerCallback(videoControllerEmbeddedClient)
                    }
                })
            }
            else -> setVideoPlayerCallback(videoControllerEmbeddedClient)
        }
    }

    private fun setVideoPlayerCallback(callback: VideoPlayerCallback?) {
        // Uses the member accessor, so this does nothing before the player is found.
        val videoPlayer = getVideoPlayer()
        FLog.d(TAG, "setVideoPlayerCallback videoPlayer: $videoPlayer, $callback")
        videoPlayer?.setCallback(callback)
    }

    /**
     * Public accessor that the controller reaches through the shared group. It returns null until
     * the player has been found.
     */
    fun getVideoPlayer(): VideoPlayer2? {
        return if (::videoPlayer.isInitialized) videoPlayer else null
    }

}
