/*
 * Checks the Window extensions that set system UI flags and the status bar colour on a Robolectric
 * activity's window. Each result is read back from decorView.systemUiVisibility, statusBarColor
 * and the window's attribute flags.
 */
package com.syvonix.lib.applet.view

import android.app.Activity
import android.graphics.Color
import android.view.View
import android.view.WindowManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WindowUtilsTest {

    private val window = Robolectric.buildActivity(Activity::class.java).setup().get().window

    @Test
    fun fullScreenSetsTheFullscreenFlagsAndOverlayHidesNavigation() {
        window.fullScreenOnBySystemUiFlags(overlay = true)
        val fullScreen = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
        // With overlay = true the flags must be exactly these five: immersive sticky, fullscreen
        // and hide navigation, each with its matching layout flag.
        assertEquals(fullScreen, window.decorView.systemUiVisibility)
    }

    @Test
    fun statusBarTransparentClearsTheColourAndLaysOutUnderIt() {
        window.statusBarColor = Color.RED
        window.setStatusBarTransparent(null, null)
        // Given nulls, the colour is cleared and only LAYOUT_FULLSCREEN is set.
        // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is also turned on, and statusBarColor needs it to take
        // effect.
        assertEquals(Color.TRANSPARENT, window.statusBarColor)
        assertEquals(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN, window.decorView.systemUiVisibility)
        assertTrue(window.attributes.flags and WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS != 0)

        // Given Color.BLACK, LIGHT_STATUS_BAR is added to LAYOUT_FULLSCREEN.
        window.setStatusBarTransparent(Color.BLACK, null)
        assertEquals(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR,
            window.decorView.systemUiVisibility)
    }
}
