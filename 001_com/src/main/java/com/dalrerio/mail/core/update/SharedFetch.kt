package com.dalrerio.mail.core.update

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.security.MessageDigest
import java.util.Base64
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * Completes a download from what the Master's PC already holds.
 *
 * This pulls the file piece by piece, appending to [part] until all of [file]
 * is down, verifies the SHA-256 the PC vouched for, and hands back the copy.
 *
 * A timeout leaves [part] alone so it can be resumed; a reported size of zero
 * means the PC no longer has the file; a hash mismatch deletes [part] and
 * throws. [ask] sends a request, and the caller routes the reply back to
 * [arrived], with a [LinkedBlockingQueue] bridging that callback to this
 * (blocking) thread.
 */
class SharedFetch(
    /** What the PC said it is holding. Its [SharedUpdate.sha256] must be the file's. */
    private val file: SharedUpdate,
    /** Where the partial bytes accumulate. */
    private val part: File,
    /**
     * Sends a pull request for [file] at [offset], limited to [count] bytes.
     * Returns whether the request actually reached the Master. The caller
     * routes the reply to [arrived].
     */
    private val ask: (offset: Long, count: Int) -> Boolean,
) {
    companion object {
        /** The size of one pull. */
        const val PIECE = 1024 * 1024
    }

    /**
     * Replies handed over by [arrived] on the caller's thread, waiting for
     * [run] to poll them. [run] clears stale replies before each request.
     */
    private val pieces = LinkedBlockingQueue<Triple<Long, Long, ByteArray>>()

    /**
     * Feed a reply just received, with its piece still base64-encoded in
     * [data]. A reply for another file, by [name], is ignored.
     */
    fun arrived(name: String, offset: Long, total: Long, data: String) {
        if (name != file.name) return
        // Bad base64 throws IllegalArgumentException here, on the caller's thread, and nothing is
        // queued.
        pieces.put(Triple(offset, total, Base64.getDecoder().decode(data)))
    }

    /**
     * Pull until [part] is [file.size] bytes, then verify its SHA-256.
     * [progress] after each piece: bytes so far and total.
     * [waitMs]: how long to wait for one piece before concluding the PC has
     * stopped answering.
     * @return [part], complete and verified.
     * @throws IOException the Master's PC stopped answering (its progress
     * survives it — [part] is left as is, to be resumed), or the finished
     * copy's SHA-256 did not match the file's (the bad copy is deleted).
     */
    fun run(progress: (Long, Long) -> Unit = { _, _ -> }, waitMs: Long = 60_000): File {
        part.parentFile?.mkdirs()
        // Resume wherever this file was last left. If it is somehow larger than
        // the file itself it is not ours to resume, and this puts an end to it.
        if (part.length() > file.size) part.delete()

        FileOutputStream(part, true).use { output ->
            while (part.length() < file.size) {
                // Clear stale replies before each request — a late reply from
                // an abandoned earlier request must not satisfy this one.
                pieces.clear()

                // The request offset is always the current length of part. This holds because
                // bytes are written only when their offset equals that length.
                val sent = ask(part.length(), PIECE)
                if (!sent)
                    // MB is floor-divided: 5,500,000 bytes reads as 5 MB.
                    throw IOException("The Master's PC can't be reached. It carries on from ${part.length() / (1024 * 1024)} MB when it can.")
                // Null means waitMs passed with no reply. Part keeps what it has so a later run
                // resumes from there.
                val r = pieces.poll(waitMs, TimeUnit.MILLISECONDS)
                    ?: throw IOException("The Master's PC stopped answering. It carries on from ${part.length() / (1024 * 1024)} MB.")

                val (offset, total, bytes) = r
                // `total == 0` means the PC no longer has the file.
                if (total == 0L)
                    throw IOException("The Master's PC no longer has this update.")
                // Refuse anything that is not exactly the next piece.
                if (offset != part.length() || bytes.isEmpty()) continue
                // If a piece is longer than what remains, part grows past the file's size. The
                // loop then ends, and the checksum decides whether the copy is kept.
                output.write(bytes)
                output.flush()
                progress(part.length(), file.size)
            }
        }

        // Verify the finished copy against the checksum the PC gave.
        val d = MessageDigest.getInstance("SHA-256")
        FileInputStream(part).use { ins ->
            val buf = ByteArray(65536)
            while (true) {
                val n = ins.read(buf)
                if (n < 0) break
                d.update(buf, 0, n)
            }
        }
        // Lowercase hex, 64 characters. The comparison ignores case, so an uppercase checksum from
        // the PC still matches.
        val shaString = d.digest().joinToString("") { "%02x".format(it) }
        if (!shaString.equals(file.sha256, ignoreCase = true)) {
            // Deleted so that the next run starts from zero instead of resuming onto bad bytes.
            part.delete()
            throw IOException("The copy from the Master's PC did not match its checksum, so it was thrown away. Try again.")
        }
        return part
    }
}
