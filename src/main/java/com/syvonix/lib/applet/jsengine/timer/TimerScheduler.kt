/*
 * Runs JS timer tasks on a single java.util.Timer and keeps them in a SparseArray keyed by task id
 * so that they can be cancelled one by one. The Timer and the map are created lazily on first use.
 * A task goes into the map before it is scheduled, so it stays there even if scheduling throws.
 * After cancelAll the Timer is cancelled, and later schedule calls throw IllegalStateException,
 * which is caught and printed.
 */
package com.syvonix.lib.applet.jsengine.timer

import android.util.SparseArray
import java.util.Timer

internal class TimerScheduler {

    private val timerLazy = lazy { Timer() }
    private val timerTasksLazy = lazy { SparseArray<ScheduledJsTask>() }

    private val timer: Timer by timerLazy
    private val timerTasks: SparseArray<ScheduledJsTask> by timerTasksLazy

    /**
     * delay and period are in milliseconds, as java.util.Timer expects.
     */
    fun scheduleAtFixedRate(timerTask: ScheduledJsTask) {
        timerTasks.put(timerTask.taskId, timerTask)
        try {
            timer.scheduleAtFixedRate(timerTask, timerTask.delay, timerTask.period)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun scheduleOnce(timerTask: ScheduledJsTask) {
        timerTasks.put(timerTask.taskId, timerTask)
        try {
            timer.schedule(timerTask, timerTask.delay)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun cancelTask(taskId: Int) {
        timerTasks[taskId]?.cancel()
        timerTasks.remove(taskId)
    }

    fun cancelAll() {
        timer.cancel()
        timerTasks.clear()
    }
}
