/*
 * Checks what DouYinEntryActivity does with the intents that come back to it from the DouYin open
 * API. A response that can be read is passed to the page in MainActivity's web layout as a
 * JavaScript call. An intent with no response extras goes to the error path, which the test sees
 * through the log tags.
 */
package com.brinoto.csp.ymxq.douyinapi

import android.content.Intent
import android.os.Looper
import com.brinoto.csp.ymxq.MainActivity
import com.brinoto.csp.ymxq.SwebManager
import com.bytedance.sdk.open.douyin.api.DouYinOpenApi
import com.bytedance.sdk.open.douyin.model.OpenRecord
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class DouYinEntryActivityTest {

    /**
     * Builds the activity with the given intent, then drains the main looper so that any work it
     * posts has run before the assertions.
     */
    private fun answer(intent: Intent) =
        Robolectric.buildActivity(DouYinEntryActivity::class.java, intent).setup().get()
            .also { shadowOf(Looper.getMainLooper()).idle() }

    /**
     * Only the type and error code extras are set. They are enough for the activity to treat the
     * intent as a response.
     */
    private fun response(type: Int, errorCode: Int) = Intent(RuntimeEnvironment.getApplication(), DouYinEntryActivity::class.java)
        .putExtra(DouYinOpenApi.EXTRA_TYPE, type)
        .putExtra(DouYinOpenApi.EXTRA_ERROR_CODE, errorCode)

    @Test
    fun responsesReachThePageAndOnlyARecordResponseFinishes() {
        // MainActivity must exist first so that SwebManager.webLayout holds the WebView that the
        // response is evaluated in.
        Robolectric.buildActivity(MainActivity::class.java).setup()
        val webView = shadowOf(SwebManager.webLayout!!.webView)

        val record = answer(response(OpenRecord.TYPE, 0))
        // resultCode carries the error code extra and eventType is fixed. Only the OpenRecord type
        // makes the activity finish.
        assertEquals("onAdnroidCallback('{\"resultCode\":0,\"eventType\":\"DouYinCallback\"}')", webView.lastEvaluatedJavascript)
        assertTrue(record.isFinishing)

        // Type 2 with error code -2: the code still reaches the page, but the activity stays open.
        val other = answer(response(2, -2))
        assertEquals("onAdnroidCallback('{\"resultCode\":-2,\"eventType\":\"DouYinCallback\"}')", webView.lastEvaluatedJavascript)
        assertFalse(other.isFinishing)
    }

    @Test
    fun anUnreadableIntentGoesToOnErrorIntent() {
        // Without extras the intent is expected to log once under TAG-onErrorIntent, never under
        // TAG-onResp, and to leave the activity open.
        val activity = answer(Intent(RuntimeEnvironment.getApplication(), DouYinEntryActivity::class.java))
        assertEquals(1, ShadowLog.getLogsForTag("TAG-onErrorIntent").size)
        assertNull(ShadowLog.getLogsForTag("TAG-onResp").firstOrNull())
        assertFalse(activity.isFinishing)
    }
}
