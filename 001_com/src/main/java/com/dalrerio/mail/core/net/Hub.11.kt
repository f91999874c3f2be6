package com.dalrerio.mail.core.net

import com.dalrerio.mail.core.ref.BlockIssuer

class Hub : AutoCloseable {

    /**
     * Each helper returns a new state and leaves the given one untouched.
     */
    companion object {
        private fun withEmail(loginId: String, email: String, s: HubState): HubState =
            s.copy(members = s.members.map {
                // Stored trimmed and lower-cased so later comparisons ignore case and stray
                // spaces.
                if (it.loginId == loginId) it.copy(email = email.trim().lowercase()) else it
            })

        // true when an active member has this device fingerprint
        private fun hasActiveDevice(st: HubState, f: String): Boolean =
            st.members.any { it.active && f in it.devices }

        /**
         * Retried entries stay queued; only queuedAt moves to now, matched by recipient and mail
         * id.
         */
        private fun withRelayRetried(due: List<Queued>, now: Long, s: HubState): HubState =
            s.copy(queue = s.queue.map {
                if (due.any { d -> d.recipient == it.recipient && d.mail.id == it.mail.id })
                    it.copy(queuedAt = now) else it
            })

        private fun withoutRelayed(login: String, id: String, s: HubState): HubState =
            s.copy(queue = s.queue.filterNot {
                it.recipient == login && it.mail.id == id
            })

        private fun withPresence(loginId: String, p: String, s: HubState): HubState =
            s.copy(members = s.members.map {
                if (it.loginId == loginId) it.copy(presence = p) else it
            })

        private fun withOutside(mail: OutsideMail, approver: String, st2: HubState): HubState =
            st2.copy(outside = st2.outside + PendingOutside(mail, approver = approver))

        /**
         * Setting an approver also activates the member.
         */
        private fun withApprover(loginId: String, a: String, s: HubState): HubState =
            s.copy(members = s.members.map {
                if (it.loginId == loginId) it.copy(active = true, approver = a) else it
            })

        /**
         * Turning standby on clears it on every other member, so at most one holds it; turning it
         * off touches only the named member.
         */
        private fun withStandby(loginId: String, on: Boolean, s: HubState): HubState =
            s.copy(members = s.members.map {
                when {
                    it.loginId == loginId -> it.copy(standby = on)
                    on -> it.copy(standby = false) // only one standby
                    else -> it
                }
            })

        private fun withSnapshot(now: Long, s: HubState): HubState = s.copy(snapshotAt = now)

        private fun withBlock(issuer: BlockIssuer, s: HubState): HubState = s.copy(block = issuer.state)

        /**
         * An entry with the same deviceId is replaced, and the new one goes to the end.
         */
        private fun withLegacy(d: LegacyDevice, s: HubState): HubState = s.copy(
            legacy = (s.legacy.filterNot { l -> l.deviceId == d.deviceId }) + d,
        )

        private fun withoutLegacy(deviceId: String, s: HubState): HubState = s.copy(
            legacy = s.legacy.filterNot { it.deviceId == deviceId },
        )

        // drops the used and the expired invitations, then attaches the device to the member
        private fun withPairedDevice(inv: Invitation, now: Long, fp: String, s: HubState): HubState = s.copy(
            invitations = s.invitations.filterNot { it.token == inv.token || it.expiresAt <= now },
            members = s.members.map { if (it.loginId == inv.loginId) it.copy(devices = (it.devices + fp).distinct()) else it },
        )

        private fun withDeskTracked(
            opened: List<DeskItem>,
            answeredGroups: Set<String>,
            norm: String,
            mail: NetMail,
            now: Long,
            s: HubState,
        ): HubState {
            val issued = s.desk.map {
                // A reply by a member of this group closes the assignment when the
                // normalised subject matches.
                if (it.answeredAt == 0L && it.group in answeredGroups &&
                    NetDesk.normal(it.subject) == norm)
                    it.copy(answeredAt = now, replier = mail.from)
                else it
            }
            // Thirty days is 30 × 86,400,000 = 2,592,000,000 ms; open items (answeredAt 0) are
            // never dropped by age. takeLast keeps the last 2,000, so new openings, appended after
            // the existing items, survive the cap.
            return s.copy(desk = (issued + opened)
                // Closed 30 days ago or more → forget. Still open → keep.
                .filterNot { it.answeredAt != 0L && now - it.answeredAt >= 30L * 86_400_000L }
                .takeLast(2_000)) // hard ceiling on stored items
        }

        private fun withEscalated(late: List<DeskItem>, now: Long, s: HubState): HubState =
            s.copy(desk = s.desk.map {
                if (late.any { l -> l.group == it.group && l.mailId == it.mailId }) it.copy(escalatedAt = now) else it
            })

        /**
         * Queuing is keyed by recipient and mail id, so a repeat returns the state unchanged
         * instead of adding a duplicate.
         */
        private fun withQueued(r: String, mail: NetMail, s: HubState): HubState =
            if (s.queue.any { it.recipient == r && it.mail.id == mail.id }) s
            else s.copy(queue = s.queue + Queued(r, mail))

        private fun withoutFlushed(login: String, handed: Set<String>, s: HubState): HubState =
            s.copy(queue = s.queue.filterNot {
                it.recipient == login && it.mail.id in handed
            })

        private fun withMember(m: HubMember, s: HubState): HubState = s.copy(members = s.members + m)
    }
}
