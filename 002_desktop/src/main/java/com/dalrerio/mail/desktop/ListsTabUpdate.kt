/*
 * Runs a non-forced sanctions list update and writes a one-line outcome summary, or the error
 * text, into the caller's Compose state.
 */
package com.dalrerio.mail.desktop

import androidx.compose.runtime.MutableState

// ── Lists ────────────────────────────────────────────────────────────────────

internal suspend fun updateListsTab(message: MutableState<String>) {
    // runCatching turns any exception thrown by the update into the failure branch below.
    val result = runCatching { Sanctions.update(force = false) }
    // Empty groups drop out, so one changed list alone gives just "Updated: X.".
    message.value = result.fold(
        onSuccess = { r ->
            listOf(
                r.changed.takeIf { it.isNotEmpty() }
                    ?.joinToString { it.label }?.let { "Updated: $it." },
                r.unchanged.takeIf { it.isNotEmpty() }
                    ?.joinToString { it.label }?.let { "No change: $it." },
                r.failed.takeIf { it.isNotEmpty() }
                    ?.keys?.joinToString { it.label }
                    ?.let { "Could not fetch: $it (kept the copy already held)." }
            ).filterNotNull().joinToString(" ")
        },
        onFailure = { e -> e.message ?: "The update failed." }
    )
}
