/*
 * Holds an attachment to send, compared by its byte content.
 */
package com.dalrerio.mail.core.mail

/** An attachment to send, with its raw [bytes]. */
data class OutgoingAttachment(val name: String, val mime: String, val bytes: ByteArray) {
    /**
     * ByteArray equality is by reference, so the bytes are compared with contentEquals, which
     * matches contentHashCode below.
     */
    override fun equals(other: Any?) =
        this === other || (other is OutgoingAttachment && name == other.name &&
            mime == other.mime && bytes.contentEquals(other.bytes))
    override fun hashCode(): Int = (name.hashCode() * 31 + mime.hashCode()) * 31 + bytes.contentHashCode()
}
