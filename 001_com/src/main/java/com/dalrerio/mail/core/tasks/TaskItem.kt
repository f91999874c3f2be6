package com.dalrerio.mail.core.tasks

import kotlinx.serialization.Serializable

/**
 * A to-do captured from the inbox (or created by hand).
 */
@Serializable
data class TaskItem(
    val id: String = "",
    val text: String,
    val done: Boolean = false,
    /** Epoch-ms due date, 0 = none. */
    val due: Long = 0L,
    /** Epoch-ms reminder time, 0 = none. */
    val remindAt: Long = 0L,
    val notes: String = "",
    val fromMessageId: String = "",
    val fromSubject: String = "",
    val fromAccount: String = "",
    val created: Long = 0L,
    /** Epoch-ms completion time, 0 if not done. */
    val completedAt: Long = 0L,
    val important: Boolean = false,
) {
    /** Overdue = past its due day and still not done. */
    fun overdue(now: Long): Boolean = !done && due > 0L && (due + 86_400_000L) <= now
}
