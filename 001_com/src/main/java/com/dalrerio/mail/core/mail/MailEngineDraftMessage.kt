package com.dalrerio.mail.core.mail

import jakarta.mail.Session
import jakarta.mail.internet.MimeMessage

/** A message whose `Message-ID` is fixed instead of generated. */
internal class DraftMessage(private val messageId: String, mailSession: Session) : MimeMessage(mailSession) {
    /**
     * saveChanges() calls this, so the given id is kept.
     */
    override fun updateMessageID() {
        setHeader("Message-ID", messageId)
    }
}
