package com.dalrerio.mail.core.mail

import jakarta.mail.Session
import jakarta.mail.internet.MimeMessage
import java.io.ByteArrayInputStream
import java.util.Date

/**
 * A [MimeMessage] that reports [date] as its received date.
 */
internal class MimeMessageCopyWithReceivedDate(
    private val date: Date,
    session: Session,
    stream: ByteArrayInputStream,
) : MimeMessage(session, stream) {
    /**
     * A message parsed from a stream otherwise has no received date.
     */
    override fun getReceivedDate(): Date? = date
}
