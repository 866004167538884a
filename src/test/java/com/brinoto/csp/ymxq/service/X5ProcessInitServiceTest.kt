/*
 * Checks that creating X5ProcessInitService, with Robolectric running only onCreate, writes
 * exactly one TAG-x5 log line that starts with the X5 init message.
 */
package com.brinoto.csp.ymxq.service

import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class X5ProcessInitServiceTest {

    @Test
    fun startingTheServiceRunsTheX5PreInit() {
        Robolectric.buildService(X5ProcessInitService::class.java).create()
        assertTrue(ShadowLog.getLogsForTag("TAG-x5").single().msg.startsWith("init web process x5: "))
    }
}
