/*
 * Checks ClickUtil.isFastClick's debounce by view. The first click on a view passes (false) and an
 * immediate second click on the same view is refused (true).
 */
package com.brinoto.csp.ymxq.utils

import android.view.View
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ClickUtilTest {

    @Test
    fun secondClickOnSameViewWithin500msIsRefusedAndAnotherViewPasses() {
        val context = RuntimeEnvironment.getApplication()
        val first = View(context).apply { id = 1 }
        val other = View(context).apply { id = 2 }
        assertFalse(ClickUtil.isFastClick(first))
        assertTrue(ClickUtil.isFastClick(first))
        // A view with another id is not counted as a repeat, even right after the refused click.
        assertFalse(ClickUtil.isFastClick(other))
    }
}
