package com.dalrerio.mail.core.mail

import java.text.DateFormat
import java.util.Date

import kotlinx.serialization.Serializable

/**
 * Access is a time-limited pass to a mailbox.
 *
 * @property passId the id of the pass.
 * @property company the display name of the grantor, for example the company.
 * @property issuedBy who issued the pass.
 * @property expiresAt the expiry time as epoch milliseconds.
 * @property canDelete whether deleting is allowed. False by default.
 */
@Serializable
data class Access(
    val passId: String,
    val company: String,
    val issuedBy: String,
    val expiresAt: Long,
    val canDelete: Boolean = false,
    /** The key for this mailbox. Empty by default. */
    val officeKey: String = "",
) {
    /** Null while the pass is still good. Once the expiry time has passed this
     *  returns plain English saying when it ended and whom to ask for a new one. */
    fun stopReason(now: Long): String? =
        if (now < expiresAt) null
        else "The passkey for this mailbox ended on " +
            DateFormat.getDateInstance().format(Date(expiresAt)) +
            ". Ask $issuedBy for a new one."
}
