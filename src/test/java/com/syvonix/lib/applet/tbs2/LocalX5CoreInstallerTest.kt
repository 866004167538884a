/*
 * Checks LocalX5CoreInstaller, which installs an X5 core file named in the app's cache dir through
 * QbSdk and reports on SuccessCallback, plus two small X5 helpers. The installer checks on a
 * java.util.Timer thread. The failing case finds that thread by comparing the live threads before
 * and after start, then waits for it to end.
 */
package com.syvonix.lib.applet.tbs2

import com.syvonix.lib.applet.page.embedded.EmptyEmbeddedWidgetClient
import com.syvonix.lib.applet.tbs.TbsChecker
import com.tencent.smtt.sdk.QbSdk
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.FixMethodOrder
import org.junit.Test
import org.junit.runners.MethodSorters
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

// The failed install runs first, while no core is installed yet.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
@RunWith(RobolectricTestRunner::class)
class LocalX5CoreInstallerTest {

    @Test
    fun aCoreThatNeverInstallsStopsTheChecks() {
        val app = RuntimeEnvironment.getApplication()
        // No core is installed yet, so the version starts at 0.
        assertEquals(0, QbSdk.getTbsVersion(app))
        val before = Thread.getAllStackTraces().keys
        var successes = 0
        LocalX5CoreInstaller(app, "missing.tbs", 46011, object : SuccessCallback {
            override fun onSuccess() { successes++ }
        }).start()
        val timer = (Thread.getAllStackTraces().keys - before).single { it.name.startsWith("Timer-") }
        // Waits up to 15 s. The timer must stop on its own even though the core never installs,
        // and it must never call onSuccess.
        timer.join(15_000)
        assertFalse(timer.isAlive)
        assertEquals(0, successes)
    }

    @Test
    fun installsTheCoreFromTheCacheDirAndReportsSuccess() {
        val app = RuntimeEnvironment.getApplication()
        // A file with this name in cacheDir is all the test provides for the install.
        File(app.cacheDir, "x5core.tbs").writeText("core")
        val installed = CountDownLatch(1)
        LocalX5CoreInstaller(app, "x5core.tbs", 46011, object : SuccessCallback {
            override fun onSuccess() = installed.countDown()
        }).start()
        assertTrue(installed.await(5, TimeUnit.SECONDS))
        // Afterwards QbSdk reports the version number that the installer was given.
        assertEquals(46011, QbSdk.getTbsVersion(app))
    }

    @Test
    fun x5IsAvailableAndTheEmptyWidgetDeclinesTouches() {
        // X5 must count as available once the earlier test has installed a core, and the empty
        // widget client returns false for any touch, null included.
        assertTrue(TbsChecker().isTbsAvailable())
        assertFalse(EmptyEmbeddedWidgetClient().onTouchEvent(null))
    }
}
