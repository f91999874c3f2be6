/*
 * Sends each Wire message as a 4-byte length followed by its UTF-8 JSON, and reads one message
 * back the same way. A write locks on the output stream, and a read takes no lock.
 */
package com.dalrerio.mail.core.net

import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.EOFException
import kotlinx.serialization.json.Json

/** Length-prefixed JSON frames over a stream. The frame discriminator key is `t`. */
object Frames {
    const val MAX = 32 * 1024 * 1024

    val json = Json {
        ignoreUnknownKeys = true
        classDiscriminator = "t"
        encodeDefaults = true
    }

    fun write(out: DataOutputStream, w: Wire) {
        val b = json.encodeToString(Wire.serializer(), w).toByteArray()
        require(b.size <= MAX) { "Message too large for the network (over 32 MB)" }
        // Locking the stream keeps each length and its body together when several threads write.
        synchronized(out) {
            out.writeInt(b.size)
            out.write(b)
            out.flush()
        }
    }

    fun read(input: DataInputStream): Wire? {
        val len = try {
            input.readInt()
        } catch (_: EOFException) {
            // A stream that ends before a length yields null, but an end of stream inside a body
            // still throws from readFully.
            return null
        }
        // A negative length, or one over MAX such as 40 MB, throws here before the buffer is
        // allocated.
        check(len in 0..MAX) { "Bad frame length $len" }
        val b = ByteArray(len)
        input.readFully(b)
        return json.decodeFromString(Wire.serializer(), String(b))
    }
}
