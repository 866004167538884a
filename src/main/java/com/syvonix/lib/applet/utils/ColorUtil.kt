package com.syvonix.lib.applet.utils

import android.graphics.Color

object ColorUtil {

    /**
     * A colour is light when its perceived brightness (ITU-R BT.601 weights) is at least half.
     */
    @JvmStatic
    fun isLightColor(color: Int): Boolean {
        val brightness = 0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)
        // 127.5 is half of 255. White scores 255, light; pure red scores 0.299 * 255 = 76.2, dark.
        return brightness >= 127.5
    }
}
