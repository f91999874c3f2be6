package com.dalrerio.mail.core.organise

import kotlinx.serialization.Serializable

/**
 * The shared, serializable shape of an intake item.
 */
@Serializable
data class IntakeItem(
    val id: String = "",
    val kind: IntakeKind,
    /** Identifier of the item's source; together with [kind] it forms [key]. */
    val source: String,
    val accountId: String = "",
    val folder: String = "",
    val uid: Long = 0,
    val from: String = "",
    val fromAddress: String = "",
    val subject: String = "",
    val date: Long = 0,
    val preview: String = "",
    val noon: List<String> = emptyList(),
    val events: List<IntakeEvent> = emptyList(),
    val vessel: String = "",
    val port: String = "",
    val cert: IntakeCert? = null,
    val quote: String = "",
    val quoteSubject: String = "",
    val report: String = "",
    val flagged: Int = 0,
    val at: Long = 0,
) {
    /** Identity key of the item, derived from its kind and source. */
    val key: String get() = Intake.key(kind, source)
}
