/*
 * Serializable account record for a hub member, holding identity, role, credentials, lockout and
 * presence state, plus derived views of its summary and its effective sign-in rule.
 */
package com.dalrerio.mail.core.net

import kotlinx.serialization.Serializable

/**
 * Only loginId, name and role lack defaults, so decoded input may omit any other field.
 */
@Serializable
data class HubMember(
    val loginId: String,
    val name: String,
    val role: Role,
    val devices: List<String> = emptyList(),
    val active: Boolean = true,
    val passwordHash: String = "",
    val failedTries: Int = 0,
    val lockedUntil: Long = 0,
    val outsideNeedsApproval: Boolean = true,
    val standby: Boolean = false,
    val presence: String = "",
    val lastSeenAt: Long = 0,
    val remote: RemoteRule = RemoteRule(),
    val email: String = "",
    val approver: String = "",
    val signIn: SignInRule = SignInRule()
) {
    /**
     * Built anew on each read, and it carries no password hash or lockout fields.
     */
    val info: MemberInfo get() = MemberInfo(loginId, name, role, presence)

    // A password rule with no password stored falls back to "own".
    val effectiveSignIn: SignInRule
        get() = if (signIn.mode == "password" && passwordHash.isBlank()) SignInRule("own") else signIn
}
