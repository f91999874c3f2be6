package com.dalrerio.mail.core.net

import com.dalrerio.mail.core.time.Clock
import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class Hub(
    storage: NetStorage,
    private val clock: Clock,
    private val random: SecureRandom = SecureRandom(),
    /** Where mail addressed to the Master lands. */
    private val toMaster: (NetMail) -> Unit = {},
    /** Reports a named event with its details. */
    private val event: (String, Map<String, String>) -> Unit = { _, _ -> },
) : AutoCloseable {

    @Volatile private var state: HubState = storage.load()
    private val sessions = ConcurrentHashMap<String, CopyOnWriteArrayList<Session>>()
    private val seen = object : LinkedHashMap<String, Boolean>() {}

    /**
     * Hands queued mail to the other side. It returns true once the other
     * side has it, and only then is it dropped from the queue -- returning
     * false (or failing) keeps it queued.
     */
    @Volatile private var side: ((String, NetMail) -> Boolean)? = null

    // --- mail in ---

    /** A brother handed us a mail. */
    private fun receive(from: Session, raw: NetMail) {
        // The sender and date always come from the session and the clock, so whatever the incoming
        // mail says about them is replaced.
        val mail = raw.copy(from = from.loginId, date = clock.now())
        // Mail ids are only unique per sender, so the key pairs the sender's login with the id;
        // two senders may reuse an id.
        val dedup = "${from.loginId}/${mail.id}"
        val known = synchronized(seen) { seen.containsKey(dedup) }
        // A repeat is acknowledged again without routing, so a sender retrying after a lost
        // acknowledgement stops resending and nothing is delivered twice.
        if (known) {
            from.send(Wire.Accepted(mail.id))
            return
        }
        val refusal = route(mail)
        if (refusal != null) {
            from.send(Wire.Refused(mail.id, refusal.first, refusal.second))
            return
        }
        // The key is recorded only after routing succeeds, so a refused mail can be sent again
        // under the same id.
        synchronized(seen) { seen[dedup] = true }
        from.send(Wire.Accepted(mail.id))
        // A plain mail to the Master alone, with no copies, goes to the
        // manager's decision.
        if (mail.cc.isEmpty() && mail.bcc.isEmpty() && resolve(mail.to) == listOf("master")) {
            managerDecision(from.loginId, mail)
        }
    }

    private fun deliver(mail: NetMail, recipients: List<String>) {
        for (r in recipients) {
            if (r == "master") {
                toMaster(mail)
                for (s in sessions["master"].orEmpty()) s.send(Wire.Deliver(mail))
            } else {
                update { s -> s.copy(queue = s.queue + Queued(recipient = r, mail = mail)) }
            }
        }
        // Push the new mail to recipients who are connected, or hand it over.
        recipients.filter { it != "master" }.forEach(::flushQueue)
    }

    /**
     * Deliver whatever is queued for [login] if they are connected now;
     * otherwise hand it to the other side, if there is one.
     */
    fun flushQueue(login: String) {
        val live = sessions[login].orEmpty()
        val waiting = state.queue.filter { it.recipient == login }
        if (live.isNotEmpty()) {
            for (q in waiting) for (s in live) s.send(Wire.Deliver(q.mail))
            return
        }
        // Not connected here: drop from the queue only what the other side took.
        val send = side ?: return
        // A handover that throws counts as not taken, so that mail stays queued.
        val handed = waiting
            .filter { q -> runCatching { send(login, q.mail) }.getOrDefault(false) }
            .map { it.mail.id }.toSet()
        // Removal matches both id and recipient, so the same mail still queued for other
        // recipients is kept.
        if (handed.isNotEmpty()) update { s ->
            s.copy(queue = s.queue.filterNot { it.mail.id in handed && it.recipient == login })
        }
    }

    // --- the master sends ---

    /** Mail the Master addresses to someone else. */
    fun sendAsMaster(
        to: String,
        subject: String,
        body: String,
        files: List<NetFile> = emptyList(),
        forwardOf: String = "",
        ref: String = "",
        ack: String = "",
        importance: Int = 0,
        cc: String = "",
        bcc: String = "",
        asGroup: String = "",
    ): NetMail {
        val mail = NetMail(
            id = newId(), from = "master", to = to.trim(), subject = subject,
            body = body, date = clock.now(), files = files,
            forwardOf = forwardOf, ref = ref, ack = ack, importance = importance,
            cc = cc.trim(), bcc = bcc.trim(), asGroup = asGroup.trim(),
        )
        val refusal = route(mail)
        // A refusal becomes an IllegalArgumentException carrying its reason, minus any trailing
        // period.
        require(refusal == null) { refusal!!.second.removeSuffix(".") }
        return mail
    }

    // --- directory ---

    /** Add a login ID; a blank name falls back to the ID itself. */
    fun addMember(loginId: String, name: String, role: Role = Role.CREW): HubMember {
        // The ID is trimmed and lowercased before the pattern check, so "Ann" and "ann" are the
        // same ID.
        val id = loginId.trim().lowercase()
        require(LOGIN.matches(id)) { "A login ID is 2 to 32 letters, digits, dots, dashes or underscores, starting with a letter or digit" }
        require(id != "master" && role != Role.MASTER) { "There is only one Master" }
        // Group addresses share the namespace with login IDs.
        require(
            state.members.none { it.loginId == id } &&
                state.groups.none { strip(it.address) == id }
        ) { "$id is already used" }
        val m = HubMember(id, name.trim().ifBlank { id }, role)
        update { it.copy(members = it.members + m) }
        event("Login ID created", mapOf("loginId" to id, "role" to role.name))
        broadcastDirectory()
        return m
    }

    /** Makes a one-hour pairing code for an active, non-Master login ID. */
    fun invite(loginId: String, host: String): PairingInvite {
        val m = state.members.firstOrNull { it.loginId == loginId && it.active && it.role != Role.MASTER }
            ?: throw IllegalArgumentException("No ID $loginId")
        val token = (1..10).map { "23456789ABCDEFGHJKLMNPQRSTUVWXYZ"[random.nextInt(32)] }.joinToString("")
        // 60 * 60_000 ms = 3,600,000 ms, one hour.
        val exp = clock.now() + 60 * 60_000L
        update { it.copy(invites = it.invites + Invite(token, m.loginId, m.role, exp)) }
        event("Pairing invitation made", mapOf("loginId" to m.loginId))
        // A port of zero or less falls back to 7420.
        return PairingInvite(host, port.takeIf { it > 0 } ?: 7420, fingerprint, token, m.loginId, exp)
    }

    /** Lock someone out -- the address stays taken. */
    fun revoke(loginId: String) {
        require(loginId != "master") { "The Master can't be revoked" }
        // The member is only marked inactive, not removed, so addMember still finds the ID taken;
        // an unknown ID changes nothing.
        update { it.copy(members = it.members.map { m -> if (m.loginId == loginId) m.copy(active = false) else m }) }
        // Any open sessions for the ID are removed and closed.
        sessions.remove(loginId)?.forEach { it.close() }
        dropUnpaired()
        event("Login ID stopped", mapOf("loginId" to loginId))
        broadcastDirectory()
    }

    fun editMember(loginId: String, name: String, role: Role) {
        require(loginId != "master" && role != Role.MASTER) { "The Master's ID can't be changed here" }
        require(state.members.any { it.loginId == loginId }) { "No ID $loginId" }
        update { s ->
            s.copy(
                members = s.members.map {
                    if (it.loginId == loginId) it.copy(name = name.trim(), role = role) else it
                },
            )
        }
        event("Login ID changed", mapOf("loginId" to loginId, "role" to role.name))
        broadcastDirectory()
    }

    fun resume(loginId: String) {
        // Only a stopped member can be resumed; an active or unknown ID throws.
        require(state.members.any { it.loginId == loginId && !it.active }) { "$loginId is not stopped" }
        update { it.copy(members = it.members.map { m -> if (m.loginId == loginId) m.copy(active = true) else m }) }
        event("Login ID resumed", mapOf("loginId" to loginId))
        broadcastDirectory()
    }

    companion object {
        private val LOGIN = Regex("[a-z0-9][a-z0-9._-]{1,31}")
    }
}
