/*
 * Receives AriaModule's progress, failure and completion events, each carrying its task.
 */
package com.brinoto.csp.ymxq

import com.arialyy.aria.core.task.DownloadTask

interface DownloadCallback {
    fun onProgress(task: DownloadTask?)
    fun onError(task: DownloadTask?)
    fun onComplete(task: DownloadTask)
}
