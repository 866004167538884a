package com.brinoto.csp.ymxq.inteface

import zlc.season.rxdownload4.Progress

/**
 * Receives DownloadUtil's events for the download it started.
 */
interface DownLoadCallback {
    fun onProgress(progress: Progress)
    fun onComplete()
    /**
     * onError carries no cause, so a caller cannot tell one failure from another.
     */
    fun onError()
}
