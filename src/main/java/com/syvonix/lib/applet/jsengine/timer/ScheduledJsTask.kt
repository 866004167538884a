package com.syvonix.lib.applet.jsengine.timer

import java.util.TimerTask

/**
 * A JS timer (setTimeout / setInterval) as TimerScheduler keeps it: its id, its delay and period in
 * milliseconds, and the work to run each time it fires.
 */
internal class ScheduledJsTask(
    val taskId: Int,
    val delay: Long,
    val period: Long,
    private val block: () -> Unit
) : TimerTask() {
    /**
     * A java.util.Timer runs this on its own thread, not the main thread.
     */
    override fun run() = block()
}
