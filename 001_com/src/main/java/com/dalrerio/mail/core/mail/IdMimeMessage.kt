/*
 * Lets a caller fix the Message-ID header, while a null or blank id keeps MimeMessage's default
 * generated ID.
 */
package com.dalrerio.mail.core.mail

import jakarta.mail.Session
import jakarta.mail.internet.MimeMessage

internal class IdMimeMessage(session: Session, private val messageId: String?) : MimeMessage(session) {
    protected override fun updateMessageID() {
        if (messageId.isNullOrBlank()) super.updateMessageID() else setHeader("Message-ID", messageId)
    }
}
