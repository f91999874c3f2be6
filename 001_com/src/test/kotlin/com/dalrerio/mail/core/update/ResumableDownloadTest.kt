/*
 * Serves a 300,000-byte random file from a loopback server, then checks that
 * ResumableDownload.fetch resumes from the bytes it already wrote. The server cuts the first
 * response, which has no Range, after 100,000 bytes. It answers any Range request with a 206 for
 * the rest. ranges records each request's Range header in order, and the pause callback records
 * each back-off, so the tests can assert the exact retry path.
 */
package com.dalrerio.mail.core.update

import com.sun.net.httpserver.HttpServer
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import kotlin.random.Random

class ResumableDownloadTest {
    @TempDir lateinit var dir: File
    /**
     * A fixed seed gives the same bytes on every run.
     */
    private val file = Random(7).nextBytes(300_000)
    private val ranges = mutableListOf<String?>()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        createContext("/em.zip") { ex ->
            val range = ex.requestHeaders.getFirst("Range")
            ranges += range
            try {
                if (range == null) {
                    // The first answer promises the whole file and drops the link halfway.
                    ex.sendResponseHeaders(200, file.size.toLong())
                    ex.responseBody.write(file, 0, 100_000)
                    ex.responseBody.flush()
                } else {
                    // Only the open-ended form bytes=N- is parsed, with N the length already held
                    // in the part file.
                    val from = range.removePrefix("bytes=").removeSuffix("-").toInt()
                    ex.sendResponseHeaders(206, (file.size - from).toLong())
                    ex.responseBody.write(file, from, file.size - from)
                }
            } finally {
                runCatching { ex.close() }
            }
        }
        start()
    }
    private val base = "http://127.0.0.1:${server.address.port}"

    @AfterEach
    fun stop() = server.stop(0)

    @Test
    fun `a dropped download resumes with a range and the file is whole`() {
        val part = File(dir, "em.zip.part")
        val pauses = mutableListOf<Long>()
        ResumableDownload.fetch("$base/em.zip", part, pause = { pauses += it })
        assertArrayEquals(file, part.readBytes())
        assertEquals(listOf(null, "bytes=100000-"), ranges)
        // A single 2000 ms pause falls between the dropped attempt and the resume.
        assertEquals(listOf(2000L), pauses)
    }

    @Test
    fun `a refusal stops at once and other addresses are not fetched`() {
        val pauses = mutableListOf<Long>()
        val stop = assertThrows<ResumableDownload.Stopped> {
            ResumableDownload.fetch("$base/missing.zip", File(dir, "x.part"), pause = { pauses += it })
        }
        // No context serves /missing.zip, so the server answers 404, and fetch stops with nothing
        // held and no pause.
        assertEquals(0L, stop.have)
        assertEquals(emptyList<Long>(), pauses)
        // Plain http to a host that is not loopback is rejected before any request.
        assertThrows<IllegalArgumentException> { ResumableDownload.fetch("http://dl.example/em.zip", File(dir, "y")) }
    }
}
