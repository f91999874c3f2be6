package com.dalrerio.mail.core.ack

/**
 * How much the recipient is asked to confirm.
 */
enum class AckLevel(val label: String) {
    /**
     * Keep constants in ascending commitment: satisfies compares ordinals, so reordering changes
     * which confirmations count.
     */
    RECEIVED("Received"),
    READ_UNDERSTOOD("Read and understood"),
    WILL_COMPLY("Will comply");

    /**
     * True when confirming at this level also satisfies asking at [asked]. Ordered by ascending
     * commitment, so this is just [ordinal]: a higher level always counts, a lower one never does.
     */
    fun satisfies(asked: AckLevel): Boolean = this.ordinal >= asked.ordinal
}
