/*
 * Stand-in for JPush's message receiver (the JPush SDK is not served). The push service's
 * broadcast names its event in the extra EXTRA_EVENT, and onReceive hands the message, built from
 * the other extras, to the matching callback.
 */
package cn.jpush.android.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import cn.jpush.android.api.CustomMessage
import cn.jpush.android.api.NotificationMessage

abstract class JPushMessageReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val id = intent.getStringExtra(EXTRA_MSG_ID)
        val title = intent.getStringExtra(EXTRA_TITLE)
        val content = intent.getStringExtra(EXTRA_CONTENT)
        val extras = intent.getStringExtra(EXTRA_EXTRAS)
        val notification = NotificationMessage(id, title, content, extras)
        when (intent.getStringExtra(EXTRA_EVENT)) {
            EVENT_MESSAGE -> onMessage(context, CustomMessage(id, title, content, extras))
            EVENT_ARRIVED -> onNotifyMessageArrived(context, notification)
            EVENT_OPENED -> onNotifyMessageOpened(context, notification)
            EVENT_DISMISS -> onNotifyMessageDismiss(context, notification)
            EVENT_UNSHOW -> onNotifyMessageUnShow(context, notification)
        }
    }

    open fun onMessage(context: Context?, customMessage: CustomMessage?) {}
    open fun onNotifyMessageArrived(context: Context?, notificationMessage: NotificationMessage?) {}
    open fun onNotifyMessageOpened(context: Context?, notificationMessage: NotificationMessage?) {}
    open fun onNotifyMessageDismiss(context: Context?, notificationMessage: NotificationMessage?) {}
    open fun onNotifyMessageUnShow(context: Context?, notificationMessage: NotificationMessage?) {}

    companion object {
        const val ACTION = "cn.jpush.android.intent.RECEIVER_MESSAGE"
        const val EXTRA_EVENT = "event"
        const val EXTRA_MSG_ID = "msg_id"
        const val EXTRA_TITLE = "title"
        const val EXTRA_CONTENT = "content"
        const val EXTRA_EXTRAS = "extras"
        const val EVENT_MESSAGE = "message"
        const val EVENT_ARRIVED = "arrived"
        const val EVENT_OPENED = "opened"
        const val EVENT_DISMISS = "dismiss"
        const val EVENT_UNSHOW = "unshow"
    }
}
