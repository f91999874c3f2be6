package com.dalrerio.mail.core.net

import java.io.DataOutputStream
import java.net.InetAddress
import javax.net.ssl.SSLSocket
import kotlinx.serialization.json.Json

class Hub(
    /** Deliver an outside (internet) message. */
    private val sendOutside: (OutsideMail) -> Unit,
    /** One line for the admin's audit log. */
    private val event: (String, Map<String, String>) -> Unit,
) : AutoCloseable {

    private val adminJson = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
    }

    // Replaces any reset request for this login with an approved one, keeping the original ask time.
    private fun approvedReset(s: HubState, loginId: String, now: Long, by: String): HubState {
        // Filtering by login first leaves at most one request per login.
        val request = s.resets.firstOrNull { it.loginId == loginId }
        return s.copy(
            resets = s.resets.filterNot { it.loginId == loginId } +
                ResetRequest(loginId, request?.askedAt ?: now, now, by),
        )
    }

    private fun withoutReset(s: HubState, loginId: String): HubState =
        s.copy(resets = s.resets.filterNot { it.loginId == loginId })

    /**
     * This also replaces an already approved request, starting a new ask.
     */
    private fun askedReset(s: HubState, loginId: String, now: Long, device: String): HubState =
        s.copy(resets = s.resets.filterNot { it.loginId == loginId } + ResetRequest(loginId, now, device = device))

    /**
     * A delivery failure never escapes. The mail is marked "failed" with at most 200 characters of
     * the error, or an empty note when the error has no message.
     */
    private fun sendApproved(p: PendingOutside): PendingOutside = try {
        sendOutside(p.mail)
        event(
            "Outside mail approved and sent",
            mapOf("from" to p.mail.from, "to" to p.mail.to, "subject" to p.mail.subject),
        )
        p.copy(status = "sent")
    } catch (e: Exception) {
        event(
            "Outside mail approved but not sent",
            mapOf(
                "from" to p.mail.from,
                "to" to p.mail.to,
                "subject" to p.mail.subject,
                "why" to (e.message ?: "").take(200),
            ),
        )
        p.copy(status = "failed", note = (e.message ?: "").take(200))
    }

    private fun returnedToSender(p: PendingOutside, note: String): PendingOutside {
        // A blank note throws before anything is logged, so the mail keeps its status.
        require(note.isNotBlank()) { "Write a note for the sender" }
        event(
            "Outside mail returned",
            mapOf("from" to p.mail.from, "subject" to p.mail.subject, "note" to note),
        )
        return p.copy(status = "returned", note = note)
    }

    private fun decided(s: HubState, id: String, done: PendingOutside): HubState =
        s.copy(outside = s.outside.map { if (it.mail.id == id) done else it })

    // A lock starts a 15-minute wait and clears the fail counter.
    private fun adminFailed(s: HubState, lockNow: Boolean, fails: Int, now: Long): HubState =
        s.copy(
            adminFails = if (lockNow) 0 else fails,
            adminLockedUntil = if (lockNow) now + 900_000L else s.adminLockedUntil,
        )

    private fun adminPassed(s: HubState): HubState = s.copy(adminFails = 0)

    private class Session(
        val socket: SSLSocket,
        val out: DataOutputStream,
        val loginId: String,
        val device: String,
        /** True when this socket arrived from off the server's LAN — internet reach. */
        val remote: Boolean = false,
        /** True for a roaming shell (a copy of someone else's account). */
        val roaming: Boolean = false,
    ) {
        // Write errors become false instead of throwing.
        fun send(w: Wire): Boolean = runCatching { Frames.write(out, w) }.isSuccess
        fun close() = runCatching { socket.close() }
    }

    companion object {
        /** True for loopback/link-local, or an address inside the prefix of any interface that is up. */
        fun sameLan(a: InetAddress): Boolean {
            if (a.isLoopbackAddress || a.isLinkLocalAddress) return true
            val b = a.address
            // If the interfaces cannot be listed, the address counts as not on the LAN.
            return runCatching {
                java.util.Collections.list(java.net.NetworkInterface.getNetworkInterfaces())
                    .filter { it.isUp }
                    .flatMap { it.interfaceAddresses }
                    .any { ia ->
                        val mine = ia.address.address
                        // An IPv4 address never matches an IPv6 interface, or the reverse.
                        if (mine.size != b.size) false
                        else {
                            val bits = ia.networkPrefixLength.toInt()
                            // Bits are compared most-significant first: bit i is bit (7 - i%8) of
                            // byte i/8, so a /24 prefix checks the first three bytes exactly. A
                            // zero prefix would match every address, so it is refused; the upper
                            // bound keeps byte indexes inside the array.
                            bits > 0 && bits <= b.size * 8 && (0 until bits).all { i ->
                                ((mine[i / 8].toInt() shr (7 - i % 8)) and 1) ==
                                    ((b[i / 8].toInt() shr (7 - i % 8)) and 1)
                            }
                        }
                    }
            }.getOrDefault(false)
        }
    }
}
