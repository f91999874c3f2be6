package com.dalrerio.mail.core.sanctions

import com.dalrerio.mail.core.mail.XmlParsers
import com.dalrerio.mail.core.time.Clock
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import kotlin.text.Charsets
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.xmlpull.v1.XmlPullParser

/**
 * Brings the screening lists up to date from their official sources — one
 * download per list against the issuer's own website.
 *
 * For each list it checks, totally in the background:
 *  - With the `ETag` and `Last-Modified` headers from the previous download, sending them
 *    as `If-None-Match` / `If-Modified-Since` — if the issuer answers `304`, nothing is
 *    downloaded at all and the list stays as it is.
 *  - If the list has changed, it's downloaded, parsed and handed to
 *    [ListStore.replace].
 *  - It downloads to a temp file and only touches the store after a complete download,
 *    so a failure part-way leaves the previous list intact.
 */
class ListUpdater(
    private val store: ListStore,
    /** Work directory for the temp files — deleted right after being consumed. */
    private val workDir: File,
    private val urls: ListUrls = ListUrls.configured(),
    private val clock: Clock = Clock.SYSTEM,
    private val agent: String = "EagleMail-Desktop/1.0",
) {
    /**
     * Outcome of an update run, for the status box ("what came back / what failed").
     */
    data class Result(
        /** Lists that were re-downloaded and replaced. */
        val changed: List<ListSource>,
        /** Lists that weren't touched (already up to date, per ETag / Last-Modified). */
        val unchanged: List<ListSource>,
        /** Lists that FAILED this round, with a short reason — one list failing never
         *  interferes with the others. */
        val failed: Map<ListSource, String>,
        /** When the run happened, as given by the clock. */
        val at: Long,
    )

    /** The updates serialize — only ONE at a time. */
    private val updating = Mutex()

    /**
     * Downloads and replaces the requested lists at the issuers' own websites.
     * Only ONE update runs at a time (the mutex): if another is called while one is
     * underway, it waits for the first to finish.
     *
     * @param force when `true`, ignores ETag / Last-Modified and downloads and
     *   re-reads everything from scratch, even if nothing changed.
     * @param progress what the screen shows while each list is read and saved.
     *   It's called from the background thread doing the work.
     */
    suspend fun update(
        sources: Set<ListSource>,
        force: Boolean = false,
        progress: (String) -> Unit = {},
    ): Result = updating.withLock { withContext(Dispatchers.IO) {
        workDir.mkdirs()
        val known = store.info().associateBy { it.source }
        val changed = mutableListOf<ListSource>()
        val unchanged = mutableListOf<ListSource>()
        val failed = mutableMapOf<ListSource, String>()

        // Only the sources that can be downloaded are updated here.
        for (source in ListSource.DOWNLOADABLE.filter { it in sources }) {
            try {
                // When forced, or when the stored list has no entries, no ETag / Last-Modified is
                // sent, so the list is downloaded in full and replaced.
                val prev = known[source]?.takeIf { !force && it.count > 0 }
                progress("Checking ${source.label} list…")
                val didChange = when (source) {
                    ListSource.OFAC -> ofac(source, "SDN.CSV", "ALT.CSV", prev, progress)
                    ListSource.OFAC_CONS -> ofac(source, "CONS_PRIM.CSV", "CONS_ALT.CSV", prev, progress)
                    ListSource.UK -> single(source, urls.uk, prev, progress) { file, fill ->
                        reader(file).use { ListParsers.uk(it, fill) }
                    }
                    ListSource.EU -> single(source, urls.eu, prev, progress) { file, fill ->
                        reader(file).use { ListParsers.eu(it, fill) }
                    }
                    ListSource.UN -> single(source, urls.un, prev, progress) { file, fill ->
                        val parser = XmlParsers.newParser()
                        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false)
                        reader(file).use { r ->
                            parser.setInput(r)
                            ListParsers.un(parser, fill)
                        }
                    }
                    ListSource.UAE_LOCAL -> single(source, urls.uaeLocal, prev, progress) { file, fill ->
                        reader(file).use { ListParsers.openSanctionsSimple(it, source, fill) }
                    }
                    // COMPANY has nothing to download, so if it gets here it counts as unchanged
                    // and is touched.
                    ListSource.COMPANY -> false
                }
                // Unchanged lists are still touched, so the store can record that they were
                // checked this round.
                if (didChange) changed += source else { unchanged += source; store.touch(source) }
            } catch (e: Exception) {
                // A failing source keeps its previous list and is recorded with a short
                // reason, never the whole stack.
                failed[source] = e.message?.take(160) ?: e.javaClass.simpleName
            }
        }
        // The timestamp is taken after all lists finish, not when the run starts.
        Result(changed, unchanged, failed, clock.now())
    } }

    /** Opens a downloaded file as buffered UTF-8 text. */
    private fun reader(f: File): InputStreamReader =
        InputStreamReader(FileInputStream(f).buffered(262_144), Charsets.UTF_8)

    /**
     * OFAC's lists depend on two files — the base (SDN / CONS_PRIM)
     * and the aliases (ALT / CONS_ALT). Only the base file's headers decide
     * whether an update is worth it; the aliases are then always downloaded.
     */
    private fun ofac(
        source: ListSource,
        mainFile: String,
        altFile: String,
        prev: ListInfo?,
        progress: (String) -> Unit,
    ): Boolean {
        // A 304 or repeated ETag on the base file skips the alias download entirely.
        val main = download("${urls.ofacBase}$mainFile", prev, progress, source) ?: return false
        try {
            // Passing no previous info means the aliases are never skipped by a conditional
            // request. If this returns null, the base list is read with no aliases.
            val alt = download("${urls.ofacBase}$altFile", null, progress, source)
            val aliases = try {
                alt?.let { reader(it.file).use { r -> ListParsers.ofacAliases(r) } } ?: emptyMap()
            } finally {
                // Deleted even when alias parsing throws. The base file is then removed by the
                // outer finally.
                alt?.file?.delete()
            }
            progress("Reading ${source.label} list…")
            reader(main.file).use { r ->
                store.replace(source, main.etag, main.modified) { fill ->
                    var entries = 0
                    ListParsers.ofac(r, source, aliases) { p -> entries++; fill(p) }
                    // An empty list isn't taken as true — most likely the file's format changed.
                    if (entries == 0) error("The ${source.label} list came back empty")
                }
            }
        } finally {
            main.file.delete()
        }
        return true
    }

    /**
     * A single-file list (UK, EU, UN, UAE): download, parse, replace.
     * [parse] reads the temp file and feeds the store.
     */
    private fun single(
        source: ListSource,
        url: String,
        prev: ListInfo?,
        progress: (String) -> Unit,
        parse: (File, (Listed) -> Unit) -> Unit,
    ): Boolean {
        val got = download(url, prev, progress, source) ?: return false
        try {
            progress("Reading ${source.label} list…")
            store.replace(source, got.etag, got.modified) { fill ->
                var entries = 0
                parse(got.file) { p -> entries++; fill(p) }
                if (entries == 0) error("The ${source.label} list came back empty")
            }
        } finally {
            got.file.delete()
        }
        return true
    }

    /** A downloaded temp file, plus its change headers. */
    private class Got(val file: File, val etag: String, val modified: String)

    /**
     * Downloads one URL to a temp file, sending the ETag / Last-Modified of
     * what's already saved as `If-None-Match` / `If-Modified-Since`.
     *
     * @return `null` if the issuer answered 304 or sent the same ETag again —
     *   the list didn't change.
     */
    private fun download(
        url: String,
        prev: ListInfo?,
        progress: (String) -> Unit,
        source: ListSource,
    ): Got? {
        var current = url
        if (!secure(current)) error("Refused a non-secure address")
        // Strict limit on redirects — an endless chain points to a misconfiguration.
        repeat(5) {
            val c = URL(current).openConnection() as HttpURLConnection
            try {
                c.connectTimeout = 30_000
                c.readTimeout = 120_000
                c.instanceFollowRedirects = false   // we validate the destination below
                c.setRequestProperty("User-Agent", agent)
                prev?.let {
                    if (it.etag.isNotEmpty()) c.setRequestProperty("If-None-Match", it.etag)
                    if (it.modified.isNotEmpty()) c.setRequestProperty("If-Modified-Since", it.modified)
                }
                val code = c.responseCode
                // This must come before the 3xx branch, since 304 falls inside 300..399 and would
                // otherwise be treated as a redirect without a Location.
                if (code == HttpURLConnection.HTTP_NOT_MODIFIED) return null
                if (code in 300..399) {
                    val target = c.getHeaderField("Location") ?: error("Redirect without an address")
                    current = URL(URL(current), target).toString()
                    // Each destination goes through the same check — a redirect
                    // can't take it to plain http.
                    if (!secure(current)) error("Refused a non-secure redirect")
                    // Acts as a continue: the next pass requests the new address, still sending
                    // the same conditional headers.
                    return@repeat
                }
                if (code !in 200..299) error("The list's website answered $code")
                val tmp = File.createTempFile("list-", ".tmp", workDir)
                // This is -1 when the server sends no length, which is why the total is only shown
                // when it is positive.
                val total = c.contentLengthLong
                var done = 0L
                // Progress every 1 MB. When the server doesn't announce the total,
                // the box shows only the advance ("3 MB").
                var lastReported = -1L
                try {
                    c.inputStream.use { input -> BufferedOutputStream(tmp.outputStream()).use { out ->
                        val buf = ByteArray(65_536)
                        while (true) {
                            val n = input.read(buf)
                            if (n < 0) break
                            out.write(buf, 0, n)
                            done += n
                            // Integer division: 3,200,000 bytes gives 3, so the text updates once
                            // on the first chunk ("0 MB") and then once per whole megabyte
                            // crossed.
                            val mb = done / (1024 * 1024)
                            if (mb != lastReported) {
                                lastReported = mb
                                progress("Downloading ${source.label} list… $mb MB" +
                                    if (total > 0) " of ${total / (1024 * 1024)} MB" else "")
                            }
                            // Checked after the write, so the temp file can pass MAX_BYTES by up
                            // to one 65,536-byte buffer before the download is abandoned.
                            if (done > MAX_BYTES) error("The list is far larger than expected")
                        }
                    } }
                } catch (e: Exception) {
                    tmp.delete()   // never leaves an incomplete file behind
                    throw e
                }
                val etag = c.getHeaderField("ETag").orEmpty()
                // A 200 with the same ETag (some servers ignore the conditional) is the
                // same list — don't replace it. Without an ETag the download is used.
                if (prev != null && etag.isNotEmpty() && etag == prev.etag) {
                    tmp.delete()
                    return null
                }
                // The caller owns the temp file from here and must delete it.
                return Got(tmp, etag, c.getHeaderField("Last-Modified").orEmpty())
            } finally {
                // Runs on every pass, including redirects and 304, so no connection stays open
                // between hops.
                c.disconnect()
            }
        }
        error("Too many redirects")
    }

    /** Only https is accepted, plus http to loopback when [allowLoopbackHttp] is set.
     *  Checking it on every hop means a redirect can go nowhere else. */
    private fun secure(address: String): Boolean {
        // A malformed address throws here and is recorded as a failure. Scheme and host are
        // compared exactly, so only lowercase "https" passes, and only those two loopback
        // spellings.
        val u = URI(address)
        return u.scheme == "https" ||
                (allowLoopbackHttp && u.scheme == "http" &&
                    (u.host == "127.0.0.1" || u.host == "localhost"))
    }

    /** Allows plain http to a server on the local machine; on when the lists are served locally. */
    @Volatile
    var allowLoopbackHttp: Boolean = ListUrls.localBase != null

    companion object {
        /** Upper bound on a single download — a guard against an endless stream. */
        const val MAX_BYTES = 200L * 1024 * 1024
    }
}
