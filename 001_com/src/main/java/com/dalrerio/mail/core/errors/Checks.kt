package com.dalrerio.mail.core.errors

import com.dalrerio.mail.core.text.Words
import java.net.InetSocketAddress
import java.net.Socket
import kotlin.math.abs

/**
 * What "Check this" can actually test, and which handful of those
 * tests matter for each error area. Each ID names one concrete check.
 */
object Checks {

    const val MAIL_PORTS = "mail-ports"
    const val SIGN_IN = "sign-in"
    const val PORT_7420 = "port-7420"
    const val DISCOVERY = "discovery"
    const val CLOCK = "clock"
    const val LISTS = "lists"
    const val BACKUP = "backup"

    val LABELS = mapOf(
        MAIL_PORTS to "Mail server ports",
        SIGN_IN to "Mail sign-in",
        PORT_7420 to "Network port 7420",
        DISCOVERY to "Network discovery",
        CLOCK to "Clock",
        LISTS to "Sanctions lists",
        BACKUP to "Last restore point",
    )

    /** The checks worth running for an error, most likely first. */
    fun usualFor(area: ErrorArea): List<String> = when (area) {
        // Order matters: the first check listed is the most likely cause.
        ErrorArea.ACC -> listOf(SIGN_IN, MAIL_PORTS)
        ErrorArea.SYN -> listOf(MAIL_PORTS, SIGN_IN)
        ErrorArea.SND -> listOf(MAIL_PORTS, SIGN_IN)
        ErrorArea.NET -> listOf(PORT_7420, DISCOVERY)
        ErrorArea.SAN -> listOf(LISTS)
        ErrorArea.BAK, ErrorArea.REC -> listOf(BACKUP)
        ErrorArea.SEC -> listOf(CLOCK)
        ErrorArea.LIC -> listOf(CLOCK)
        ErrorArea.AI -> listOf(CLOCK)
        else -> emptyList()
    }

    /**
     * An ID with no entry in LABELS is shown as the raw ID.
     */
    fun label(id: String): String = LABELS[id] ?: id

    /**
     * A plain reachability probe: can this device open a TCP
     * connection to host:port within [timeoutMs]. A raw socket, not
     * HTTP — it says whether the network path is open. Never reads or
     * sends a byte.
     */
    fun port(
        id: String,
        label: String,
        host: String,
        port: Int,
        timeoutMs: Int = 5000,
    ): CheckResult {
        if (host.isBlank()) {
            return CheckResult(id, label, false, "No server name set")
        }
        // The start time is taken before name resolution, so the reported time includes the lookup
        // as well as the connect.
        val started = System.currentTimeMillis()
        return try {
            // use closes the socket on success and failure alike. InetSocketAddress resolves the
            // name here, so an unknown host fails in this try and is reported like a refused port.
            Socket().use { it.connect(InetSocketAddress(host, port), timeoutMs) }
            val took = System.currentTimeMillis() - started
            CheckResult(id, label, true, "$host:$port answered in $took ms")
        } catch (e: Exception) {
            // Gives a short cause, e.g. UnknownHostException becomes "UnknownHost". ifEmpty covers
            // a class named just Exception or one with no simple name.
            val why = e::class.java.simpleName
                .removeSuffix("Exception").ifEmpty { "error" }
            CheckResult(
                id, label, false,
                "$host:$port did not answer ($why). " +
                    "Check the connection, a firewall, or the server name.",
            )
        }
    }

    /**
     * Probes every distinct host:port target; the check passes only
     * when all of them answer.
     */
    fun ports(
        id: String,
        label: String,
        targets: List<Pair<String, Int>>,
        timeoutMs: Int = 5000,
    ): CheckResult {
        // No targets counts as a failure, not as "all answered".
        if (targets.isEmpty()) {
            return CheckResult(id, label, false, "No mail accounts set up yet")
        }
        // Duplicate host:port pairs are probed once, so the counts below are of distinct targets.
        val results = targets.distinct().map { (host, p) ->
            port(id, label, host, p, timeoutMs)
        }
        val failed = results.filterNot { it.ok }
        return if (failed.isEmpty()) {
            CheckResult(
                id, label, true,
                "All ${results.size} answered: " + results.joinToString("; ") { it.detail.substringBefore(" answered") },
            )
        } else {
            CheckResult(
                id, label, false,
                "${failed.size} of ${results.size} did not answer: " +
                    failed.joinToString("; ") { it.detail.substringBefore(" did not") },
            )
        }
    }

    /**
     * Whether the device clock is within [toleranceMs] of the given
     * reference time. With no reference the clock is taken as normal.
     */
    fun clock(
        id: String,
        label: String,
        now: Long,
        reference: Long?,
        toleranceMs: Long = 5 * 60_000L,
    ): CheckResult {
        // A missing or non-positive reference counts as a pass, so an unknown server time never
        // blocks.
        if (reference == null || reference <= 0L) {
            return CheckResult(
                id, label, true,
                "No server time to compare with yet; the clock looks normal",
            )
        }
        val skew = now - reference
        // Truncates toward zero, e.g. 299_999 ms gives "4 min". Exactly toleranceMs (5 min) still
        // passes.
        val minutes = abs(skew) / 60_000L
        return if (abs(skew) <= toleranceMs) {
            CheckResult(id, label, true, "Within $minutes min of the server time")
        } else {
            // A positive skew means the device is ahead of the reference.
            val ahead = skew > 0
            CheckResult(
                id, label, false,
                "The clock is about $minutes min " +
                    (if (ahead) "ahead of" else "behind") +
                    " the server. Set the date and time automatically in Windows; " +
                    "authenticator codes need the right time.",
            )
        }
    }

    /**
     * Whether the sanctions lists were updated within the last
     * [maxDays] days.
     */
    fun listsFresh(
        id: String,
        label: String,
        updatedAt: Long,
        now: Long,
        maxDays: Int = 8,
    ): CheckResult {
        // Zero or less means the lists were never loaded.
        if (updatedAt <= 0L) {
            return CheckResult(
                id, label, false,
                "No lists loaded yet. Open Sanctions and tap Update lists.",
            )
        }
        // Floors to whole days, e.g. 8 days 23 h gives 8, which still passes with the default
        // maxDays of 8.
        val days = ((now - updatedAt) / 86_400_000L).toInt()
        return if (days <= maxDays) {
            CheckResult(
                id, label, true,
                "Updated $days day${if (days == 1) "" else "s"} ago",
            )
        } else {
            CheckResult(
                id, label, false,
                "Last updated ${Words.n(days, "day")} ago. " +
                    "Open Sanctions and tap Update lists, or ask the hub for them.",
            )
        }
    }

    /**
     * Whether the newest restore point still opens. [open] performs
     * the actual read and returns a short description of what it found.
     */
    fun backupReadable(
        id: String,
        label: String,
        name: String?,
        open: () -> String,
    ): CheckResult {
        if (name == null) {
            return CheckResult(
                id, label, false,
                "No restore point yet. Open Backups and make one.",
            )
        }
        return try {
            // open() runs inside the try, so a read error becomes a failed result instead of
            // escaping.
            CheckResult(id, label, true, "$name opens: ${open()}")
        } catch (e: Exception) {
            CheckResult(
                id, label, false,
                "$name cannot be read: ${Redact.text(e.message ?: e::class.java.simpleName)}. " +
                    "Make a new restore point.",
            )
        }
    }
}
