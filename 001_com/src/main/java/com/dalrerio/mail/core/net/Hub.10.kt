package com.dalrerio.mail.core.net

import com.dalrerio.mail.core.time.Clock
import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class Hub(
    private val store: HubStore,
    private val clock: Clock,
    private val recvMail: (NetMail) -> Unit = {},
    private val outsideMail: (OutsideMail) -> Unit = {},
    private val lookupOutside: (String, Map<String, String>) -> Unit = { _, _ -> },
    private val screen: (OutsideMail) -> String = { "" },
) : AutoCloseable {
    // Each loginId maps to its open sessions. Copy-on-write lists let a broadcast iterate while
    // sessions are added or removed.
    private val sessions = ConcurrentHashMap<String, CopyOnWriteArrayList<Session>>()
    private val random = SecureRandom()

    // Reading this before the first assignment throws UninitializedPropertyAccessException.
    @Volatile private lateinit var state: HubState

    /** Snapshot of members, pending outside mail, mail packs and recent handovers for the admin view. */
    fun adminView(): AdminView {
        // The volatile state is read once so the whole view comes from one consistent snapshot,
        // even if state is replaced meanwhile.
        val s = state
        val now = clock.now()
        val present = online
        return AdminView(
            network = s.network,
            members = s.members.map { m ->
                AdminMember(
                    loginId = m.loginId, name = m.name, role = m.role, active = m.active,
                    hasPassword = m.passwordHash.isNotBlank(), locked = m.lockedUntil > now,
                    devices = m.devices, signIn = m.signIn, online = m.loginId in present,
                    remote = m.remote, approver = m.approver,
                    outsideNeedsApproval = m.outsideNeedsApproval, standby = m.standby
                )
            },
            groups = s.groups,
            approvals = s.outside.filter { it.state == "waiting" || it.state == "failed" }
                .map {
                    AdminOutside(
                        it.mail.id, it.mail.from, it.mail.to, it.mail.subject,
                        it.mail.askedAt, it.state, it.note,
                        // The screen only runs for mail still waiting; a failing screen gives "".
                        scan = if (it.state == "waiting")
                            runCatching { screen(it.mail) }.getOrDefault("") else "",
                        cc = it.mail.cc,
                        // What the recipient will read, cut to 4000 characters.
                        body = it.mail.body.take(4000)
                    )
                },
            mailpacks = s.packs.map { it.info },
            handovers = s.handovers.takeLast(50),
        )
    }

    private fun broadcastDirectory() {
        val s = state
        val dir = Wire.Directory(s.members.filter { it.active }.map { it.info }, s.groups)
        // Every open session receives the directory, but the directory itself lists only active
        // members.
        sessions.values.flatten().forEach { it.send(dir) }
    }

    // Each of the 16 characters is drawn from a 32-symbol alphabet, so nextInt(32) reaches every
    // symbol evenly and an id carries 80 random bits.
    private fun newId(): String =
        (1..16).map { "23456789ABCDEFGHJKLMNPQRSTUVWXYZ"[random.nextInt(32)] }.joinToString("")

    private fun adminAskDenied(w: Wire.AdminAsk, reason: String): Wire.AdminResult =
        Wire.AdminResult(w.id, false, reason)

    private fun Map<String, String>.adminAskArg(key: String): String =
        this[key].orEmpty().trim()

    companion object
}

private fun HubMember.loginId(): String = loginId

/** Delivered — remove the queued copy addressed to this recipient. */
private fun dropDelivered(r: String, m: Wire.Got, s: HubState) =
    s.copy(queue = s.queue.filterNot { it.recipient == r && it.mail.id == m.id })

/**
 * If no member has this id, the copied state has the same members.
 */
private fun seenState(id: String, now: Long, s: HubState) =
    s.copy(members = s.members.map { if (it.loginId == id) it.copy(lastSeen = now) else it })

/** Clear the sign-in failure count. */
private fun resetFailures(id: String, s: HubState) =
    s.copy(members = s.members.map { if (it.loginId == id) it.copy(failures = 0) else it })

/** Record the sign-in failure count, or a 15-minute lockout. */
private fun recordFailure(id: String, lock: Boolean, failures: Int, now: Long, s: HubState) =
    s.copy(members = s.members.map {
        // A lock zeroes the count so a fresh run of failures starts after it, and it sets
        // lockedUntil to now plus 900,000 ms (e.g. 1,000,000 becomes 1,900,000). Without a lock,
        // any earlier lockout is kept.
        if (it.loginId == id) it.copy(
            failures = if (lock) 0 else failures,
            lockedUntil = if (lock) now + 15 * 60_000L else it.lockedUntil
        ) else it
    })

/** When this person may sign in. */
private fun withSignIn(id: String, rule: SignInRule, s: HubState) =
    s.copy(members = s.members.map { if (it.loginId == id) it.copy(signIn = rule) else it })

/** Store a new password hash and clear failures and lockout. */
private fun withPassword(id: String, h: String, s: HubState) =
    s.copy(members = s.members.map {
        // A new password also lifts any lockout.
        if (it.loginId == id) it.copy(passwordHash = h, failures = 0, lockedUntil = 0) else it
    })

/** Manual unlock: clear failures and lockout. */
private fun unlockState(id: String, s: HubState) =
    s.copy(members = s.members.map {
        if (id == it.loginId) it.copy(failures = 0, lockedUntil = 0) else it
    })

/** Forget this device fingerprint for the member. */
private fun revokeState(id: String, fp: String, s: HubState) =
    s.copy(members = s.members.map {
        if (id == it.loginId) it.copy(devices = it.devices - fp) else it
    })

/** Whether this member's outside mail needs approval. */
private fun withOutsideApproval(id: String, on: Boolean, s: HubState) =
    s.copy(members = s.members.map {
        if (id == it.loginId) it.copy(outsideNeedsApproval = on) else it
    })

/** Set the member's remote rule. */
private fun withRemoteRule(id: String, rule: RemoteRule, s: HubState) =
    s.copy(members = s.members.map {
        if (id == it.loginId) it.copy(remote = rule) else it
    })
