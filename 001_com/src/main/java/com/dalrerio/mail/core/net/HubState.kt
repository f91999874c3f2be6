/*
 * Serializable snapshot of one network's hub state, bundling membership, invitations, queued and
 * pending work, handover records, block issuer state and admin lockout counters into one immutable
 * value.
 */
package com.dalrerio.mail.core.net

import com.dalrerio.mail.core.ref.BlockIssuer
import kotlinx.serialization.Serializable

/**
 * Every field except network has a default, so kotlinx.serialization accepts input that omits
 * them, and HubState(network) alone yields an empty hub.
 */
@Serializable
data class HubState(
    val network: String,
    val members: List<HubMember> = emptyList(),
    val groups: List<GroupInfo> = emptyList(),
    val invitations: List<Invitation> = emptyList(),
    val queue: List<Queued> = emptyList(),
    val outside: List<PendingOutside> = emptyList(),
    val legacy: List<LegacyDevice> = emptyList(),
    val lastSnapshotAt: Long = 0,
    val issuer: BlockIssuer.State = BlockIssuer.State(),
    val resets: List<ResetRequest> = emptyList(),
    val adminFails: Int = 0,
    val adminLockedUntil: Long = 0,
    val desk: List<DeskItem> = emptyList(),
    val packs: List<HandoverPack> = emptyList(),
    val handovers: List<HandoverRecord> = emptyList(),
)
