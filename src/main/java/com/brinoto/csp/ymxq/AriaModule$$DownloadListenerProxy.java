/*
 * Forwards Aria download-task events to an AriaModule: setListener casts and stores the object it
 * is handed, and each event callback then calls the matching AriaModule method with the same task.
 * setListener has to run before any event arrives, since every forwarding call dereferences obj
 * without a null check. onTaskFail drops the exception and passes on only the task.
 */
package com.brinoto.csp.ymxq;

import com.arialyy.aria.core.scheduler.AptNormalTaskListener;
import com.arialyy.aria.core.task.DownloadTask;

public final class AriaModule$$DownloadListenerProxy extends AptNormalTaskListener<DownloadTask> {
    private AriaModule obj;

    @Override
    public void onTaskComplete(DownloadTask task) {
        obj.taskComplete(task);
    }

    @Override
    public void onTaskFail(DownloadTask task, Exception e) {
        obj.taskFail(task);
    }

    @Override
    public void onTaskResume(DownloadTask task) {
        obj.taskResume(task);
    }

    @Override
    public void onTaskStop(DownloadTask task) {
        obj.taskStop(task);
    }

    @Override
    public void onPre(DownloadTask task) {
        obj.onPre(task);
    }

    @Override
    public void onTaskStart(DownloadTask task) {
        obj.taskStart(task);
    }

    @Override
    public void onWait(DownloadTask task) {
        obj.onWait(task);
    }

    @Override
    public void onTaskCancel(DownloadTask task) {
        obj.taskCancel(task);
    }

    @Override
    public void setListener(Object obj) {
        // The cast throws ClassCastException if the scheduler hands over anything other than an
        // AriaModule.
        this.obj = (AriaModule) obj;
    }

    @Override
    public void onTaskRunning(DownloadTask task) {
        obj.running(task);
    }
}
