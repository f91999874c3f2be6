package com.dalrerio.mail.core.net

import com.dalrerio.mail.core.text.Words
import com.dalrerio.mail.core.time.Clock
import kotlinx.serialization.json.Json
import java.util.Locale

class Hub(
    private val clock: Clock,
    private val event: (String, Map<String, String>) -> Unit,
    private val adminCode: ((String) -> Boolean)?,
    private val screen: (OutsideMail) -> String,
    initialState: HubState,
) : AutoCloseable {

    @Volatile
    var state: HubState = initialState
        private set

    private val lock = Any()

    /**
     * Handles an admin change sent from another device: checks the caller and the admin code,
     * applies one named change and reports the outcome.
     */
    private fun adminAsk(s: Session, w: Wire.AdminAsk): Wire.AdminResult {
        fun no(why: String) = Wire.AdminResult(w.id, false, why)

        // The Master check comes first, so other IDs learn nothing about which changes exist and
        // cannot even view.
        if (s.loginId != MASTER) {
            event("Refused admin change: not the Master", mapOf(
                "loginId" to s.loginId,
                "op" to w.op,
                "device" to DeviceIdentity.shortForm(s.device)
            ))
            return no("Only the Master can make admin changes.")
        }
        if (w.op !in AdminOps.ALL) {
            // Caps how much of the unknown name is echoed back.
            return no("Unknown admin change ${w.op.take(40)}.")
        }
        // Viewing needs no admin code, and it still works when this hub takes no remote changes.
        if (w.op == "view") {
            return Wire.AdminResult(w.id, true, "",
                adminJson.encodeToString(AdminView.serializer(), adminView()))
        }
        // Without a verifier every change except view is refused.
        val verify = adminCode
            ?: return no("This hub does not take admin changes from other PCs. Make them on the hub PC.")
        val now = clock.now()
        // The lock check, the code check and the fail counter update run under one lock, so two
        // requests at once cannot both read the same count and skip a step toward the lockout.
        synchronized(lock) {
            val locked = state.adminLockedUntil
            if (locked > now) {
                return no("Admin changes from other devices are locked after five wrong codes. Try again in " +
                    Words.n((locked - now + 59_999) / 60_000, "minute") + ".")
            }
            // A blank code never reaches the verifier, and a verifier that throws counts as a
            // wrong code.
            val ok = w.code.isNotBlank() && runCatching { verify(w.code) }.getOrDefault(false)
            if (!ok) {
                val fails = state.adminFails + 1
                val lockNow = fails >= 5
                // Five wrong codes lock remote admin for 15 minutes.
                update {
                    // Reaching five wrong codes resets the count to zero, so five more wrong codes
                    // are needed after the lock ends.
                    it.copy(
                        adminFails = if (lockNow) 0 else fails,
                        adminLockedUntil = if (lockNow) now + 15 * 60_000L else it.adminLockedUntil
                    )
                }
                event(if (lockNow) "Remote admin locked after five wrong codes"
                      else "Wrong authenticator code for an admin change", mapOf(
                    "op" to w.op,
                    "device" to DeviceIdentity.shortForm(s.device)
                ))
                return no(if (lockNow) "Wrong code. Admin changes from other devices are now locked for 15 minutes."
                          else "Wrong authenticator code (${5 - fails} more tries before it locks).")
            }
            // A right code clears earlier wrong codes. The state is only written when there is
            // something to clear.
            if (state.adminFails != 0) {
                update { it.copy(adminFails = 0) }
            }
        }

        val a = w.args
        fun arg(k: String): String = a[k].orEmpty().trim()
        val id = arg("loginId").lowercase(Locale.ROOT)

        // Any exception from a change becomes a refused result carrying its message, and then no
        // success event is logged.
        return runCatching {
            val msg = when (w.op) {
                "standby" -> {
                    setStandby(id, arg("on").toBoolean())
                    if (arg("on").toBoolean()) "$id is the standby." else "$id is no longer the standby."
                }
                "group-remove" -> {
                    removeGroup(arg("address"))
                    "Group ${arg("address")} removed."
                }
                "outside-rule" -> {
                    // The Master cannot be the target of this rule.
                    require(state.members.any { it.loginId == id && it.role != Role.MASTER }) { "No ID $id" }
                    val needed = arg("needed").toBoolean()
                    // Turning approval off also clears the approver.
                    if (!needed) setApprover(id, "")
                    setOutsideApproval(id, needed)
                    if (needed) "Outside mail from $id waits for approval."
                    else "Outside mail from $id goes without approval."
                }
                "group-set" -> {
                    // The old group supplies head and reply hours when those keys are missing. A
                    // head key that is present but blank clears the head. A reply hours value that
                    // is not a number falls back to the old value, then to 24.
                    val old = state.groups.firstOrNull { strip(it.address) == strip(arg("address")) }
                    setGroup(
                        arg("address"),
                        arg("name"),
                        arg("members").split(',', ';').map { it.trim() }.filter { it.isNotEmpty() },
                        arg("role").toBoolean(),
                        a["head"]?.trim() ?: old?.head ?: "",
                        a["replyHours"]?.toIntOrNull() ?: old?.replyHours ?: 24
                    )
                    "Group ${arg("address")} saved."
                }
                "create" -> {
                    val pw = a["password"] ?: ""
                    // An empty password is allowed and creates the member without one.
                    require(pw.isEmpty() || pw.length >= 10) { "The password needs 10 characters or more." }
                    val m = addMember(id, arg("name"),
                        runCatching { Role.valueOf(arg("role").uppercase(Locale.ROOT)) }.getOrDefault(Role.CREW))
                    if (pw.isNotEmpty()) setPassword(m.loginId, pw)
                    "${m.loginId} created" + (if (pw.isNotEmpty()) " with its password" else "") + "."
                }
                "delete" -> {
                    // The confirmation must match the ID, ignoring case.
                    require(arg("confirm").lowercase(Locale.ROOT) == id) { "Type $id to confirm" }
                    deleteMember(id)
                    "$id deleted."
                }
                "invite" -> invite(id, arg("host")).uri
                "revoke-device" -> {
                    val m = state.members.firstOrNull { it.loginId == id }
                        ?: throw IllegalArgumentException("No ID $id")
                    // A device can be named by its full fingerprint or its short form, ignoring
                    // case.
                    val fp = m.devices.firstOrNull {
                        it.equals(arg("device"), true) ||
                            DeviceIdentity.shortForm(it).equals(arg("device"), true)
                    } ?: throw IllegalArgumentException("No such device on $id")
                    revokeDevice(id, fp)
                    "Device unpaired from $id."
                }
                "remote" -> {
                    // "7, 1,1,9,x" becomes [1, 7]. If nothing valid is left, the default days of
                    // RemoteRule are used.
                    val days = arg("days").split(',')
                        .mapNotNull { it.trim().toIntOrNull() }
                        .filter { it in 1..7 }
                        .distinct()
                        .sorted()
                    // Accepts "8:00" or "08:00" for hours 0 to 23.
                    val t = Regex("^([01]?\\d|2[0-3]):[0-5]\\d$")
                    require(arg("from").isEmpty() || t.matches(arg("from"))) { "Write the start time as 08:00" }
                    require(arg("to").isEmpty() || t.matches(arg("to"))) { "Write the end time as 18:00" }
                    require(state.members.any { it.loginId == id && it.role != Role.MASTER }) { "No ID $id" }
                    val r = RemoteRule(
                        arg("allowed").toBoolean(),
                        days.ifEmpty { RemoteRule().days },
                        arg("from").ifBlank { "08:00" },
                        arg("to").ifBlank { "18:00" }
                    )
                    setRemoteRule(id, r)
                    if (r.allowed) "$id may work remotely ${r.label}." else "$id may not work remotely."
                }
                "resume" -> {
                    resume(id)
                    "$id resumed."
                }
                "return" -> {
                    returnToSender(arg("id"), arg("note"))
                    "Returned to the sender."
                }
                "signin" -> {
                    setSignIn(id, SignInRule(
                        arg("mode").ifBlank { "password" },
                        arg("deviceAdmin").ifBlank { "password" }
                    ))
                    "Sign-in rule set for $id."
                }
                "unlock" -> {
                    require(state.members.any { it.loginId == id }) { "No ID $id" }
                    unlock(id)
                    "$id unlocked."
                }
                "approve" -> {
                    val p0 = state.outside.firstOrNull { it.mail.id == arg("id") && it.state == "waiting" }
                        ?: throw IllegalArgumentException("Nothing waiting with that id")
                    val hits = runCatching { screen(p0.mail) }.getOrDefault("")
                    if (hits.isNotBlank()) {
                        // A sanctions hit can only be overridden with a written reason.
                        require(arg("note").isNotBlank()) {
                            "Sanctions screening: $hits. To send anyway, write why in the note."
                        }
                        event("Outside mail approved despite a sanctions hit", mapOf(
                            "from" to p0.mail.from,
                            "to" to p0.mail.to,
                            "subject" to p0.mail.subject,
                            "hits" to hits,
                            "why" to arg("note")
                        ))
                    }
                    val p = approve(p0.mail.id)
                    if (p.state == "sent") "Sent." else "Not sent: ${p.note}"
                }
                "handover" -> {
                    val keep = arg("keep").split(',').map { it.trim() }.filter { it.isNotEmpty() }
                    val m = state.members.firstOrNull { it.loginId == id }
                        ?: throw IllegalArgumentException("No ID $id")
                    // Keep entries that match no device of this member are ignored.
                    val full = m.devices.filter { fp ->
                        keep.any { it.equals(fp, true) || it.equals(DeviceIdentity.shortForm(fp), true) }
                    }.toSet()
                    val r = handOver(
                        id,
                        arg("name"),
                        a["password"] ?: "",
                        full,
                        arg("note"),
                        MASTER,
                        arg("title").ifBlank { "Crew change" },
                        arg("boss").ifBlank { "Master" }
                    )
                    "${arg("title").ifBlank { "Crew change" }} done: $id is now ${r.toName}."
                }
                "edit" -> {
                    val m = state.members.firstOrNull { it.loginId == id }
                        ?: throw IllegalArgumentException("No ID $id")
                    editMember(id, arg("name").ifBlank { m.name },
                        runCatching { Role.valueOf(arg("role").uppercase(Locale.ROOT)) }.getOrDefault(m.role))
                    "$id changed."
                }
                "stop" -> {
                    revoke(id)
                    "$id stopped."
                }
                "retry" -> {
                    val p = retry(arg("id"))
                    if (p.state == "sent") "Sent." else "Still not sent: ${p.note}"
                }
                "approver" -> {
                    require(state.members.any { it.loginId == id && it.role != Role.MASTER }) { "No ID $id" }
                    setApprover(id, arg("approver"))
                    if (arg("approver").isBlank()) "Outside mail from $id waits for the Master."
                    else "Outside mail from $id waits for ${arg("approver").lowercase(Locale.ROOT)}."
                }
                "password" -> {
                    setPassword(id, a["password"] ?: "")
                    if (a["password"].isNullOrBlank()) "Password removed for $id." else "Password set for $id."
                }
                else -> throw IllegalArgumentException("Unknown admin change")
            }
            event("Admin change by master from another PC", mapOf(
                "by" to MASTER,
                "op" to w.op,
                "loginId" to id,
                "group" to arg("address"),
                "device" to DeviceIdentity.shortForm(s.device)
            ).filterValues { it.isNotEmpty() })
            Wire.AdminResult(w.id, true, msg)
        }.getOrElse { no(it.message ?: "Not done") }
    }

    companion object {
        /** The Master's member ID. */
        const val MASTER = "master"

        private val adminJson = Json { encodeDefaults = true }
    }
}
