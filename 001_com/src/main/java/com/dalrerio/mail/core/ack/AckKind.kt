package com.dalrerio.mail.core.ack

/**
 * How an acknowledgment was recorded.
 */
enum class AckKind(val label: String) {
    /**
     * Each label is display text for how the acknowledgment arrived.
     */
    SIGNED_TAP("Acknowledged in Eagle Mail"),
    BY_REPLY("Acknowledged by reply"),
    READ_RECEIPT("Read receipt received"),
}
