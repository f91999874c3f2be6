/*
 * Serializable record of a deletion request: who asked, when, the collected approvals, and a state
 * that starts as WAITING.
 */
package com.dalrerio.mail.core.org

import kotlinx.serialization.Serializable

/**
 * Fields with defaults may be missing from serialized input, and then they take those defaults.
 */
@Serializable
data class DeleteRequest(
    val id: String,
    val what: String,
    val departmentId: String?,
    val record: Boolean,
    val requestedBy: String,
    val at: Long,
    val approvals: Map<String, String> = emptyMap(),
    val state: State = State.WAITING,
    val holdKey: String = "",
) {
    enum class State { WAITING, APPROVED, REFUSED }
}
