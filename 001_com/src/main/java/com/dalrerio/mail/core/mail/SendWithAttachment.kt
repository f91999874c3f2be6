/*
 * Sends a simple message over SMTP from the account's own address and label: one UTF-8 text part
 * plus a single attachment in a mixed multipart. It then keeps a copy through
 * MailEngine.keepSentCopy. It runs on Dispatchers.IO and checks the account with requireUsable
 * before building anything.
 */
package com.dalrerio.mail.core.mail

import jakarta.activation.DataHandler
import jakarta.mail.Message
import jakarta.mail.internet.InternetAddress
import jakarta.mail.internet.MimeBodyPart
import jakarta.mail.internet.MimeMessage
import jakarta.mail.internet.MimeMultipart
import jakarta.mail.util.ByteArrayDataSource
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import java.util.Date

suspend fun MailEngine.sendWithAttachment(
    account: Account, password: String, to: String, subject: String, text: String,
    bytes: ByteArray, mimeType: String, fileName: String,
): Unit = withContext(Dispatchers.IO) {
    MailEngine.requireUsable(account)
    val session = MailEngine.session(account)
    val multipart = MimeMultipart()
    multipart.addBodyPart(MimeBodyPart().apply { setText(text, "UTF-8") })
    multipart.addBodyPart(MimeBodyPart().apply {
        dataHandler = DataHandler(ByteArrayDataSource(bytes, mimeType))
        this.fileName = fileName
    })
    // There is no Message-ID override and no CC, BCC or threading headers here, so JavaMail
    // supplies its own Message-ID.
    val msg = MimeMessage(session).apply {
        setFrom(InternetAddress(account.email, account.label))
        setRecipients(Message.RecipientType.TO, InternetAddress.parse(to, false))
        setSubject(subject, "UTF-8")
        setContent(multipart)
        sentDate = Date()
    }
    val transport = session.getTransport(account.smtpProtocol)
    // The connection closes even on failure, and a thrown error skips the sent copy.
    transport.use { t ->
        t.connect(account.smtpHost, account.smtpPort, account.email, password)
        t.sendMessage(msg, msg.allRecipients)
    }
    // Keep a copy of the sent message.
    MailEngine.keepSentCopy(account, password, msg)
}
