package com.dalrerio.mail.core.net

import com.dalrerio.mail.core.time.Clock

class Hub(
    private val clock: Clock
) : AutoCloseable {

    /** Drop expired invitations and add a new one for the member. */
    private fun inviteState(token: String, member: HubMember, expiresAt: Long, s: HubState): HubState =
        s.copy(
            invitations = s.invitations.filter { it.expiresAt > clock.now() } +   // clear out old ones first
                Invitation(token, member.loginId, expiresAt)
        )

    /** The member loses the hub: their groups are cleared and they are switched off. */
    private fun revokeState(loginId: String, s: HubState): HubState =
        s.copy(members = s.members.map {
            if (it.loginId == loginId) it.copy(groups = emptyList(), active = false) else it
        })

    /** Change a member's name and role. A blank name falls back to the login id. */
    private fun editMemberState(loginId: String, name: String, role: Role, s: HubState): HubState =
        s.copy(members = s.members.map {
            if (it.loginId == loginId) it.copy(name = name.trim().ifBlank { loginId }, role = role) else it
        })

    /** Turn a switched-off member back on. */
    private fun resumeState(loginId: String, s: HubState): HubState =
        s.copy(members = s.members.map {
            // Groups cleared on revoke are not restored here.
            if (it.loginId == loginId) it.copy(active = true) else it
        })

    /** Take the member out entirely: the record itself, their membership in every
     *  group, any pending invitation and any queued mail for them. */
    private fun deleteMemberState(loginId: String, s: HubState): HubState =
        s.copy(
            members = s.members.filterNot { it.loginId == loginId },
            groups = s.groups.map { g -> g.copy(members = g.members - loginId) },
            invitations = s.invitations.filterNot { it.loginId == loginId },
            queue = s.queue.filterNot { it.recipient == loginId },
        )

    /** Replace the group with the given (stripped) address. */
    private fun setGroupState(
        address: String,
        name: String,
        members: List<String>,
        role: Boolean,
        autoReply: String?,
        autoReplyHours: Int,
        s: HubState,
    ): HubState {
        // Stored addresses are stripped before comparing, so the caller must pass an already
        // stripped address; any stored variant of it is replaced.
        val others = s.groups.filterNot { strip(it.address) == address }
        // A blank name falls back to the address, so the roster never shows nothing.
        val shownName = name.ifBlank { address }
        // The updated group moves to the end of the list. Auto-reply hours are clamped to 0..336,
        // so 500 becomes 336 and -3 becomes 0.
        return s.copy(
            groups = others + GroupInfo(address, shownName, members, role, autoReply, autoReplyHours.coerceIn(0, 336))
        )
    }

    private fun removeGroupState(address: String, s: HubState): HubState =
        s.copy(groups = s.groups.filterNot { strip(it.address) == address })

    /** Swap the held outside mail with the given id for its updated entry. */
    private fun retryState(id: String, done: PendingOutside, s: HubState): HubState =
        s.copy(outside = s.outside.map { if (it.mail.id == id) done else it })

    /** A member keeps at most one handover pack: the new one replaces theirs. */
    private fun takePackState(pack: HandoverPack, member: HubMember, st: HubState): HubState =
        st.copy(packs = st.packs.filterNot { it.loginId == member.loginId } + pack)

    /**
     * No pack for the login id leaves the state unchanged.
     */
    private fun dropPackState(loginId: String, st: HubState): HubState =
        st.copy(packs = st.packs.filterNot { it.loginId == loginId })

    /** Hand a member's account over to someone new: reset their sign-in, queue the
     *  pack's mails and the note for them, and record the handover (last 200 kept). */
    private fun handOverState(
        pack: HandoverPack?,
        noteMail: NetMail,
        ownPin: Boolean,
        id: String,
        now: Long,
        by: String,
        record: HandoverRecord,
        keep: List<String>,
        to: String,
        hash: String?,
        s: HubState,
    ): HubState {
        val members = s.members.map {
            if (it.loginId != id) {
                it
            } else {
                // Standby survives only if it was already on and some groups are kept. Device,
                // remote access and sign-in are reset, keeping only the deviceAdmin flag.
                it.copy(
                    name = to,
                    groups = keep,
                    pinHash = hash,
                    pinFailures = 0,
                    pinLockedUntil = 0L,
                    standby = it.standby && keep.isNotEmpty(),
                    deviceId = "",
                    remote = RemoteRule(),
                    remoteToken = "",
                    signIn = SignInRule("password", it.signIn.deviceAdmin),
                )
            }
        }
        // The note is queued after the pack's mails; with no pack, only the note is queued.
        val queue = s.queue + (pack?.mails.orEmpty() + noteMail).map { Queued(id, it) }
        val packs = s.packs.filterNot { it.loginId == id }
        // Any earlier reset request for this member is dropped; a new one is added only when
        // ownPin is set.
        val resets = s.resets.filterNot { it.loginId == id } +
            listOfNotNull(if (ownPin) ResetRequest(id, now, now, by) else null)
        // Once past 200, the oldest handover records are dropped.
        return s.copy(
            members = members,
            invitations = s.invitations.filterNot { it.loginId == id },
            queue = queue,
            resets = resets,
            packs = packs,
            handovers = (s.handovers + record).takeLast(200),
        )
    }

    /** Hand the master account over: rename it and reset its pin counters. */
    private fun handOverMasterState(record: HandoverRecord, to: String, s: HubState): HubState =
        s.copy(
            members = s.members.map {
                // Matched by the literal login id "master". Unlike a member handover, groups and
                // sign-in are left as they are.
                if (it.loginId == "master") it.copy(name = to, pinFailures = 0, pinLockedUntil = 0L) else it
            },
            handovers = (s.handovers + record).takeLast(200),
        )

}
