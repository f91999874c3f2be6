/*
 * Checks UpdateCheck against a loopback feed that serves a JSON release and honours one fixed
 * ETag. It also checks how UpdateRoute picks the update paths from a Release. check takes the
 * saved UpdateState and the current time and returns a result together with the next state, which
 * the caller passes back in. The hits counter shows when a request actually reached the server.
 */
package com.dalrerio.mail.core.update

import com.sun.net.httpserver.HttpServer
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.net.InetAddress
import java.net.InetSocketAddress

class UpdateCheckTest {
    /**
     * The feed is a var so a test can swap in a release whose download link is plain http.
     */
    private var feed = """{"version":"1.2.0","url":"https://dl.example/em-1.2.0.zip","minimum":"1.1"}"""
    private var hits = 0
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        createContext("/latest.json") { ex ->
            hits++
            val etag = "\"v1\""
            if (ex.requestHeaders.getFirst("If-None-Match") == etag) {
                ex.sendResponseHeaders(304, -1)
            } else {
                val b = feed.toByteArray()
                ex.responseHeaders.add("ETag", etag)
                ex.sendResponseHeaders(200, b.size.toLong())
                ex.responseBody.write(b)
            }
            ex.close()
        }
        start()
    }
    private val url = "http://127.0.0.1:${server.address.port}/latest.json"

    @AfterEach
    fun stop() = server.stop(0)

    @Test
    fun `the feed offers a newer version and marks it required below the minimum`() {
        // 1.0.5 is below the minimum 1.1, so the newer 1.2.0 is offered as required.
        val (result, state) = UpdateCheck(url, "1.0.5", allowLoopbackHttp = true).check(UpdateState(), 1000)
        assertEquals(UpdateCheck.Result.Available(state.latest!!, required = true), result)
        assertEquals("\"v1\"", state.etag)
        // Within the day no request is made; a forced check sends the ETag and gets 304.
        UpdateCheck(url, "1.0.5", true).check(state, 2000)
        assertEquals(1, hits)
        // At 1.1.0 the minimum is met, so the release read from the state after the 304 is offered
        // but not required.
        val (again, _) = UpdateCheck(url, "1.1.0", true).check(state, 3000, force = true)
        assertEquals(2, hits)
        assertEquals(UpdateCheck.Result.Available(state.latest!!, required = false), again)
        assertEquals(UpdateCheck.Result.UpToDate, UpdateCheck(url, "1.2.0", true).check(state, 4000, force = true).first)
    }

    @Test
    fun `plain http, a non-https download and server errors are refused`() {
        // Without allowLoopbackHttp the check fails before any request, so hits stays at zero.
        assertTrue(UpdateCheck(url, "1.0").check(UpdateState(), 1).first is UpdateCheck.Result.Failed)
        assertEquals(0, hits)
        feed = """{"version":"1.2.0","url":"http://dl.example/em.zip"}"""
        val (r, s) = UpdateCheck(url, "1.0", true).check(UpdateState(), 1)
        assertEquals(UpdateCheck.Result.Failed("The update file could not be read."), r)
        // The time of the attempt is saved even though the feed was refused.
        assertEquals(1L, s.lastCheck)
        // No context serves /beta.json, so the server answers 404.
        val missing = UpdateCheck(url.replace("latest", "beta"), "1.0", true).check(UpdateState(), 1).first
        assertEquals(UpdateCheck.Result.Failed("The update server answered 404."), missing)
    }

    @Test
    fun `the route takes the changed files for this folder, else the small update, else the installer`() {
        // Each candidate carries this 64-character hash, except full, which has a short one; one
        // fullFrom entry uses plain http.
        val h = "a".repeat(64)
        val r = Release("1.7.0", "https://dl.example/setup.exe", h, 90,
            appOnlyFrom = listOf(AppOnly("https://dl.example/app-160.zip", h, 12, "1.6.0")),
            fullFrom = listOf(FullUpdate("http://dl.example/full-160.zip", h, 30, "1.6.0"), FullUpdate("https://dl.example/full-150.zip", h, 30, "1.5.0")),
            full = FullUpdate("https://dl.example/full.zip", "short", 80))
        fun kinds(folder: String, full: Boolean, small: Boolean) = UpdateRoute.all(r, folder, "1.6.0", full, small).map { it.kind }
        // From folder 1.5.0 only the https entry for 1.5.0 gives changed files, and the small
        // update is not offered. From 1.6.0 the http entry is passed over and SMALL comes first.
        assertEquals(listOf(UpdateRoute.Kind.FULL_CHANGES, UpdateRoute.Kind.INSTALLER), kinds("1.5.0", true, true))
        assertEquals(listOf(UpdateRoute.Kind.SMALL, UpdateRoute.Kind.INSTALLER), kinds("1.6.0", true, true))
        // With both flags off only the installer is left.
        assertEquals(listOf(UpdateRoute.Kind.INSTALLER), kinds("1.6.0", false, false))
    }
}
