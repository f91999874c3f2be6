package com.dalrerio.mail.core.net

import com.dalrerio.mail.core.records.PasswordHash
import com.dalrerio.mail.core.text.Words
import com.dalrerio.mail.core.time.Clock
import java.util.NoSuchElementException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class Hub(
    store: NetworkStore,
    private val clock: Clock,
    private val event: (String, Map<String, String>) -> Unit = { _, _ -> },
) : AutoCloseable {

    @Volatile private var state: HubState = store.load()
    private val lock = Any()

    // Live sessions per login ID; a login can hold several at once.
    private val sessions = ConcurrentHashMap<String, CopyOnWriteArrayList<Session>>()

    // Relayed mail already taken in, keyed by login ID and mail ID.
    private val seen = object : LinkedHashMap<String, Boolean>() {}

    @Volatile private var saveProblem: String? = null

    /** Records that the login was seen now. */
    private fun seen(login: String) {
        val now = clock.now()
        update { st ->
            st.copy(members = st.members.map {
                if (it.loginId == login) it.copy(lastSeenAt = now) else it
            })
        }
    }

    fun health(now: Long = clock.now()): HubHealth {
        // Reads the volatile state once, so the whole report comes from one snapshot.
        val st = state
        val on = online
        // The Master is left out of the member list, while queueDepth still counts the whole
        // queue.
        return HubHealth(
            network = st.network,
            port = port,
            members = st.members.filter { it.role != Role.MASTER }.map { m ->
                DeviceHealth(
                    loginId = m.loginId,
                    name = m.name,
                    online = m.loginId in on,
                    lastSeenAt = m.lastSeenAt,
                    queued = st.queue.count { it.recipient == m.loginId },
                    devices = m.devices.size,
                    locked = m.lockedUntil > now,
                    standby = m.standby,
                    relayed = sessions[m.loginId].orEmpty().any { it.remote },
                )
            },
            queueDepth = st.queue.size,
            pendingOutside = st.outside.count { it.state == "waiting" },
            saveProblem = saveProblem,
            standbyHolder = st.members.firstOrNull { it.standby && it.active }
                ?.loginId,
            lastSnapshotAt = st.lastSnapshotAt,
            legacy = st.legacy.size,
        )
    }

    /** Checks a login's network password. Returns null when it is accepted,
     *  else an error code and a message. */
    fun checkPassword(loginId: String, password: String): Pair<String, String>? {
        // Holding the lock makes reading failedTries and writing its increment one step for
        // concurrent checks, so two wrong passwords at once count as two tries.
        synchronized(lock) {
            val member = state.members.firstOrNull { it.loginId == loginId }
                ?: return "NET-002" to "There is no $loginId on this network."
            // Blank means the check is off for this login.
            if (member.passwordHash.isBlank()) return null
            val now = clock.now()
            if (member.lockedUntil > now) {
                // Rounds up to whole minutes, so any time left shows as at least one: 61_000 ms
                // left gives (61_000 + 59_999) / 60_000 = 2 minutes.
                val minutes = (member.lockedUntil - now + 59_999) / 60_000
                return "NET-007" to
                    "$loginId is locked after five wrong passwords. " +
                    "Try again in ${Words.n(minutes, "minute")}, or ask the Master."
            }
            // An empty password is never compared with the hash.
            if (password.isNotEmpty() && PasswordHash.check(
                    password.toCharArray(), member.passwordHash)) {
                // Only writes when there is something to reset, so a right password with no
                // earlier failures changes no state.
                if (member.failedTries > 0) update { st ->
                    st.copy(members = st.members.map {
                        if (it.loginId == loginId) it.copy(failedTries = 0,
                            lockedUntil = 0) else it
                    })
                }
                return null
            }
            // An empty password is refused without counting as a wrong try.
            if (password.isEmpty())
                return "NET-006" to "Type the password for $loginId."
            val tries = member.failedTries + 1
            // The fifth wrong try locks the login for 15 minutes from now, and the lock time is
            // kept as it was before that.
            val lockNow = tries >= 5
            update { st ->
                st.copy(members = st.members.map {
                    if (it.loginId == loginId) it.copy(failedTries = tries,
                        lockedUntil = if (lockNow) now + 15 * 60_000
                        else it.lockedUntil) else it
                })
            }
            event(if (lockNow) "Login ID locked after five wrong passwords"
                else "Wrong network password",
                mapOf("loginId" to loginId, "tries" to tries.toString()))
            return if (lockNow)
                "NET-007" to
                    "$loginId is now locked for 15 minutes after " +
                    "five wrong passwords."
            else "NET-006" to
                "Wrong password for $loginId (${5 - tries} more " +
                "tries before it locks)."
        }
    }

    /** Sets how one login, other than the Master, signs in on this network. */
    fun setSignIn(loginId: String, rule: SignInRule) {
        val m = state.members.firstOrNull {
            it.loginId == loginId && it.role != Role.MASTER
        } ?: throw IllegalArgumentException("No ID $loginId")
        // Only these mode and deviceAdmin values are accepted, and anything else throws
        // IllegalArgumentException before any state changes.
        require(rule.mode in setOf("password", "own")) { "Unknown sign-in rule" }
        require(rule.deviceAdmin in setOf("password", "master")) {
            "Unknown sign-in rule"
        }
        // Every mode but "own" signs in with the network password, so one
        // has to be set.
        if (rule.mode != "own")
            require(m.passwordHash.isNotBlank()) {
                "Set a password for $loginId first: it is what the person " +
                "signs in with"
            }
        update { st ->
            st.copy(members = st.members.map {
                if (it.loginId == loginId) it.copy(
                    signInMode = rule.mode,
                    deviceAdmin = rule.deviceAdmin,
                    outsideApproval = rule.outsideApproval,
                    outsideRule = rule.outsideRule,
                    remoteRule = rule.remoteRule,
                    signedOutTo = if (rule.mode != "own") ""
                        else it.signedOutTo,
                    failedTries = 0, lockedUntil = 0,
                ) else it
            })
        }
        event("Sign-in rule set", mapOf("loginId" to loginId,
            "rule" to rule.label))
    }

    /** Set (or, when blank, remove) a login's network password. */
    fun setPassword(loginId: String, password: String) {
        require(state.members.any { it.loginId == loginId }) {
            "No ID $loginId"
        }
        // A blank password stores an empty hash, which checkPassword treats as the check being
        // off.
        val hash = if (password.isBlank()) "" else PasswordHash.make(
            password.toCharArray())
        update { st ->
            st.copy(members = st.members.map {
                if (it.loginId == loginId) it.copy(passwordHash = hash,
                    failedTries = 0, lockedUntil = 0) else it
            })
        }
        event(if (hash.isEmpty()) "Network password removed"
            else "Network password set",
            mapOf("loginId" to loginId))
    }

    /** Lift a lockout without waiting it out. */
    fun unlock(loginId: String) {
        update { st ->
            st.copy(members = st.members.map {
                if (it.loginId == loginId) it.copy(failedTries = 0,
                    lockedUntil = 0) else it
            })
        }
        event("Login ID unlocked", mapOf("loginId" to loginId))
    }

    /** Take one device off a login's list and close its sessions. */
    fun revokeDevice(loginId: String, fingerprint: String) {
        // The member flag is cleared only when the fingerprint was actually on the list.
        update { st ->
            st.copy(members = st.members.map { m ->
                if (m.loginId != loginId) m
                else m.copy(devices = m.devices.filterNot { it == fingerprint },
                    member = if (fingerprint in m.devices) false else m.member)
            })
        }
        // Close every session of that device.
        sessions[loginId]?.let { list ->
            list.filter { it.device == fingerprint }.forEach {
                // filter works on a copy, so removing from the live list inside this loop does not
                // disturb it.
                it.close()
                sessions[loginId]?.remove(it)
            }
        }
        dropUnpaired()
        event("Device revoked", mapOf("loginId" to loginId,
            "device" to DeviceIdentity.shortForm(fingerprint)))
    }

    /** Set whether outside mail of a login needs approval. */
    fun setOutsideApproval(loginId: String, needed: Boolean) {
        update { st -> st.copy(members = st.members.map {
            if (it.loginId == loginId) it.copy(outsideApproval = needed) else it
        }) }
        event(if (needed) "Outside mail needs approval"
            else "Outside mail goes without approval", mapOf("loginId" to loginId))
    }

    /** Set when and whether a login may work remotely. */
    fun setRemoteRule(loginId: String, rule: RemoteRule) {
        update { st -> st.copy(members = st.members.map {
            if (it.loginId == loginId) it.copy(remoteRule = rule) else it
        }) }
        event(if (rule.allowed) "Remote work allowed" else "Remote work not allowed",
            mapOf("loginId" to loginId, "when" to rule.label))
    }

    /** Set the e-mail address of a login. */
    fun setEmail(loginId: String, email: String) {
        update { st ->
            st.copy(members = st.members.map {
                // Stored trimmed.
                if (it.loginId == loginId) it.copy(email = email.trim()) else it
            })
        }
    }

    /**
     * Hand a signed message to this network. Returns the loginId it was
     * accepted for, or null when it cannot be opened or carries no mail.
     */
    fun relayIn(body: String): String? {
        val st = state
        // Only signatures from a device listed for some member can be decoded, and anything else
        // returns null.
        val (env, fp) = SignedMail.decode(body) { f ->
            st.members.any { f in it.devices }
        } ?: return null
        for (m in st.members) {
            // The first active member holding the device takes the mail, and inactive members are
            // skipped.
            if (m.active && fp in m.devices) {
                val mail = SignedMail.relayMail(env) ?: return null
                val forIt = mail.copy(loginId = m.loginId)
                // Do not deliver the same message twice.
                val key = "${m.loginId}/${forIt.id}"
                // A repeat returns the login ID without routing again.
                if (synchronized(seen) { seen.containsKey(key) })
                    return m.loginId
                if (route(forIt) != null) return m.loginId
                // The key is recorded only when route returns null, so a message for which route
                // returned something is not marked seen and can come through again.
                synchronized(seen) { seen[key] = true }
                event("Message received by mail relay",
                    mapOf("loginId" to m.loginId, "to" to forIt.to))
                return m.loginId
            }
        }
        // Reached when only inactive members hold the signing device, and then this throws instead
        // of returning null.
        throw NoSuchElementException(
            "Collection contains no element matching the predicate.")
    }

}
