package com.dalrerio.mail.core.net

import java.util.Base64

/** Carrying files on a network message. */
object NetFiles {
    /** Largest total file size a network message may carry. */
    const val MAX_BYTES: Long = 20L * 1024 * 1024

    /** Largest total file size a message may carry over the cloud relay. */
    const val RELAY_MAX_BYTES: Long = 5L * 1024 * 1024

    /** Does this message fit the cloud relay, by its real payload size? */
    fun relayable(mail: NetMail): Boolean = size(mail.files) <= RELAY_MAX_BYTES

    /** Decoded file size, worked out from the Base64 length without decoding. */
    fun size(f: NetFile): Long {
        // Only the last two characters can be '=' padding, and each one means one byte fewer in
        // the last group.
        val pad = f.data.takeLast(2).count { it == '=' }
        // Every 4 Base64 characters hold 3 bytes, so "QUI=" gives 4 / 4 * 3 - 1 = 2 bytes.
        return f.data.length.toLong() / 4 * 3 - pad
    }

    fun size(files: List<NetFile>): Long = files.sumOf { size(it) }

    /**
     * null when the files fit; otherwise a message naming the size in MB, rounded up.
     */
    fun problem(totalBytes: Long): String? =
        if (totalBytes > MAX_BYTES) {
            // Rounds up to whole MB, so 20 MB plus one byte reports 21 MB.
            val mb = (totalBytes + (1L shl 20) - 1) / 1024 / 1024
            "Files on a network message are limited to 20 MB. These come to $mb MB."
        } else {
            null
        }

    fun of(
        name: String,
        mime: String,
        bytes: ByteArray
    ): NetFile =
        NetFile(
            name = name,
            mime = mime,
            data = Base64.getEncoder().encodeToString(bytes)
        )

    fun bytes(f: NetFile): ByteArray = Base64.getDecoder().decode(f.data)
}
