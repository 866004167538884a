package com.brinoto.csp.ymxq

import android.content.ContentUris
import android.os.Looper
import android.provider.MediaStore
import com.arialyy.aria.core.task.DownloadTask
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowStatFs
import java.io.ByteArrayOutputStream
import java.io.File

@RunWith(RobolectricTestRunner::class)
class AriaModuleTest {

    private val app = RuntimeEnvironment.getApplication()
    private val body = ByteArray(20000) { it.toByte() }
    private val server = MockWebServer().apply {
        dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) =
                if (request.path == "/missing") MockResponse().setResponseCode(404)
                else MockResponse().setResponseCode(206).setHeader("Content-Type", "application/octet-stream")
                    .setHeader("Content-Range", "bytes 0-${body.size - 1}/${body.size}").setBody(Buffer().write(body))
        }
        start(java.net.InetAddress.getByName("127.0.0.1"), 0)
    }
    private val destDir = File(app.filesDir, "downloads").apply {
        mkdirs()
        ShadowStatFs.registerStats(this, 100000, 100000, 100000)
    }
    private var result: String? = null

    @After
    fun stop() = server.shutdown()

    private fun download(path: String, fileName: String, mimeType: String): String? {
        val module = AriaModule(app)
        module.start(server.url(path).toString(), fileName, destDir.path, mimeType, object : DownloadCallback {
            override fun onProgress(task: DownloadTask?) {}
            override fun onError(task: DownloadTask?) {
                result = "error"
            }
            override fun onComplete(task: DownloadTask) {
                result = "complete"
            }
        })
        for (i in 0 until 1000) {
            if (result != null) break
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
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
        resolver.registerOutputStream(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1), album)

        assertEquals("complete", download("/photo.jpg", "photo.jpg", "image/jpeg"))
        val values = resolver.insertStatements.single().contentValues
        assertEquals("photo.jpg", values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME))
        assertEquals("image/jpeg", values.getAsString(MediaStore.MediaColumns.MIME_TYPE))
        assertArrayEquals(body, album.toByteArray())
    }
}
