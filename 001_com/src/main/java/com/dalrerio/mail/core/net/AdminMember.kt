/*
 * Holds one member's account state as an immutable serializable record: login, name, role, status
 * flags, devices, and sign-in and remote rules.
 */
package com.dalrerio.mail.core.net

import kotlinx.serialization.Serializable

/**
 * Decoding accepts input that lacks the last four properties and fills in their defaults, so
 * outsideNeedsApproval stays true unless the input sets it.
 */
@Serializable
data class AdminMember(
    val loginId: String, val name: String, val role: Role, val active: Boolean,
    val hasPassword: Boolean, val locked: Boolean, val devices: List<String>,
    val signIn: SignInRule, val online: Boolean,
    val remote: RemoteRule = RemoteRule(),
    val approver: String = "",
    val outsideNeedsApproval: Boolean = true,
    val standby: Boolean = false,
)
