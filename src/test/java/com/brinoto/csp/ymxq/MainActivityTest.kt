/*
 * Drives the app under Robolectric through the splash, the main web page and the consent dialog.
 * It checks how the page is wired, where the dialog's links lead, and what agreeing or cancelling
 * stores and starts. It also checks that executeJsMethod reaches the page and that applet starts
 * report the SDK error. Consent lives in PreferencesUtil, and the web layout is reached through
 * SwebManager.webLayout after each launch.
 */
package com.brinoto.csp.ymxq

import android.app.Dialog
import android.content.res.ColorStateList
import android.os.Looper
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.widget.TextView
import cn.jiguang.api.utils.JCollectionAuth
import com.brinoto.csp.ymxq.service.X5ProcessInitService
import com.brinoto.csp.ymxq.utils.PreferencesUtil
import com.bytedance.sdk.openadsdk.TTAdSdk
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.sdk.api.request.IFinAppletRequest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private val app = RuntimeEnvironment.getApplication()

    /**
     * setup() drives create, start, postCreate and resume, so the page has loaded when it returns.
     */
    private fun launchMain() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /**
     * The newest dialog, which must be showing.
     */
    private fun consentDialog(): Dialog = ShadowDialog.getLatestDialog().also { assertTrue(it.isShowing) }

    @Test
    fun firstLaunchGoesFromSplashToTheWebPageAndAsksForConsent() {
        // Before the splash runs, nothing has been authorised and no service has been started.
        assertFalse(JCollectionAuth.auth)
        assertNull(shadowOf(app).nextStartedService)
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // Gives the splash's delayed step real time to come due, then idles the main looper so
        // that the posted start of MainActivity runs.
        Thread.sleep(600)
        shadowOf(Looper.getMainLooper()).idle()
        val next = shadowOf(splash).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component!!.className)
        assertTrue(splash.isFinishing)

        // Launched from the captured intent.
        Robolectric.buildActivity(MainActivity::class.java, next).setup()
        val layout = SwebManager.webLayout!!
        assertEquals("https://h5.app.example/", shadowOf(layout.webView).lastLoadedUrl)
        assertTrue(layout.webView.settings.javaScriptEnabled)
        assertTrue(shadowOf(layout.webView).getJavascriptInterface("Android") is JsCallbackMethodArea)
        assertEquals(ColorStateList.valueOf(app.getColor(R.color.colorPrimary)), layout.progressBar.progressTintList)
        assertEquals(View.VISIBLE, layout.loadImage.visibility)
        // Feeding a final progress of 100 must hide both the bar and the image.
        shadowOf(layout.webView).webChromeClient.onProgressChanged(layout.webView, 100)
        assertEquals(View.GONE, layout.progressBar.visibility)
        assertEquals(View.GONE, layout.loadImage.visibility)

        val text = consentDialog().findViewById<TextView>(R.id.tv_content).text.toString()
        assertTrue(text.contains("《服务协议》和《隐私政策》"))
    }

    @Test
    fun consentLinksOpenTheAgreementPages() {
        val main = launchMain()
        val content = consentDialog().findViewById<TextView>(R.id.tv_content)
        val spans = (content.text as Spanned).let { text ->
            text.getSpans(0, text.length, ClickableSpan::class.java).sortedBy { text.getSpanStart(it) }
        }
        // The first link's text sits at offsets 61 to 67 of the prompt.
        assertEquals("《服务协议》", content.text.subSequence(61, 67).toString())
        spans[0].onClick(content)
        val agreement = shadowOf(main).nextStartedActivity
        assertEquals(WebViewActivity::class.java.name, agreement.component!!.className)
        assertEquals("https://h5.app.example/pages/agreement/agreement?type=1&nav_hide=1", agreement.getStringExtra("url"))
        assertEquals("服务协议", agreement.getStringExtra("title"))

        Thread.sleep(510)
        spans[1].onClick(content)
        val privacy = shadowOf(main).nextStartedActivity
        assertEquals("隐私政策", privacy.getStringExtra("title"))

        // The privacy intent is launched so that its title, its loaded url and its back button can
        // be checked.
        val page = Robolectric.buildActivity(WebViewActivity::class.java, privacy).setup().get()
        assertEquals("隐私政策", page.findViewById<TextView>(R.id.tv_title).text)
        assertEquals(privacy.getStringExtra("url"), shadowOf(page.findViewById<android.webkit.WebView>(R.id.webView)).lastLoadedUrl)
        page.findViewById<View>(R.id.iv_back).performClick()
        assertTrue(page.isFinishing)
    }

    @Test
    fun agreeSavesConsentAndTheNextLaunchStartsTheSdksWithoutAsking() {
        launchMain()
        val dialog = consentDialog()
        dialog.findViewById<View>(R.id.tv_sure).performClick()
        assertFalse(dialog.isShowing)
        // Agreeing stores false, starts X5ProcessInitService and initialises the ad SDK with the
        // application context.
        assertFalse(PreferencesUtil.getIsFirst(app))
        assertEquals(X5ProcessInitService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        assertSame(app, TTAdSdk.context)

        shadowOf(app).clearStartedServices()
        // Running the application's onCreate again stands for a new process start. With consent
        // stored, it starts the service again, and MainActivity shows no new dialog.
        app.onCreate()
        launchMain()
        assertSame(dialog, ShadowDialog.getLatestDialog())
        assertEquals(X5ProcessInitService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
    }

    @Test
    fun cancelOnlyClosesTheDialogSoTheNextLaunchAsksAgain() {
        launchMain()
        val dialog = consentDialog()
        dialog.findViewById<View>(R.id.tv_cancel).performClick()
        assertFalse(dialog.isShowing)
        assertTrue(PreferencesUtil.getIsFirst(app))
        // Cancelling stores nothing and starts nothing, so the next launch shows a fresh dialog.
        assertNull(shadowOf(app).nextStartedService)

        launchMain()
        assertNotSame(dialog, consentDialog())
    }

    @Test
    fun executeJsMethodCallsThePageFunctionWithTheJson() {
        launchMain()
        MainActivity.web!!.executeJsMethod("onAdnroidCallback", "{\"resultCode\":0}")
        // executeJsMethod posts its work, so the script only runs once the main looper is idled.
        shadowOf(Looper.getMainLooper()).idle()
        // The value is passed inside single quotes exactly as given.
        assertEquals("onAdnroidCallback('{\"resultCode\":0}')",
            shadowOf(SwebManager.webLayout!!.webView).lastEvaluatedJavascript)
    }

    @Test
    fun startAppletAnswersThatTheSdkIsNotInitialised() {
        var answer: Pair<Int, String?>? = null
        FinAppClient.appletApiManager.startApplet(app, IFinAppletRequest.fromAppId("demo"), object : FinCallback<String> {
            override fun onSuccess(result: String) {}
            override fun onError(code: Int, error: String?) {
                answer = code to error
            }
            override fun onProgress(status: Int, info: String?) {}
        })
        // Without initialisation, startApplet answers with code 11012 and the not-initialised
        // string resource.
        assertEquals(11012 to "SDK未初始化", answer)

        val main = launchMain()
        // openApplet starts no activity either.
        main.openApplet()
        assertNull(shadowOf(main).nextStartedActivity)
    }
}
