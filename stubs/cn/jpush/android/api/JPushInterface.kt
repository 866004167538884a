/*
 * Stand-in for the JPush SDK, which no registry serves: only the members the app calls. There is
 * no push server; it keeps what the app set so that the app's code runs.
 */
package cn.jpush.android.api

import android.content.Context

object JPushInterface {
    var badgeNumber = -1
        private set

    /** There is no SDK log to switch. */
    fun setDebugMode(debug: Boolean) {}

    /** There is no push server to register with. */
    fun init(context: Context) {}

    /**
     * Only stores the number; the SDK also sets the launcher badge.
     */
    fun setBadgeNumber(context: Context?, number: Int) {
        badgeNumber = number
    }
}

/** A custom (pass-through) message: the app decides what to do with it. */
data class CustomMessage(val messageId: String?, val title: String?, val message: String?, val extra: String?)

/** A notification the push service showed, or could not show. */
data class NotificationMessage(
    val msgId: String?,
    val notificationTitle: String?,
    val notificationContent: String?,
    val notificationExtras: String?
)
