/*
 * Runs DownloadUtil.startDownload against a local MockWebServer and checks the callbacks, the
 * state that DownloadUtil keeps and where the files end up. The callbacks may arrive off the test
 * thread or through the main looper. download therefore polls, idling the looper and sleeping
 * until onComplete or onError sets result. progress collects every onProgress value across a test.
 */
package com.brinoto.csp.ymxq.utils

import android.content.ContentUris
import android.os.Environment
import android.os.Looper
import android.provider.MediaStore
import com.brinoto.csp.ymxq.bean.DownloadState
import com.brinoto.csp.ymxq.inteface.DownLoadCallback
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import zlc.season.rxdownload4.Progress
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class DownloadUtilTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * 20 000 bytes, each the low byte of its index, so a lost or reordered chunk fails the byte
     * comparison.
     */
    private val body = ByteArray(20000) { it.toByte() }
    private val server = MockWebServer().apply {
        dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = when (request.path) {
                "/missing" -> MockResponse().setResponseCode(404)
                "/slow" -> MockResponse().setBody(Buffer().write(body)).throttleBody(1000, 100, TimeUnit.MILLISECONDS)
                else -> MockResponse().setBody(Buffer().write(body))
            }
        }
        // Port 0 picks a free port. server.url(path) then gives the address to download from.
        start(java.net.InetAddress.getByName("127.0.0.1"), 0)
    }
    private val progress = mutableListOf<Progress>()
    /**
     * The callbacks may set result on another thread while the test thread polls it.
     */
    @Volatile
    private var result: String? = null
    private val callback = object : DownLoadCallback {
        override fun onProgress(progress: Progress) {
            this@DownloadUtilTest.progress += progress
        }
        override fun onComplete() {
            result = "complete"
        }
        override fun onError() {
            result = "error"
        }
    }

    @After
    fun stop() = server.shutdown()

    /**
     * result is cleared first, so that a value left by an earlier download in the same test cannot
     * end the wait early. The wait gives up after 500 rounds of 10 ms plus idle time, returning
     * null.
     */
    private fun download(path: String, saveName: String, mimeType: String, listener: DownLoadCallback = callback): String? {
        result = null
        DownloadUtil.startDownload(app, server.url(path).toString(), saveName, mimeType, listener)
        for (i in 0 until 500) {
            if (result != null) break
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        return result
    }

    @Test
    fun reportsProgressAndLeavesTheFileInTheDownloadsFolder() {
        assertEquals("complete", download("/a.zip", "a.zip", "application/zip"))
        assertEquals(DownloadState.COMPLETED.value, DownloadUtil.state)
        assertTrue(progress.size > 1)
        // The last progress report must count the whole body.
        assertEquals(body.size.toLong(), progress.last().downloadSize)
        val file = File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "a.zip")
        assertArrayEquals(body, file.readBytes())
    }

    @Test
    fun aJpegOrMp4IsCopiedIntoTheAlbumBeforeOnComplete() {
        val resolver = shadowOf(app.contentResolver)
        val photos = ByteArrayOutputStream()
        val videos = ByteArrayOutputStream()
        // The Uris are those the two album inserts are expected to get, ids 1 and 2 in that order,
        // so that the copies land in these byte streams.
        resolver.registerOutputStream(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1), photos)
        resolver.registerOutputStream(ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, 2), videos)
        val copied = mutableListOf<Int>()
        // Passes everything on to callback, but records how many bytes are in the album at the
        // moment onComplete fires. This shows that the copy ends before onComplete.
        val inAlbum = object : DownLoadCallback by callback {
            override fun onComplete() {
                copied += photos.size() + videos.size()
                callback.onComplete()
            }
        }
        assertEquals("complete", download("/p.jpg", "p.jpg", "image/jpeg", inAlbum))
        assertEquals("complete", download("/v.mp4", "v.mp4", "video/mp4", inAlbum))
        // The JPEG adds one body to photos, then the MP4 adds one to videos: 20 000 bytes, then 40
        // 000 in total.
        assertEquals(listOf(body.size, 2 * body.size), copied)
        assertArrayEquals(body, videos.toByteArray())
        // Each copy inserts one row that carries the file's MIME type.
        assertEquals(listOf("image/jpeg", "video/mp4"), resolver.insertStatements.map {
            it.contentValues.getAsString(MediaStore.MediaColumns.MIME_TYPE)
        })
    }

    @Test
    fun aFailingUrlCallsOnErrorAndSetsFailed() {
        assertEquals("error", download("/missing", "m.zip", "application/zip"))
        assertEquals(DownloadState.FAILED.value, DownloadUtil.state)
    }

    @Test
    fun stopDownloadStopsItAndSetsPaused() {
        // This calls DownloadUtil directly, not through download, which would wait for the end.
        // The loop waits for the first progress report so that the stop lands mid-transfer.
        DownloadUtil.startDownload(app, server.url("/slow").toString(), "s.zip", "application/zip", callback)
        while (progress.isEmpty()) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        DownloadUtil.stopDownload()
        // The state is PAUSED at once. The sleep and idle let any late callback arrive, yet
        // neither onComplete nor onError may fire.
        assertEquals(DownloadState.PAUSED.value, DownloadUtil.state)
        Thread.sleep(500)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(null, result)
        assertTrue(progress.last().downloadSize < body.size)
    }
}
