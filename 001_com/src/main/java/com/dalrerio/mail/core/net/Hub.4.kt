package com.dalrerio.mail.core.net

import com.dalrerio.mail.core.time.Clock
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The Hub — the one process that owns the state of a messaging network.
 *
 * It keeps the ledger of who is a member, which messages are still waiting for
 * them, and which outside messages wait for an approver. When a member has been
 * away long enough, the Hub relays their waiting messages to their outside address.
 *
 * The Hub also handles outside mail. Members send their outside messages to the
 * Hub; it holds each one until it is approved, or returned to the sender by the
 * approver, and tells the sender what became of it.
 */
class Hub(
    private val clock: Clock,
    private val event: (String, Map<String, String>) -> Unit = { _, _ -> },
    initial: HubState = HubState(),
) : AutoCloseable {

    /** The current, coherent snapshot of the Hub's state. */
    @Volatile
    var state: HubState = initial
        private set

    /** The live connections of each member. */
    private val sessions = ConcurrentHashMap<String, CopyOnWriteArrayList<Session>>()

    // -- the mail relay: queued messages for members who are away go out to their
    // -- outside address.

    /**
     * One mail relay pass. Relays queued messages that have not been relayed yet,
     * for recipients who have an outside address, no live connection, and were
     * last seen at least [afterMs] ago. Returns each relayed [NetMail] paired with
     * the recipient [HubMember].
     */
    fun relayOut(afterMs: Long = 10 * 60 * 1000L): List<Pair<HubMember, NetMail>> {
        // One timestamp serves both the away check and the relayedAt mark, so each message marked
        // in this pass carries the same time.
        val now = clock.now()
        // Read the state once so the filter and the member lookup below see the same members.
        val st = state
        val due = st.queue
            .filter { q ->
                val member = st.members.firstOrNull { it.loginId == q.recipient }
                // relayedAt of 0 means not yet relayed. A marked message is skipped on later
                // passes until gotByRelay drops it.
                member != null && q.relayedAt == 0L && member.email.isNotBlank()
                    && (sessions[member.loginId]?.isEmpty() != false)
                    && (now - member.lastSeenAt) >= afterMs
            }
        // With nothing due, neither the state nor the event log is touched.
        if (due.isEmpty()) return emptyList()
        // the list of due messages is filtered to each recipient's member
        // earlier, so each of these lookups found a member — no filter on a second lookup.
        update { s ->
            s.copy(
                queue = s.queue.map {
                    // Entries are matched by value against the snapshot taken above.
                    if (it in due) it.copy(relayedAt = now) else it
                },
            )
        }
        for (it in due) {
            event("Message sent by mail relay",
                mapOf("loginId" to it.recipient, "subject" to it.mail.subject))
        }
        return due.map { q -> st.members.first { it.loginId == q.recipient } to q.mail }
    }

    /**
     * Record that [login] got message [id] through the mail relay (see [relayOut])
     * — drops this recipient's copy from the queue.
     */
    fun gotByRelay(login: String, id: String) {
        // Only this recipient's copy goes. Other recipients of the same mail keep theirs, and an
        // unknown pair changes nothing.
        update { s ->
            s.copy(
                queue = s.queue.filterNot { it.recipient == login && it.mail.id == id },
            )
        }
    }

    /**
     * Set [loginId]'s presence. A value not in [PRESENCE] clears it to "".
     * Broadcasts the change to the network.
     */
    fun setPresence(loginId: String, presence: String) {
        // For example, a presence outside PRESENCE such as "gone" is stored as "".
        val p = if (presence in PRESENCE) presence else ""
        update { s ->
            s.copy(
                members = s.members.map { m ->
                    if (m.loginId == loginId) m.copy(presence = p) else m
                },
            )
        }
        // Broadcast after the update so the directory carries the new presence.
        broadcastDirectory()
    }

    // -- outside messages: mail from members to outside addresses, held until it
    // -- is approved.

    /**
     * An outside message from member [loginId]. The Hub records it as waiting,
     * tells the sender, and either approves it at once (members who need no
     * approval, and the Master) or asks their approver to decide.
     */
    fun outside(loginId: String, raw: OutsideMail) {
        // The sender and send time come from the Hub, not the client, so a client cannot send as
        // another member.
        val mail = raw.copy(from = loginId, sentAt = clock.now())
        val prior = state.outside.firstOrNull { it.mail.id == mail.id }
        // a client resending a mail the Hub already recorded.
        if (prior != null) {
            // A resend that reuses another sender's id is dropped without reply.
            if (prior.mail.from != loginId) return
            // A failed mail is tried again. Any other state is only reported back, and the mail is
            // not recorded twice.
            if (prior.state == "failed") runCatching { retry(mail.id) }
            else sessions[loginId]?.forEach { it.send(Wire.OutsideState(prior.mail.id, prior.state, prior.note)) }
            return
        }
        val me = state.members.firstOrNull { it.loginId == loginId }
        // No member record, or no approver set, gives "", which is the Master.
        val wanted = me?.approver ?: ""
        // a logged pick that no longer names an active member is dropped, not trusted.
        val approver = wanted.takeIf { a -> state.members.any { it.loginId == a && it.active } } ?: ""
        update { st ->
            st.copy(outside = st.outside + PendingOutside(
                mail    = mail,
                state   = "waiting",
                approver = approver,
            ))
        }
        // the sender's client only needs to know the Hub has the mail.
        sessions[loginId]?.forEach {
            it.send(Wire.OutsideState(mail.id, "waiting"))
        }
        event("Outside mail waiting for approval",
            mapOf("from" to loginId, "to" to mail.to, "subject" to mail.subject, "approver" to approver))
        // the Master and members who need no approval are never asked.
        if ((me == null || me.outsideNeedsApproval) && loginId != "master") {
            // the approver decides from their mail: the message names the
            // subjects that approve or return it.
            if (approver.isNotEmpty())
                // The request comes from "master", and id2 links it back to the waiting mail.
                deliver(NetMail(
                    id = newId(), from = "master", to = approver,
                    subject = "Approve ${mail.id}: ${mail.subject}",
                    body = "From $loginId to ${mail.to}" +
                        (if (mail.cc.isNotBlank()) " (cc ${mail.cc})" else "") +
                        (if (mail.bcc.isNotBlank()) " (bcc ${mail.bcc})" else "") +
                        "\n\n${mail.body}\n\n" +
                        "To let it go out, use Approve on this message (or send the Master a message with the subject \"Approve ${mail.id}\"). " +
                        "To send it back, use Return and write the reason (or the subject \"Return ${mail.id}\" with the reason as the message).",
                    sentAt = clock.now(), id2 = mail.id,
                ), listOf(approver))
        } else {
            // the Master, or a member with no approval needed — approved at once.
            // It is still recorded as "waiting" first.
            runCatching { approve(mail.id) }
        }
    }

    /**
     * Set who approves [loginId]'s outside messages — "" is the Master. Any other
     * choice must be an active member who is not the Master and not [loginId]
     * itself; otherwise it is rejected.
     */
    fun setApprover(loginId: String, approver: String) {
        // The choice is normalised first, so " Bob " is stored as "bob".
        val a = approver.trim().lowercase()
        val valid = a.isEmpty() || (a != loginId
            && state.members.any { it.loginId == a && it.active && it.role != Role.MASTER })
        require(valid) { "No ID $a to approve for $loginId" }
        update { s ->
            s.copy(
                members = s.members.map { m ->
                    if (m.loginId == loginId) m.copy(approver = a) else m
                },
            )
        }
        event(if (a.isEmpty()) "Outside mail approved by the Master" else "Outside mail approved by a manager",
            mapOf("loginId" to loginId, "approver" to a))
    }

    /**
     * A manager acts on an outside message by mail: the subject approves it,
     * or sends it back with the reason written as the message's body. It is
     * ignored unless [from] is the approver of a waiting outside message with that id.
     */
    private fun managerDecision(from: String, mail: NetMail) {
        // The match is case-insensitive and allows leading spaces, but must start the subject.
        // "Approve A1 ok" matches, while "Re: Approve A1" does not.
        val m = Regex("""(?i)^\s*(approve|return)\s+([A-Za-z0-9]+)""").find(mail.subject) ?: return
        // Only waiting mail can be decided, so a second decision on the same id is ignored.
        val pending = state.outside.firstOrNull { it.mail.id == m.groupValues[2] && it.state == "waiting" } ?: return
        // only the approver the mail was sent to may decide.
        if (pending.approver != from) return
        // A failing approve or return is swallowed, and the decision event is still logged.
        runCatching {
            if (m.groupValues[1].equals("approve", true)) approve(pending.mail.id)
            else returnToSender(pending.mail.id, mail.body.trim().ifBlank { "Returned by $from" })
        }
        event("Manager decided on outside mail",
            mapOf("by" to from, "subject" to pending.mail.subject, "decision" to m.groupValues[1].lowercase()))
    }

    /**
     * Promote (or drop) [loginId] as standby Master — who receives the
     * snapshots. Only one.
     */
    fun setStandby(loginId: String, on: Boolean) {
        // The Master can never be standby. An inactive member may be chosen, but sendSnapshot then
        // skips it.
        val valid = state.members.any { it.loginId == loginId && it.role != Role.MASTER }
        require(valid) { "No ID $loginId" }
        update { s ->
            // promote one, demote any other.
            s.copy(
                members = s.members.map { m ->
                    when {
                        m.loginId == loginId -> m.copy(standby = on)
                        // Turning one on clears every other, while turning one off touches only
                        // that member.
                        on -> m.copy(standby = false)
                        else -> m
                    }
                },
            )
        }
        event(if (on) "Standby Master set" else "Standby Master removed",
            mapOf("loginId" to loginId))
    }

    /**
     * Send a sealed snapshot to the standby Master, if one is set, active and
     * online. Returns whether any of its connections took it.
     */
    fun sendSnapshot(sealed: String): Boolean {
        // Only the first active standby counts. An inactive one means no snapshot is sent.
        val standby = state.members.firstOrNull { it.standby && it.active } ?: return false
        val session = sessions[standby.loginId]?.takeIf { it.isNotEmpty() } ?: return false
        val now = clock.now()
        // any stops at the first connection whose send succeeds, so at most one connection gets
        // the snapshot.
        val ok = session.any { it.send(Wire.Snapshot(sealed, now)) }
        if (ok) {
            // lastSnapshot moves only when a connection took the snapshot.
            update { it.copy(lastSnapshot = now) }
            event("Snapshot sent to the standby", mapOf("loginId" to standby.loginId))
        }
        return ok
    }
}
