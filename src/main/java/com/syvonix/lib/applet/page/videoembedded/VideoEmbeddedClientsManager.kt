/*
 * Pairs a video player client with its controller client by the "video-player-id" widget
 * parameter. The two clients are created separately and in either order. getOrPut lets whichever
 * comes first create the shared VideoEmbeddedClients group, and the other joins it. Each client
 * then reaches its partner through that group. removeClients drops a group once its player goes
 * away.
 */
package com.syvonix.lib.applet.page.videoembedded

import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.page.PageCore
import com.syvonix.lib.applet.page.embedded.EmbeddedManager
import com.tencent.smtt.export.external.embeddedwidget.interfaces.IEmbeddedWidget
import java.util.HashMap

class VideoEmbeddedClientsManager {

    companion object {

        private const val TAG = "VideoEmbeddedClientsManager"
    }

    /**
     * Holds one group per player id. A group stays here until removeClients is called with its id.
     */
    private val clientsMap by lazy {
        HashMap<String, VideoEmbeddedClients>()
    }

    @Suppress("MoveVariableDeclarationIntoWhen")
    fun createVideoPlayerEmbeddedClient(
        pageCore: PageCore,
        params: Map<String, String>,
        widget: IEmbeddedWidget,
    ): VideoPlayerEmbeddedClient? {
        // A missing, empty or whitespace-only id returns null, and no group is created.
        val videoPlayerId = params["video-player-id"]
        return when {
            videoPlayerId.isNullOrBlank() -> null
            else -> {
                // Example: a first call for id "v1" creates the group, and a later controller call
                // for "v1" reuses the same instance.
                val clients = clientsMap.getOrPut(videoPlayerId) {
                    VideoEmbeddedClients()
                }
                val playerClient = VideoPlayerEmbeddedClient(
                    pageCore = pageCore,
                    params = params,
                    widget = widget,
                    videoEmbeddedClients = clients
                ).also {
                    // Recording the client in the group lets the controller's findVideoPlayer
                    // reach this client's player.
                    clients.setVideoPlayerClient(it)
                }
                FLog.d(TAG, "createVideoPlayerEmbeddedClient $clientsMap")
                playerClient
            }
        }
    }

    fun createVideoControllerEmbeddedClient(
        embeddedManager: EmbeddedManager,
        pageCore: PageCore,
        params: Map<String, String>,
        widget: IEmbeddedWidget
    ): VideoControllerEmbeddedClient? {
        // Follows the same id rule as player creation, so both sides of a pair must carry the same
        // non-blank id to meet.
        val videoPlayerId = params["video-player-id"]
        return when {
            videoPlayerId.isNullOrBlank() -> null
            else -> {
                val clients = clientsMap.getOrPut(videoPlayerId) {
                    VideoEmbeddedClients()
                }
                val client = VideoControllerEmbeddedClient(
                    embeddedManager = embeddedManager,
                    pageCore = pageCore,
                    params = params,
                    widget = widget,
                    videoEmbeddedClients = clients
                ).also {
                    // Stored so the player client's setupVideoPlayerCallback can find this
                    // controller, whether the player or the controller was created first.
                    clients.setVideoControllerClient(it)
                }
                FLog.d(TAG, "createVideoControllerEmbeddedClient $clientsMap")
                client
            }

        }
    }

    /**
     * An unknown id does nothing. Clients already built keep their reference to the removed group,
     * and a later create with the same id starts a fresh group.
     */
    fun removeClients(videoPlayerId: String) {
        clientsMap.remove(videoPlayerId)
    }

}
