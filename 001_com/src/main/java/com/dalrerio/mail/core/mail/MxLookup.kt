package com.dalrerio.mail.core.mail

import java.io.ByteArrayOutputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.security.SecureRandom

/**
 * Raw-UDP DNS MX client: asks the given resolvers directly instead of going
 * through the system resolver.
 *
 *  - A **positive answer** names the mail hosts, sorted by preference.
 *  - An **NXDOMAIN** is reported as an empty answer.
 *  - **No usable answer** (dropped, timed out, resolver error) moves on to the
 *    next resolver.
 */
object MxLookup {

    private val random = SecureRandom()

    /**
     * Asks each of [resolvers] in turn for [domain]'s MX records over UDP; the
     * first usable answer wins. Returns an empty list when no resolver answered.
     */
    fun query(domain: String, resolvers: List<InetAddress>, timeoutMs: Int = 3000): List<String> {
        for (resolver in resolvers) {
            // Any exception, whether a timeout, a send failure or an out-of-range index from a
            // malformed reply, becomes null and moves on to the next resolver.
            runCatching {
                DatagramSocket().use { s ->
                    s.soTimeout = timeoutMs
                    // A fresh random 16-bit id per query; parse rejects replies that don't echo
                    // it.
                    val id = random.nextInt(65536)
                    val q = question(id, domain)
                    s.send(DatagramPacket(q, q.size, resolver, 53))
                    val buf = ByteArray(4096)
                    val resp = DatagramPacket(buf, buf.size)
                    s.receive(resp)
                    // Trim to the received length so parse's bounds checks see only the actual
                    // datagram.
                    parse(buf.copyOf(resp.length), id)
                }
            }.getOrNull()?.let { return it }
        }
        return emptyList()
    }

    // ── Wire format (RFC 1035 §4.1) ──────────────────────────────────────

    fun question(id: Int, domain: String): ByteArray {
        val o = ByteArrayOutputStream()
        fun w16(v: Int) { o.write((v shr 8) and 0xff); o.write(v and 0xff) }
        w16(id)
        w16(0x0100)             // flags: standard query, RD=1
        // QDCOUNT=1; answer, authority and additional counts are 0.
        w16(1); w16(0); w16(0); w16(0)
        for (label in domain.trimEnd('.').split('.')) {
            val b = label.toByteArray()
            // Each label must be 1–63 bytes, so an empty domain or "a..b" throws.
            require(b.size in 1..63)
            o.write(b.size); o.write(b)
        }
        o.write(0)
        w16(15); w16(1)         // QTYPE=MX, QCLASS=IN
        return o.toByteArray()
    }

    /**
     * Hosts sorted by preference. Null = uninformative (resolver error,
     * malformed, not a response, id mismatch); NXDOMAIN gives an empty list.
     */
    fun parse(m: ByteArray, id: Int): List<String>? {
        if (m.size < 12) return null
        fun u16(i: Int) = ((m[i].toInt() and 0xff) shl 8) or (m[i + 1].toInt() and 0xff)
        // Byte 2's top bit is QR; it must be set for a response.
        if (u16(0) != id || m[2].toInt() and 0x80 == 0) return null
        when (m[3].toInt() and 0xf) {
            3 -> return emptyList()                  // NXDOMAIN
            0 -> Unit                                // NOERROR
            else -> return null                      // other errors: uninformative
        }
        val qd = u16(4); val an = u16(6)
        var i = 12
        // Each question is a name followed by QTYPE and QCLASS, 4 bytes.
        repeat(qd) { i = skipName(m, i) + 4 }
        val out = ArrayList<Pair<Int, String>>()
        repeat(an) {
            i = skipName(m, i)
            // TYPE(2), CLASS(2) and TTL(4) precede RDLENGTH, so it sits at offset 8.
            val type = u16(i); val rdlen = u16(i + 8)
            val rdata = i + 10
            // MX RDATA is a 16-bit preference then the exchange name, which may be a pointer.
            if (type == 15) out.add(u16(rdata) to readName(m, rdata + 2))
            i = rdata + rdlen
        }
        // sortedBy is stable, so equal preferences keep answer order.
        return out.sortedBy { it.first }.map { it.second.lowercase() }
    }

    /** Returns the offset just past the (possibly compressed) name at [start]. */
    private fun skipName(m: ByteArray, start: Int): Int {
        var i = start
        while (true) {
            val len = m[i].toInt() and 0xff
            when {
                len == 0 -> return i + 1
                len and 0xc0 == 0xc0 -> return i + 2
                else -> i += 1 + len
            }
        }
    }

    /** Reads the name at [start], following compression pointers. */
    private fun readName(m: ByteArray, start: Int): String {
        val parts = ArrayList<String>()
        var p = start; var jumps = 0
        while (true) {
            val len = m[p].toInt() and 0xff
            when {
                len == 0 -> return parts.joinToString(".")
                len and 0xc0 == 0xc0 -> {
                    // Caps pointer chasing so a cyclic pointer cannot spin forever.
                    if (++jumps >= 20) throw IllegalArgumentException("DNS name loops")
                    p = ((len and 0x3f) shl 8) or (m[p + 1].toInt() and 0xff)
                }
                else -> { parts.add(String(m, p + 1, len, Charsets.US_ASCII)); p += 1 + len }
            }
        }
    }
}
