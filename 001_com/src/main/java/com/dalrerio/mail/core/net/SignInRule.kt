package com.dalrerio.mail.core.net

import kotlinx.serialization.Serializable

/**
 * The org-wide rule for how members sign in and who may change
 * a member's device policy.
 */
@Serializable
data class SignInRule(
    // "password" = ID and password · "own" = own PIN + authenticator.
    val mode: String = PASSWORD,
    // Who may change a member's device policy: the admin by password,
    // or the Master only.
    val deviceAdmin: String = BY_PASSWORD,
) {
    /** One-line summary of the rule. */
    val label: String
        get() = when (mode) {
            // deviceAdmin is ignored in own mode; any other mode string, even an unknown one,
            // reads as ID and password.
            OWN -> "Own PIN and authenticator"
            else -> "ID and password" +
                if (deviceAdmin == MASTER_ONLY) " (admin changes by the Master only)" else ""
        }

    companion object {
        const val PASSWORD = "password"
        const val OWN = "own"
        /**
         * Shares its value with PASSWORD, but only for deviceAdmin, a separate field.
         */
        const val BY_PASSWORD = "password"
        const val MASTER_ONLY = "master"
    }
}
