/*
 * Window extensions that set system bar appearance through legacy systemUiVisibility flags. Both
 * clear the translucent bar flags, then choose whether to set SYSTEM_UI_FLAG_LIGHT_STATUS_BAR from
 * the status bar color, else the navigation bar color, via ColorUtil.isLightColor. One builds an
 * immersive full-screen flag set; the other lays content behind a transparent status bar.
 */
package com.syvonix.lib.applet.view

import android.graphics.Color
import android.view.View
import android.view.Window
import android.view.WindowManager
import com.syvonix.lib.applet.utils.ColorUtil

@JvmOverloads
fun Window.fullScreenOnBySystemUiFlags(
    statusBarColor: Int? = null,
    navigationBarColor: Int? = null,
    overlay: Boolean = false
) {
    // Translucent bar flags are cleared so the window does not use the system's translucent bar
    // backgrounds.
    clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS or WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION)
    // IMMERSIVE_STICKY lets a swipe reveal the bars only briefly, while the layout and hide flags
    // let content fill the status bar area.
    var systemUiFlags = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
            View.SYSTEM_UI_FLAG_FULLSCREEN
    if (overlay) {
        // With overlay, the navigation bar is hidden too and content is laid out beneath it.
        systemUiFlags = systemUiFlags or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
        systemUiFlags = systemUiFlags or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
    }

    //根据状态栏或导航栏颜色决定是否添加 SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
    val useDarkStatusBarMode = when {
        // The status bar color takes precedence when both colors are given; with neither, the
        // light status bar flag already on the decor view is kept as it is.
        statusBarColor != null -> !ColorUtil.isLightColor(statusBarColor)
        navigationBarColor != null -> ColorUtil.isLightColor(navigationBarColor)
        else -> (decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR) == View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
    }

    if (useDarkStatusBarMode) {
        systemUiFlags = systemUiFlags or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
    } else {
        systemUiFlags = systemUiFlags and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
    }

    // This assignment replaces every earlier systemUiVisibility flag with the set built here.
    decorView.systemUiVisibility = systemUiFlags
}

@JvmOverloads
fun Window.setStatusBarTransparent(
    statusBarColor: Int?,
    navigationBarColor: Int?,
    isStatusBarTransparent: Boolean = true
) {
    clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS or WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION)

    if (isStatusBarTransparent) {
        // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is needed for the window to paint statusBarColor
        // itself.
        addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
    }

    val useDarkStatusBarMode = when {
        statusBarColor != null -> !ColorUtil.isLightColor(statusBarColor)
        // With no colors given, the light flag is left off.
        navigationBarColor != null -> ColorUtil.isLightColor(navigationBarColor)
        else -> false
    }

    // Both branches make the status bar transparent and lay content beneath it; they differ only
    // in SYSTEM_UI_FLAG_LIGHT_STATUS_BAR, and each replaces all other decor view flags.
    if (useDarkStatusBarMode) {
        this.statusBarColor = Color.TRANSPARENT
        decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        return
    }
    this.statusBarColor = Color.TRANSPARENT
    decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
}
