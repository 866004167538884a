/*
 * Runs AriaModule downloads under Robolectric against a local MockWebServer. The server returns
 * 404 for /missing, a throttled 400000-byte body for /big.bin and a 20000-byte body for any other
 * path. Each test starts a download into destDir, records the outcome in result and counts
 * onProgress calls in progress. It then polls with waitFor until the condition holds or time runs
 * out. The tests cover completion, an error, a JPEG copied into the album, and stopping and
 * cancelling a running download.
 */
package com.brinoto.csp.ymxq

import android.content.ContentUris
import android.os.Environment
import android.os.Looper
import android.provider.MediaStore
import com.arialyy.aria.core.Aria
import com.arialyy.aria.core.task.DownloadTask
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowStatFs
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class AriaModuleTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * it.toByte() wraps, so the content cycles through all byte values, and any bytes out of order
     * change the comparison.
     */
    private val body = ByteArray(20000) { it.toByte() }
    private val big = ByteArray(400000)
    /**
     * A 206 whose Content-Range covers the whole body, for example "bytes 0-19999/20000".
     */
    private fun partial(bytes: ByteArray) = MockResponse().setResponseCode(206)
        .setHeader("Content-Type", "application/octet-stream")
        .setHeader("Content-Range", "bytes 0-${bytes.size - 1}/${bytes.size}").setBody(Buffer().write(bytes))
    private val server = MockWebServer().apply {
        dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = when (request.path) {
                "/missing" -> MockResponse().setResponseCode(404)
                "/big.bin" -> partial(big).throttleBody(20000, 150, TimeUnit.MILLISECONDS)
                else -> partial(body)
            }
        }
        start(java.net.InetAddress.getByName("127.0.0.1"), 0)
    }
    private val destDir = File(app.filesDir, "downloads").apply {
        mkdirs()
        // StatFs on destDir reports 100000 total, free and available blocks.
        ShadowStatFs.registerStats(this, 100000, 100000, 100000)
    }
    /**
     * Null until onComplete or onError runs.
     */
    private var result: String? = null
    private var progress = 0

    init {
        // As on a device: Aria writes its crash logs under the external files dir.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
    }

    @After
    fun stop() = server.shutdown()

    private fun start(path: String, fileName: String, mimeType: String) = AriaModule(app).apply {
        start(server.url(path).toString(), fileName, destDir.path, mimeType, object : DownloadCallback {
            override fun onProgress(task: DownloadTask?) {
                progress++
            }
            override fun onError(task: DownloadTask?) {
                result = "error"
            }
            override fun onComplete(task: DownloadTask) {
                result = "complete"
            }
        })
    }

    /**
     * Polls every 10 ms, so 10000 gives 1000 rounds, and idles the main looper each round so that
     * posted callbacks run. A timeout returns quietly and leaves the outcome to the assertions.
     */
    private fun waitFor(millis: Int, done: () -> Boolean) {
        for (i in 0 until millis / 10) {
            if (done()) break
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    private fun download(path: String, fileName: String, mimeType: String): String? {
        val module = start(path, fileName, mimeType)
        waitFor(10000) { result != null }
        module.unRegister()
        return result
    }

    @Test
    fun downloadsTheFileIntoDestDir() {
        assertEquals("complete", download("/file.bin", "file.bin", "application/octet-stream"))
        assertArrayEquals(body, File(destDir, "file.bin").readBytes())
    }

    @Test
    fun aMissingUrlCallsOnError() {
        assertEquals("error", download("/missing", "missing.bin", "application/octet-stream"))
    }

    @Test
    fun aJpegLandsInTheAlbum() {
        val album = ByteArrayOutputStream()
        val resolver = shadowOf(app.contentResolver)
        // Collects whatever is written to the first inserted image row (id 1).
        resolver.registerOutputStream(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1), album)

        assertEquals("complete", download("/photo.jpg", "photo.jpg", "image/jpeg"))
        // single() requires exactly one insert, named and typed after the downloaded file.
        val values = resolver.insertStatements.single().contentValues
        assertEquals("photo.jpg", values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME))
        assertEquals("image/jpeg", values.getAsString(MediaStore.MediaColumns.MIME_TYPE))
        assertArrayEquals(body, album.toByteArray())
    }

    @Test
    fun stopHaltsARunningDownload() {
        val module = start("/big.bin", "big.bin", "application/octet-stream")
        waitFor(10000) { progress > 0 }
        module.stop()
        // Half a second lets in-flight events settle. After that, five more seconds must add no
        // progress and bring no outcome.
        waitFor(500) { false }
        val seen = progress
        waitFor(5000) { false }
        module.unRegister()
        assertEquals(seen, progress)
        assertNull(result)
    }

    @Test
    fun cancelRemovesARunningDownloadAndItsFile() {
        val module = start("/big.bin", "big.bin", "application/octet-stream")
        waitFor(10000) { progress > 0 }
        module.cancel()
        // Aria writes the running download into a part file beside big.bin.
        val removed = { destDir.list()!!.isEmpty() && !Aria.download(module).load(module.taskId!!).taskExists() }
        waitFor(3000, removed)
        module.unRegister()
        // Checked again because waitFor does not fail on timeout.
        assertTrue(removed())
        assertNull(result)
    }
}
