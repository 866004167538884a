/*
 * Checks the View and TextView extensions of this package on Robolectric views. The cases are
 * delayed posting that keeps only one remembered callback, a line count capped by maxLines, and
 * position and child lookups that walk parents and children.
 */
package com.syvonix.lib.applet.view

import android.app.Activity
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class ViewUtilsTest {

    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun postDelayWithRememberKeepsOnlyTheLatestCallback() {
        val view = View(context)
        // The view is attached to a window so that its delayed posts run on the main looper.
        Robolectric.buildActivity(Activity::class.java).setup().get().setContentView(view)
        val ran = mutableListOf<String>()
        view.postDelayWithRemember(100) { ran += "first" }
        // Posting again replaces the remembered callback, so only "second" runs.
        view.postDelayWithRemember(100) { ran += "second" }
        // Moves the looper clock 200 ms, past the 100 ms delay.
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS)
        assertEquals(listOf("second"), ran)

        view.postDelayWithRemember(100) { ran += "third" }
        // The remembered callback is removed before it is due, so "third" never runs.
        view.cancelRememberedPostDelayed()
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS)
        assertEquals(listOf("second"), ran)
    }

    @Test
    fun textLineCountIsCappedOnlyByALineLimit() {
        val text = TextView(context).apply { text = "a\nb\nc" }
        text.maxHeight = 1000
        assertEquals(3, text.getTextLineCount(500))
        // maxHeight left all three lines, but maxLines 2 caps the count at 2.
        text.maxLines = 2
        assertEquals(2, text.getTextLineCount(500))
    }

    @Test
    fun relativePositionAndChildSearchWalkTheTree() {
        val root = FrameLayout(context).apply { id = 7 }
        val middle = FrameLayout(context).apply { id = 8 }
        val text = TextView(context)
        root.addView(middle)
        middle.addView(text)
        // layout places each view within its parent: middle at (10,20) in root, and text at (5,6)
        // in middle.
        middle.layout(10, 20, 110, 120)
        text.layout(5, 6, 50, 60)

        // Relative to root (id 7) the offsets add up: 10+5=15 and 20+6=26. Relative to middle (id
        // 8) only text's own top, 6, counts.
        assertEquals(android.graphics.Point(15, 26), text.getRelativePositionTo(7))
        assertEquals(6, text.getRelativeTopTo(8))
        // root's TextView is a grandchild, so the search has to go below direct children.
        assertTrue(root.hasChildOfClass(TextView::class.java))
        assertFalse(middle.hasChildOfClass(android.widget.ImageView::class.java))
        assertTrue(text.isVisible())
    }
}
