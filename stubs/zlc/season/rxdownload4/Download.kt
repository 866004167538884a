/*
 * Small working replacement for rxdownload4, which no registry serves: only what DownloadUtil
 * calls. Task.download() downloads the task's url into its file over OkHttp and emits the
 * progress; String.file() gives the file of the last task downloaded for that url.
 */
package zlc.season.rxdownload4

import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.reactivex.schedulers.Schedulers
import okhttp3.OkHttpClient
import okhttp3.Request
import zlc.season.rxdownload4.task.Task
import java.io.File
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap

class Progress(val downloadSize: Long, val totalSize: Long) {
    /** Percent done, or 0 while the size is unknown. */
    fun percent(): Double = if (totalSize > 0) downloadSize * 100.0 / totalSize else 0.0

    override fun toString() = "Progress($downloadSize/$totalSize)"
}

private val client = OkHttpClient()
private val files = ConcurrentHashMap<String, File>()

fun Task.download(): Flowable<Progress> = Flowable.create<Progress>({ emitter ->
    val file = File(savePath, saveFileName)
    files[url] = file
    val call = client.newCall(Request.Builder().url(url).build())
    emitter.setCancellable { call.cancel() }
    try {
        call.execute().use { response ->
            if (!response.isSuccessful) throw IOException("HTTP ${response.code()} for $url")
            val body = response.body()!!
            val total = body.contentLength()
            var done = 0L
            file.parentFile?.mkdirs()
            body.byteStream().use { input ->
                file.outputStream().use { output ->
                    val buffer = ByteArray(8192)
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        output.write(buffer, 0, read)
                        done += read
                        emitter.onNext(Progress(done, total))
                    }
                }
            }
        }
        emitter.onComplete()
    } catch (e: IOException) {
        emitter.tryOnError(e)
    }
}, BackpressureStrategy.LATEST).subscribeOn(Schedulers.io())

fun String.file(): File = files[this] ?: File(substringAfterLast('/'))
