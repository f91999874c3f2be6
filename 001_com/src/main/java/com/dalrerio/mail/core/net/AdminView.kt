package com.dalrerio.mail.core.net

import kotlinx.serialization.Serializable

/**
 * Network picture for the Admin page: the network name, the member roster,
 * the groups, the outsides that are waiting, and the handover packs and records.
 */
@Serializable
data class AdminView(
    val network: String,
    val members: List<AdminMember>,
    val groups: List<GroupInfo>,
    val waiting: List<AdminOutside>,
    val packs: List<HandoverPackInfo> = emptyList(),
    val handovers: List<HandoverRecord> = emptyList(),
)
