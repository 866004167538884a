package com.brinoto.csp.ymxq.utils

import android.content.Context
import android.view.View
import android.view.ViewGroup

object UIUtils {

    /**
     * Pixels, read afresh each call, so after a rotation the new width comes back.
     */
    fun getScreenWidthInPx(context: Context): Int = context.resources.displayMetrics.widthPixels

    fun getScreenHeightInPx(context: Context): Int = context.resources.displayMetrics.heightPixels

    /**
     * Detaches the view from its parent, if it has one, so that it can be added elsewhere.
     */
    fun removeFromParent(view: View?) {
        (view?.parent as? ViewGroup)?.removeView(view)
    }
}
