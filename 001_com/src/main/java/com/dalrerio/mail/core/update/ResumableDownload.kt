package com.dalrerio.mail.core.update

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.URL

/**
 * Downloads a file, and keeps every byte it received when the link drops.
 *
 * A dropped link does not restart the file from zero: the next attempt asks
 * the server for the rest with a `Range` header and appends to what is
 * already on disk.
 * Numbers: 64 KiB read buffer, 256 KiB progress step, 3 retries, 2 s × 2^n
 * backoff up to 8 s. Range semantics: append on 206, restart on 200, trust
 * the existing file on 416. Anything but https or a loopback address is
 * refused.
 */
object ResumableDownload {
    const val RETRIES: Int = 3

    /**
     * Download [url] into [part], resuming from [part]'s length on retry.
     *
     * @param url An `https://` URL, or a loopback URL (`127.0.0.1` /
     *            `localhost`).
     * @param part Where the file's bytes accumulate. If it already has some,
     *             the download resumes from that point.
     * @param progress Called with (bytesSoFar, total), roughly once every
     *                 256 KiB of progress and once more at the end.
     * @param pause Waits the given number of milliseconds between retries.
     * @return Total bytes written to [part] across all attempts of this call.
     * @throws Stopped if every retry fails, or the server refused the file;
     *                 `have` is how many bytes are still on disk for the next
     *                 call to resume from.
     * @throws IllegalArgumentException if the URL has any other scheme.
     */
    fun fetch(
        url: String,
        part: File,
        progress: (Long, Long) -> Unit = { _, _ -> },
        pause: (Long) -> Unit = { Thread.sleep(it) },
    ): Long {
        // This check runs before the retry loop. Its IllegalArgumentException is not an
        // IOException, so it is never retried.
        require(url.startsWith("https://") || isLoopbackHttp(url)) {
            "The update file points at an unsafe address."
        }
        part.parentFile?.mkdirs()

        val fetched = longArrayOf(0L) // Bytes written by all attempts of this call, updated by once().
        var tries = 0
        while (true) {
            try {
                // Only IOException leads to a retry. A malformed URL is one of those, so it is
                // retried too.
                once(url, part, progress, fetched)
                return fetched[0]
            } catch (e: IOException) {
                // A clean refusal from the server is not a dropped line — there is
                // nothing to resume and the same refusal will come again. Stop.
                if (e is Refused || tries >= RETRIES) {
                    // The length on disk is the resume point for the next call. A 200 reply has
                    // already truncated it, so it may be less than before.
                    throw Stopped(part.length(), e)
                }
                // Backoff doubles per failed try: 2 s, then 4 s, then 8 s. Tries 0 to 2 pause, and
                // the failure after the third retry throws, so there are at most four attempts.
                pause(2000L shl tries)
                tries++
            }
        }
    }

    /**
     * One fetch attempt. Appends to [part] if it already has bytes, using a
     * `Range: bytes=N-` header; a `200 OK` reply (server ignored Range)
     * overwrites instead of appending, a `206` reply is a clean resume, and
     * a `416` means the file is already complete (trust it and return).
     */
    private fun once(url: String, part: File, progress: (Long, Long) -> Unit, fetched: LongArray) {
        val have = if (part.isFile) part.length() else 0L
        val c = (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = 20_000
            readTimeout = 60_000
            instanceFollowRedirects = true
            if (have > 0) setRequestProperty("Range", "bytes=$have-")
        }
        try {
            val status = c.responseCode
            // Returns without a final progress call and adds nothing to fetched. The finally block
            // still disconnects.
            if (status == 416 && have > 0) return // The file is already whole.
            val resumed = status == 206
            if (status != HttpURLConnection.HTTP_OK && !resumed) {
                throw Refused("The download server answered $status.")
            }

            val fromByte = if (resumed) have else 0L
            // Unknown length (-1) is coerced to 0, so total equals fromByte. Example: resuming at
            // 1,000,000 with a 206 of 500,000 bytes gives a total of 1,500,000.
            val total = fromByte + c.contentLengthLong.coerceAtLeast(0L)
            var n = fromByte
            // Append only on 206. A 200 body is the whole file, so the existing bytes are
            // truncated and written again from zero.
            FileOutputStream(part, /* append = */ resumed).use { out ->
                c.inputStream.use { src ->
                    val buf = ByteArray(64 * 1024)
                    // -1 marks "nothing reported yet" so that the first read always reports.
                    var sinceProgress = -1L
                    while (true) {
                        val m = src.read(buf)
                        if (m < 0) break
                        out.write(buf, 0, m)
                        n += m
                        // This keeps counting across attempts and is never reset. Bytes that a
                        // later 200 reply overwrote still count, so the result can exceed the
                        // file's size.
                        fetched[0] += m
                        // Report the first read, then only every 256 KiB.
                        if (sinceProgress < 0 || n - sinceProgress > 256 * 1024) {
                            sinceProgress = n
                            progress(n, total)
                        }
                    }
                }
            }
            // Knowing nothing about the length, the best we can say is that
            // everything offered was everything taken.
            if (total > fromByte && n < total) {
                throw IOException("The link closed early.")
            }
            progress(n, total)
        } finally {
            c.disconnect()
        }
    }

    /** True when [url] is plain http and its parsed host is a loopback name. */
    private fun isLoopbackHttp(url: String): Boolean {
        if (!url.startsWith("http://")) return false
        val host = try { URL(url).host } catch (e: MalformedURLException) { return false }
        return host == "127.0.0.1" || host == "localhost"
    }

    /** The server answered, but will not give us this file. */
    private class Refused(message: String) : IOException(message)

    /**
     * Gave up. Carries the bytes already on disk so the caller can resume
     * from them on the next call.
     */
    class Stopped(val have: Long, cause: Throwable) :
        IOException("The link dropped at ${have / (1024 * 1024)} MB.", cause)
}
