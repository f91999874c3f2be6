/*
 * Runs ListUpdater against an HTTP server on loopback that serves the stub list files, so
 * downloads, revalidation and refusals are tested without the network. A path is answered from
 * override first, then from the file at that path, else with 404. Each 200 carries a SHA-1 ETag of
 * its body, and a matching If-None-Match gets 304. Each request that carries If-None-Match logs
 * its path in conditional, which lets a test show that the second run revalidated. done closes the
 * store, stops the server, deletes the temp folder and clears the property that points the updater
 * at these lists.
 */
package com.dalrerio.mail.core.sanctions

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.file.Files
import java.security.MessageDigest
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** The updater against the small list files served on loopback, with ETags and 304s. */
class ListUpdaterTest {
    private val files = File("../stubs/lists")
    private val tmp: File = Files.createTempDirectory("lists").toFile()
    /** Path → (status, body) served instead of the file. */
    private val override = mutableMapOf<String, Pair<Int, String>>()
    private val conditional = mutableListOf<String>()
    /**
     * Port 0 lets the system choose a free port, and base reads it back from the bound address.
     */
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        createContext("/") { ex ->
            val path = ex.requestURI.path
            val (code, body) = override[path]
                ?: File(files, path.removePrefix("/")).takeIf { it.isFile }?.let { 200 to it.readText() }
                ?: (404 to "")
            val bytes = body.toByteArray()
            // The tag is the quoted hex digest of the exact body about to be sent. An override
            // with new content therefore gets a new tag and misses the 304 the old body would have
            // earned.
            val etag = "\"" + MessageDigest.getInstance("SHA-1").digest(bytes).joinToString("") { "%02x".format(it) } + "\""
            // The path is logged before the tags are compared, so it counts as conditional even
            // when its tag no longer matches.
            ex.requestHeaders.getFirst("If-None-Match")?.let { conditional += path }
            if (code == 200 && ex.requestHeaders.getFirst("If-None-Match") == etag) {
                ex.sendResponseHeaders(304, -1)
            } else {
                if (code == 200) ex.responseHeaders.add("ETag", etag)
                // A length of -1 tells HttpServer that no body follows; a 404 with an empty body
                // takes this path.
                ex.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
                if (bytes.isNotEmpty()) ex.responseBody.write(bytes)
            }
            ex.close()
        }
        start()
    }
    private val base = "http://127.0.0.1:${server.address.port}/"
    private val store = ListStore(File(tmp, "lists.db"))
    private val all = ListSource.DOWNLOADABLE.toSet()

    @AfterEach
    fun done() {
        // Clearing the property keeps the list address set by one test from reaching the others in
        // the same JVM.
        System.clearProperty("eaglemail.sanctions.lists")
        store.close()
        server.stop(0)
        tmp.deleteRecursively()
    }

    @Test
    fun `the setting points the updater at the local lists, and a second run is unchanged`() = runBlocking {
        System.setProperty("eaglemail.sanctions.lists", base)
        val updater = ListUpdater(store, File(tmp, "downloads"))   // as the program builds it
        val first = updater.update(all)
        // The failure map is the assertion message, so a broken source shows its reason.
        assertEquals(ListSource.DOWNLOADABLE, first.changed, first.failed.toString())
        assertEquals(listOf("OFAC:9001"), store.byImo("9312456").map { it.key })
        assertEquals(listOf("UK:RUS9002"), store.byDomain("severny-bunker.example.com").map { it.key })
        assertEquals(6, store.info().count { it.count > 0 })

        val second = updater.update(all)
        assertEquals(ListSource.DOWNLOADABLE, second.unchanged, second.failed.toString())
        assertTrue(second.changed.isEmpty())
        assertTrue("/uk.csv" in conditional && "/ofac/SDN.CSV" in conditional)
        assertEquals(emptyList<File>(), File(tmp, "downloads").listFiles()!!.toList())   // temp files gone
    }

    @Test
    fun `a failed or empty list keeps the one held, the others still update`() = runBlocking {
        val updater = ListUpdater(store, tmp, urls(base)).apply { allowLoopbackHttp = true }
        updater.update(setOf(ListSource.UK, ListSource.EU, ListSource.UN))
        override["/uk.csv"] = 500 to "down"
        // Only the header line of eu.csv is sent, which parses to no rows; the updater must report
        // this as a failure and keep the three rows it holds.
        override["/eu.csv"] = 200 to File(files, "eu.csv").readLines().first() + "\n"
        // Renaming one person changes the body and so its ETag, so UN is downloaded again and is
        // the only source that changed.
        override["/consolidated.xml"] = 200 to File(files, "consolidated.xml").readText()
            .replace("RASHID", "RASHEED")
        val r = updater.update(setOf(ListSource.UK, ListSource.EU, ListSource.UN))
        assertEquals(listOf(ListSource.UN), r.changed)
        assertEquals(setOf(ListSource.UK, ListSource.EU), r.failed.keys)
        assertTrue(r.failed[ListSource.UK]!!.contains("500"))
        assertTrue(r.failed[ListSource.EU]!!.contains("came back empty"))
        assertEquals(2, store.all(ListSource.UK).size)
        assertEquals(3, store.all(ListSource.EU).size)
        assertEquals("RASHEED AL TESTI", store.get("UN:KPi.901")!!.name)
    }

    @Test
    fun `plain http is refused off loopback and unless allowed, on every redirect too`() = runBlocking {
        // allowLoopbackHttp is not set here, so even a loopback http address is refused before any
        // request is made.
        val refused = ListUpdater(store, tmp, urls(base)).update(setOf(ListSource.UK))
        assertEquals("Refused a non-secure address", refused.failed[ListSource.UK])

        server.removeContext("/")
        // Each path now answers 302 to a plain http host off loopback. The redirect is refused
        // although the first hop was allowed, and nothing is stored for UK.
        server.createContext("/") { ex ->
            ex.responseHeaders.add("Location", "http://lists.example.invalid/uk.csv")
            ex.sendResponseHeaders(302, -1); ex.close()
        }
        val r = ListUpdater(store, tmp, urls(base)).apply { allowLoopbackHttp = true }.update(setOf(ListSource.UK))
        assertEquals("Refused a non-secure redirect", r.failed[ListSource.UK])
        assertTrue(store.all(ListSource.UK).isEmpty())
    }

    private fun urls(b: String) = ListUrls(ofacBase = "${b}ofac/", uk = "${b}uk.csv", un = "${b}consolidated.xml",
        eu = "${b}eu.csv", uaeLocal = "${b}targets.simple.csv")
}
