package com.dalrerio.mail.core.security

import kotlinx.serialization.Serializable

/**
 * The lockout state, kept as a serializable structure rather than ad-hoc bytes.
 */
@Serializable
data class LoginState(
    val pin: SlowHash? = null,

    /** Count of wrong PINs. */
    val failures: Int = 0,

    /** Time the lockout ends; `0` = not locked. */
    val lockedUntil: Long = 0,

    /** Pre-derived recovery codes. */
    val recovery: List<SlowHash> = emptyList(),

    // ---- Networked login ----
    /** Highest `login` step counter accepted so far (`MIN` = none yet). */
    val lastStep: Long = Long.MIN_VALUE,
    /** Whether the password tripwire has engaged. */
    val passwordsLocked: Boolean = false,
    /** `serverMs − phoneMs` at the last unlock; 0 = unknown. */
    val clockOffsetMs: Long = 0,
    /** The enrolled network-password slot, same SlowHash form as the PIN slot.
     *  `null` = not enrolled. */
    val netPassword: SlowHash? = null,
    /** Login identifier enrolled with the network password. */
    val netLoginId: String = "",
    /** Device admin mode; defaults to `"password"`. */
    val deviceAdmin: String = "password",
)
