/*
 * Sends JPush receiver broadcasts for each event kind to the app's own receiver. For each kind,
 * the title has to show up in that event's log tag. Only an opened notification may change the
 * badge number that JPushInterface keeps, and it must reset it to 0.
 */
package com.brinoto.csp.ymxq.receiver

import android.content.Intent
import android.os.Looper
import cn.jpush.android.api.JPushInterface
import cn.jpush.android.service.JPushMessageReceiver
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class PushMessageReceiverTest {

    private val app = RuntimeEnvironment.getApplication()

    /**
     * setPackage limits delivery to this app's receivers. idle() then runs onReceive before the
     * log is read.
     */
    private fun push(event: String) {
        app.sendBroadcast(Intent(JPushMessageReceiver.ACTION).setPackage(app.packageName)
            .putExtra(JPushMessageReceiver.EXTRA_EVENT, event)
            .putExtra(JPushMessageReceiver.EXTRA_TITLE, "title-$event"))
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun anOpenedNotificationResetsTheBadgeAndTheOthersOnlyLog() {
        // The starting badge is captured so that the loop over the other four events can be shown
        // to leave it as it was.
        val badge = JPushInterface.badgeNumber
        for ((event, tag) in listOf("message" to "TAG-Custom", "arrived" to "TAG-Arrived",
                "dismiss" to "TAG-Dismiss", "unshow" to "TAG-UnShow")) {
            push(event)
            assertTrue(ShadowLog.getLogsForTag(tag).single().msg.contains("title-$event"))
        }
        assertEquals(badge, JPushInterface.badgeNumber)

        // A non-zero badge is set first, so that the reset to 0 caused by opening is visible.
        JPushInterface.setBadgeNumber(app, 5)
        push("opened")
        assertTrue(ShadowLog.getLogsForTag("TAG-Opened").single().msg.contains("title-opened"))
        assertEquals(0, JPushInterface.badgeNumber)
    }
}
