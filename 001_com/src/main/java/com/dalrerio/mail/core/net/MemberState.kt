package com.dalrerio.mail.core.net

import kotlinx.serialization.Serializable

/**
 * A member device's persisted link: the pinned hub, its login, what the hub announced, the
 * outbox still unacknowledged, the outside mails asked for (newest [MemberClient.KEEP_ASKED])
 * and the ids of mails that came by relay (newest 500).
 */
@Serializable
data class MemberState(
    val host: String = "",
    val port: Int = NET_PORT,
    val hubFingerprint: String = "",
    val loginId: String = "",
    val network: String = "",
    val relayAddress: String = "",
    val hubFeatures: List<String> = emptyList(),
    val signIn: SignInRule = SignInRule(),
    val outbox: List<OutboxEntry> = emptyList(),
    val asked: List<AskedOutside> = emptyList(),
    val relayed: List<String> = emptyList(),
)
