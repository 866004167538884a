/*
 * Checks ApiService.downLoad against a local JDK HTTP server. The server returns the slice of a
 * ten-byte body that the Range header asks for, and the test checks both the header that was sent
 * and the bytes that were streamed.
 */
package com.brinoto.csp.ymxq

import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import java.net.InetSocketAddress

class ApiServiceTest {

    /**
     * Port 0 picks a free port, and the base url reads it back after start.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    @After
    fun stop() = server.stop(0)

    @Test
    fun downLoadSendsTheRangeHeaderAndStreamsTheBody() {
        var range: String? = null
        server.createContext("/file.bin") { exchange ->
            range = exchange.requestHeaders.getFirst("Range")
            // "bytes=4-" trims to 4, so the body is "0123456789" from index 4, which is "456789".
            val body = "0123456789".substring(range!!.removePrefix("bytes=").removeSuffix("-").toInt()).toByteArray()
            exchange.sendResponseHeaders(206, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
        val base = "http://127.0.0.1:${server.address.port}/"
        val api = Retrofit.Builder().baseUrl(base)
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .build().create(ApiService::class.java)

        // blockingFirst waits for the single emission: the whole body read as a string.
        val body = api.downLoad("bytes=4-", base + "file.bin")
            .map { response -> response.byteStream().use { String(it.readBytes()) } }
            .blockingFirst()

        assertEquals("bytes=4-", range)
        assertEquals("456789", body)
    }
}
