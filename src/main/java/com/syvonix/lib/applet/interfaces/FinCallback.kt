package com.syvonix.lib.applet.interfaces

/**
 * Answers an SDK call: its result, an error with its code, or progress on the way.
 */
interface FinCallback<T> {
    fun onSuccess(result: T)
    fun onError(code: Int, error: String?)
    /**
     * Only calls that report progress use this; startApplet here never does.
     */
    fun onProgress(status: Int, info: String?)
}
