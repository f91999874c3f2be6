/*
 * Opens a fresh DNS directory context on each call, reads the domain's MX values and converts them
 * into lowercase host names without the trailing dot.
 */
package com.dalrerio.mail.desktop

import java.util.Hashtable
import javax.naming.directory.InitialDirContext

/** MX lookup via the JNDI DNS provider; hosts are ordered by preference, empty on any failure. */
object DesktopDns {
    fun mx(domain: String): List<String> = runCatching {
        val env = Hashtable<String, String>().apply {
            put("java.naming.factory.initial", "com.sun.jndi.dns.DnsContextFactory")
            // Three-second initial timeout with one retry limits how long a lookup blocks.
            put("com.sun.jndi.dns.timeout.initial", "3000"); put("com.sun.jndi.dns.timeout.retries", "1")
        }
        val ctx = InitialDirContext(env)
        try {
        val attr = ctx.getAttributes("dns:/$domain", arrayOf("MX")).get("MX")
        // Each value splits into preference and host, so "10 mx.example.com." yields
        // "mx.example.com"; entries without exactly two parts are dropped, and a non-numeric
        // preference sorts as 99.
        if (attr == null) emptyList<String>() else (0 until attr.size()).map { attr.get(it).toString().trim().split(Regex("\\s+")) }
            .filter { it.size == 2 }.sortedBy { it[0].toIntOrNull() ?: 99 }.map { it[1].trimEnd('.').lowercase() }
        } finally { ctx.close() }
    }.getOrDefault(emptyList())
}
