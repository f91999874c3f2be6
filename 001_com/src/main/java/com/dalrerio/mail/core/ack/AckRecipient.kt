package com.dalrerio.mail.core.ack

/**
 * One addressee the request went to — the expected-respondents roster.
 */
data class AckRecipient(
    val address: String,
    /** The display name, when we captured one; blank otherwise. */
    val name: String = "",
    /** True for an in-domain (internal) addressee. */
    val internal: Boolean,
) {
    /** The normalised key used to match a respondent back to this recipient. */
    val key: String get() = address.trim().lowercase()
}
