package com.dalrerio.mail.desktop

import com.dalrerio.mail.core.net.GroupInfo
import com.dalrerio.mail.core.net.MemberClient
import com.dalrerio.mail.core.net.MemberInfo
import com.dalrerio.mail.core.net.NetMail
import java.util.TreeMap

/** Handles the member client's callbacks for the network state. */
internal class NetMemberListener : MemberClient.Listener {
    override fun onStatus(online: Boolean, note: String) {
        Net.status.value = note
        // Otherwise the route is cleared.
        if (!online) {
            // Going dark hands over to the relay, when one is set and the mail link is ready.
            Net.route.value = if (Net.member?.state?.relayAddress.orEmpty().isNotBlank() &&
                com.dalrerio.mail.desktop.MailLink.ready) "relay" else ""
        }
    }

    override fun onRoute(route: String) {
        Net.route.value = route
    }

    override fun onWelcome(me: MemberInfo, members: List<MemberInfo>, groups: List<GroupInfo>) {
        Net.directory.value = members to groups
        Net.me.value = me
        // Keep this PC's own member details on disk.
        runCatching {
            AppData.cipher.writeText(Net.meFile, Net.json.encodeToString(MemberInfo.serializer(), me))
        }
        Net.status.value = "Connected as ${me.loginId}"
        Net.needsPassword.value = null
        // Apply the sign-in details of the member client.
        Net.member?.let { m -> runCatching { Security.applySignIn(m.state.signIn, me.loginId, m.password) } }
        // Each time this PC comes online, it asks for the newest Master lists when screening is on.
        Net.welcomed.value = Net.welcomed.value + 1
        if (Sanctions.prefs.enabled) Net.member?.askLists(Sanctions.store.version())
    }

    /** The hub sent a standby copy; keep it with its time on this PC. */
    override fun onSnapshot(data: String, at: Long) {
        // The file holds the time on its first line and the hub's data after it.
        AppData.cipher.writeText(Net.standbyCopyFile, "$at\n$data")
        Net.record("Standby copy of the hub received", mapOf("at" to at.toString()))
    }

    /** A Company record arrived; pass it on to Company. */
    override fun onCompany(kind: String, version: String, data: String) {
        Company.received(kind, version, data)
    }

    /** The list of shared update files on offer. */
    override fun onUpdateList(files: List<com.dalrerio.mail.core.update.SharedUpdate>) {
        NetShare.offers.value = files
        Net.tellUpdate()
    }

    override fun seatAsk(): com.dalrerio.mail.core.net.Wire.SeatAsk? = com.dalrerio.mail.desktop.LicenceState.seatAsk()

    override fun onSeat(lease: String, sig: String, master: java.security.PublicKey) {
        com.dalrerio.mail.desktop.LicenceState.onSeat(lease, sig, master)
    }

    override fun onSeatRefused(reason: String, licenceText: String) {
        com.dalrerio.mail.desktop.LicenceState.onSeatRefused(reason, licenceText)
    }

    override fun onUpdatePart(name: String, offset: Long, total: Long, data: String) {
        NetShare.arrived(name, offset, total, data)
    }

    override fun onBlock(block: com.dalrerio.mail.core.ref.NumberBlock) {
        Refs.blockArrived(block)
    }

    // The Master-list parts arrive separately; join them once all are in, then apply.
    private val parts = TreeMap<Int, String>()

    override fun onListsPart(version: String, index: Int, count: Int, data: String) {
        // A count of zero drops any parts held so far and applies nothing.
        if (count == 0) { parts.clear(); return }
        // The TreeMap keeps parts in index order, so parts 0, 2, 1 arriving in that order still
        // join as 0, 1, 2; a repeated index replaces the earlier part without counting twice.
        parts[index] = data
        if (parts.size == count) {
            val zip = parts.values
                .flatMap { java.util.Base64.getDecoder().decode(it).toList() }.toByteArray()
            parts.clear()
            // The import runs on its own daemon thread so this callback returns at once; an import
            // failure is swallowed.
            Thread({ runCatching { Sanctions.importShared(zip, version) } }, "eagle-lists-import")
                .apply { isDaemon = true }.start()
        }
    }

    override fun onDirectory(members: List<MemberInfo>, groups: List<GroupInfo>) {
        Net.directory.value = members to groups
    }

    override fun onMail(mail: NetMail) {
        Net.keep(Net.Kept(mail, true))
    }

    override fun onRefused(id: String, code: String, reason: String) {
        Net.status.value = "$code: $reason"
        Net.markRefused(id, code, reason)
    }

    /** The hub reported a state and note for an outside item; keep them by id. */
    override fun onOutsideState(id: String, state: String, note: String) {
        // A later report for the same id replaces the earlier one.
        Net.outsideStates.value = Net.outsideStates.value + (id to (state to note))
    }

    override fun onDenied(code: String, reason: String) {
        Net.status.value = "$code: $reason"
        Net.record("The Master's hub refused this PC", mapOf("code" to code))
        // Any other code only updates the status and the record.
        when (code) {
            // This PC was revoked: wipe its access if it had a login.
            "NET-002" -> if (Net.member?.state?.loginId.orEmpty().isNotEmpty()) Net.wipeAfterRevoke()
            // Ask for the password again.
            "NET-006", "NET-007" -> Net.needsPassword.value = reason
        }
    }
}
