/*
 * Receives JPush callbacks for custom messages and for notifications that arrive, are opened, are
 * dismissed or cannot be shown. Each handler calls the superclass first and then logs the message
 * under a tag naming the event. Only the opened handler does more: it resets the app badge count
 * to zero. The nullable messages are logged with Kotlin's toString on a nullable value, which
 * prints "null" instead of throwing.
 */
package com.brinoto.csp.ymxq.receiver

import android.content.Context
import android.util.Log
import cn.jpush.android.api.CustomMessage
import cn.jpush.android.api.JPushInterface
import cn.jpush.android.api.NotificationMessage
import cn.jpush.android.service.JPushMessageReceiver

class PushMessageReceiver : JPushMessageReceiver() {

    override fun onMessage(context: Context?, customMessage: CustomMessage?) {
        super.onMessage(context, customMessage)
        // 透传消息回调
        Log.d("TAG-Custom", customMessage.toString())
    }


    /**
     * onNotifyMessageArrived 通知到达
     */
    override fun onNotifyMessageArrived(
        context: Context?,
        notificationMessage: NotificationMessage?
    ) {
        super.onNotifyMessageArrived(context, notificationMessage)
        Log.d("TAG-Arrived", notificationMessage.toString())
    }

    /**
     * 通知被点击
     */
    override fun onNotifyMessageOpened(
        context: Context?,
        notificationMessage: NotificationMessage?
    ) {
        super.onNotifyMessageOpened(context, notificationMessage)
        Log.d("TAG-Opened", notificationMessage.toString())
        // Opening any notification clears the badge count, not just the one for this message.
        JPushInterface.setBadgeNumber(context?.applicationContext, 0)
    }


    /**
     * 通知被清除
     */
    override fun onNotifyMessageDismiss(context: Context?, notificationMessage: NotificationMessage?) {
        super.onNotifyMessageDismiss(context, notificationMessage)
        Log.d("TAG-Dismiss", notificationMessage.toString())
    }

    /**
     * 通知无法展示
     */
    override fun onNotifyMessageUnShow(
        context: Context?,
        notificationMessage: NotificationMessage?
    ) {
        super.onNotifyMessageUnShow(context, notificationMessage)
        Log.d("TAG-UnShow", notificationMessage.toString())
    }

}
