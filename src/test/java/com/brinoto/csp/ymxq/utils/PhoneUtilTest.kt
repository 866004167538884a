/*
 * Checks PhoneUtil.openApp against Robolectric's package manager. A null package and one that is
 * not installed start nothing. An installed package with a launcher activity has that activity
 * started.
 */
package com.brinoto.csp.ymxq.utils

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PhoneUtilTest {

    @Test
    fun openAppStartsTheLaunchIntentOfAnInstalledPackageOnly() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val launcher = ComponentName("com.other.app", "com.other.app.Home")
        val packageManager = shadowOf(activity.packageManager)
        // Registers another app's activity with a MAIN and LAUNCHER filter, which is what a launch
        // intent for that package is built from.
        packageManager.addActivityIfNotPresent(launcher)
        packageManager.addIntentFilterForActivity(launcher, IntentFilter(Intent.ACTION_MAIN).apply {
            addCategory(Intent.CATEGORY_LAUNCHER)
        })

        // Neither call may throw, and neither may leave a started activity in the queue.
        PhoneUtil.openApp(activity, null)
        PhoneUtil.openApp(activity, "com.not.installed")
        assertNull(shadowOf(activity).nextStartedActivity)

        PhoneUtil.openApp(activity, "com.other.app")
        assertEquals(launcher, shadowOf(activity).nextStartedActivity.component)
    }
}
