/*
 * Shared debounce state for click handlers. Both checks read and update the same timestamp, so a
 * call to either one counts against the other.
 */
package com.brinoto.csp.ymxq.utils

import android.view.View

object ClickUtil {

    private var lastClickTime = 0L
    private var lastClickViewId = 0L

    private const val MIN_CLICK_DELAY_TIME = 500

    fun isFastClick(): Boolean {
        var flag = true
        val currentClickTime = System.currentTimeMillis()
        // Returns false and records the time only when at least 500 ms have passed. For example,
        // clicks at 1000 and 1300 give false then true, and the 1300 click does not move the
        // window.
        if (Math.abs(currentClickTime - lastClickTime) >= MIN_CLICK_DELAY_TIME) {
            flag = false
            lastClickTime = currentClickTime
        }
        return flag
    }

    fun isFastClick(view: View): Boolean {
        var flag = true
        val currentClickTime = System.currentTimeMillis()
        val currentViewId = view.id.toLong()

        if (Math.abs(currentClickTime - lastClickTime) >= MIN_CLICK_DELAY_TIME) {
            flag = false
            lastClickTime = currentClickTime
            lastClickViewId = currentViewId
        } else {
            // Within the window, a click on a different view id is still allowed, and that view
            // restarts the window.
            if (currentViewId != lastClickViewId) {
                flag = false
                lastClickTime = currentClickTime
                lastClickViewId = currentViewId
            }
        }
        return flag
    }

}
