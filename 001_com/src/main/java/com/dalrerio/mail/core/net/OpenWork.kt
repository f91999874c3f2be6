/*
 * Holds the open items and roles of an ID and turns them into display sentences. lines gives one
 * sentence per waiting or failed outside mail and per unanswered shared-address item, one
 * comma-joined sentence per non-empty role list, and a standby sentence only when the flag is set.
 */
package com.dalrerio.mail.core.net

/**
 * Summary of everything still open for an ID, and the roles it holds.
 */
data class OpenWork(
    val waitingForDevice: Int,
    val outsideWaiting: List<String>,
    val outsideFailed: List<String>,
    val deskOpen: List<String>,
    val groups: List<String>,
    val headOf: List<String>,
    val approverFor: List<String>,
    val standby: Boolean
) {
    /**
     * boss only fills the standby sentence. Zero waiting, empty lists and standby false give an
     * empty list.
     */
    fun lines(boss: String): List<String> =
        buildList {
            if (waitingForDevice > 0) {
                add("${pluralize(waitingForDevice, "message")} waiting to reach this ID's device; they arrive at the first sign-in.")
            }
            outsideWaiting.forEach { add("Outside mail waiting for approval: $it") }
            outsideFailed.forEach { add("Outside mail approved but not sent yet (Try again): $it") }
            deskOpen.forEach { add("Unanswered on a shared address: $it") }
            if (groups.isNotEmpty()) add("Member of: ${groups.joinToString(", ")}")
            if (headOf.isNotEmpty()) {
                add("Head of: ${headOf.joinToString(", ")} (late replies there come to this ID)")
            }
            if (approverFor.isNotEmpty()) add("Approves outside mail for: ${approverFor.joinToString(", ")}")
            if (standby) add("This ID's device is the standby $boss device.")
        }

    /**
     * Only k of 1 stays singular, so 3 gives "3 messages"; the plural is formed by appending s.
     */
    private fun pluralize(
        k: Int,
        w: String
    ) = if (k == 1) "1 $w" else "$k ${w}s"
}
