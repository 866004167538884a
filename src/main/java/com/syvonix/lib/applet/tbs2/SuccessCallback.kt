/*
 * Declares one no-argument callback that fires when a local core install succeeds.
 */
package com.syvonix.lib.applet.tbs2

/**
 * @description: 监听成功回调
 */
interface SuccessCallback {
    fun onSuccess()
}
