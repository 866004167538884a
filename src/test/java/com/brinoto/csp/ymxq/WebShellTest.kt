/*
 * Drives the WebView that MainActivity builds through SwebManager the way a page would, by calling
 * the WebView's client, chrome client and download listener directly through Robolectric shadows.
 * Every check reads the intents that MainActivity starts or the answers handed to the page's
 * callback. Calls to SwebManager.Web().config… change the behaviour partway through a test, so the
 * assertions before such a call cover the default path and those after it cover the configured
 * one.
 */
package com.brinoto.csp.ymxq

import android.app.Activity
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.webkit.WebChromeClient
import com.brinoto.csp.ymxq.constant.SuperContact
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class WebShellTest {

    /**
     * Properties are initialised top to bottom, so MainActivity is built before the next line
     * reads SwebManager.webLayout. Reading it earlier would make webLayout!! throw.
     */
    private val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val webView = SwebManager.webLayout!!.webView
    /**
     * A fixed request from the page to pick one image in open mode, with no capture, passed to
     * every onShowFileChooser call below.
     */
    private val page = object : WebChromeClient.FileChooserParams() {
        override fun getMode() = MODE_OPEN
        override fun getAcceptTypes() = arrayOf("image/*")
        override fun isCaptureEnabled() = false
        override fun getTitle(): CharSequence? = null
        override fun getFilenameHint(): String? = null
        override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
    }

    @Test
    fun backGoesBackInTheWebHistoryThenLeaves() {
        webView.loadUrl("https://h5.app.example/pages/next")
        // The shadow keeps no real history, so canGoBack is forced. With it true, back must call
        // goBack once and keep the activity open. With it false, back finishes the activity.
        shadowOf(webView).setCanGoBack(true)
        main.onBackPressed()
        assertEquals(1, shadowOf(webView).goBackInvocations)
        assertFalse(main.isFinishing)

        shadowOf(webView).setCanGoBack(false)
        main.onBackPressed()
        assertTrue(main.isFinishing)
    }

    @Test
    fun telLinksStayInTheWebViewUnlessSupportCallSmsIsOn() {
        val client = shadowOf(webView).webViewClient
        // By default a tel: link is not overridden and starts no activity.
        assertFalse(client.shouldOverrideUrlLoading(webView, "tel:10086"))
        assertNull(shadowOf(main).nextStartedActivity)

        // With all five configBasics flags true, tel: links are taken over and start ACTION_DIAL
        // for the same Uri, while https links still load in the WebView.
        SwebManager.Web().configBasics(true, true, true, true, true)
        assertTrue(client.shouldOverrideUrlLoading(webView, "tel:10086"))
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://h5.app.example/"))
        val dial = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, dial.action)
        assertEquals(Uri.parse("tel:10086"), dial.data)
    }

    @Test
    fun theUploadPickerAnswersThePageWithACompressedPictureOrNone() {
        val answers = mutableListOf<Array<Uri>?>()
        val chrome = shadowOf(webView).webChromeClient
        // Opens the page's chooser, taps one option of the dialog it shows and drains the looper.
        // It returns the intent started for a result, or an empty Intent when nothing was started,
        // as with cancel.
        fun select(id: Int): Intent {
            assertTrue(chrome.onShowFileChooser(webView, { answers += it }, page))
            ShadowDialog.getLatestDialog().findViewById<View>(id).performClick()
            shadowOf(Looper.getMainLooper()).idle()
            return shadowOf(main).nextStartedActivityForResult?.intent ?: Intent()
        }

        val album = select(R.id.tv_photo)
        // The album option wraps ACTION_PICK in a chooser whose title is the string checked below.
        assertEquals(Intent.ACTION_PICK, album.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.action)
        assertEquals("选择操作", album.getCharSequenceExtra(Intent.EXTRA_TITLE))
        val picture = File(main.cacheDir, "picked.jpg")
        picture.outputStream().use { Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        // The result goes through MainActivity's result handling, which answers the page's
        // callback once with the processed picture.
        shadowOf(main).receiveResult(album, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picture)))
        val sent = BitmapFactory.decodeFile(answers.single()!!.single().path)
        // An 800×600 JPEG must come back as 200×150, so the picture is shrunk and its 4:3 shape
        // kept.
        assertEquals(200 to 150, sent.width to sent.height)

        select(R.id.tv_cancel)
        // Cancel still answers the page, with null, so the pending callback does not stay open.
        assertNull(answers.last())

        val camera = select(R.id.tv_take)
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.action)
        // The camera writes to a content Uri under the app's FileProvider authority. A cancelled
        // capture then answers null.
        assertEquals("com.brinoto.csp.ymxq.fileprovider", camera.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!.authority)
        shadowOf(main).receiveResult(camera, Activity.RESULT_CANCELED, null)
        // One answer per chooser opened: one Uri from the album, null from cancel and null from
        // the cancelled camera.
        assertEquals(listOf(1, null, null), answers.map { it?.size })

        // After this configUpFile call the chooser shows no dialog and at once starts a chooser
        // around the page's own ACTION_GET_CONTENT intent.
        SwebManager.Web().configUpFile(SuperContact.UPFILETYPE_WEBDETIAL, "200*200", 2, "选择操作")
        assertTrue(chrome.onShowFileChooser(webView, { answers += it }, page))
        val chooser = shadowOf(main).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_GET_CONTENT, chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.action)
    }

    @Test
    fun downloadLinksGoWhereTheDownloadTypeSays() {
        val url = "https://h5.app.example/files/report.pdf"
        val listener = shadowOf(webView).downloadListener
        // With default settings a download link starts ACTION_VIEW on the URL.
        listener.onDownloadStart(url, "", "attachment; filename=report.pdf", "application/pdf", 100)
        val web = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, web.action)
        assertEquals(Uri.parse(url), web.data)

        val folder = File(main.cacheDir, "downloads")
        // With DOWNFILETYPE_SYSTEMDETIAL and a folder, the file goes to DownloadManager instead.
        // It is saved in that folder under the name from Content-Disposition, there is exactly one
        // queued download, and no activity is started.
        SwebManager.Web().configDownFile(SuperContact.DOWNFILETYPE_SYSTEMDETIAL, folder.path)
        listener.onDownloadStart(url, "", "attachment; filename=report.pdf", "application/pdf", 100)
        val manager = main.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        manager.query(DownloadManager.Query()).use { cursor ->
            assertTrue(cursor.moveToFirst())
            assertEquals(url, cursor.getString(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_URI)))
            assertEquals(Uri.fromFile(File(folder, "report.pdf")).toString(),
                cursor.getString(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_LOCAL_URI)))
            assertFalse(cursor.moveToNext())
        }
        assertNull(shadowOf(main).nextStartedActivity)
    }
}
