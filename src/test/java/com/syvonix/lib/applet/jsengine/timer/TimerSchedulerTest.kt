/*
 * Checks TimerScheduler with ScheduledJsTask on real threads. A fixed-rate task must repeat until
 * it is cancelled by its id, and a one-shot task must run. Latches with a five-second limit keep
 * the test from hanging if a task never runs.
 */
package com.syvonix.lib.applet.jsengine.timer

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

@RunWith(RobolectricTestRunner::class)
class TimerSchedulerTest {

    @Test
    fun scheduledTaskRunsUntilCancelled() {
        val scheduler = TimerScheduler()
        val runs = AtomicInteger()
        val threeRuns = CountDownLatch(3)
        val once = CountDownLatch(1)
        // The first argument is the id that cancelTask(1) uses below.
        scheduler.scheduleAtFixedRate(ScheduledJsTask(1, 0, 10) { runs.incrementAndGet(); threeRuns.countDown() })
        scheduler.scheduleOnce(ScheduledJsTask(2, 10, 0) { once.countDown() })
        assertTrue(threeRuns.await(5, TimeUnit.SECONDS))
        assertTrue(once.await(5, TimeUnit.SECONDS))

        // The 30 ms pause lets a run already in progress finish. After that the count must not
        // move for 100 ms.
        scheduler.cancelTask(1)
        Thread.sleep(30)
        val afterCancel = runs.get()
        Thread.sleep(100)
        assertEquals(afterCancel, runs.get())
        // Cancels whatever the scheduler still holds at the end of the test.
        scheduler.cancelAll()
    }
}
