/*
 * Assembles an outgoing MIME message from the caller's addresses, headers, text, optional
 * signature and attachments, sends it over SMTP, and then passes the same message to
 * MailEngine.keepSentCopy. send is the entry point; altPart and htmlPart build the rich body, and
 * htmlPart picks either a bare HTML part or a multipart/related one that carries an inline
 * signature image. Blocking network work runs on Dispatchers.IO, and the copy is kept only after
 * the transport sends without throwing.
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

/**
 * Builds and sends a MIME message with optional attachments and custom [headers],
 * then keeps a copy via [MailEngine.keepSentCopy].
 */
internal suspend fun send(
    account: Account, password: String,
    messageId: String, fromAddress: String?, fromName: String?,
    to: String, cc: String, headers: Map<String, String>, bcc: String, subject: String,
    inReplyTo: String?, references: String?,
    signature: SignatureBlock?, text: String, attachments: List<OutgoingAttachment>,
): Unit = withContext(Dispatchers.IO) {
    MailEngine.requireUsable(account)
    val session = MailEngine.session(account)
    // Uses the caller-supplied Message-ID instead of a generated one.
    val msg = object : MimeMessage(session) {
        // JavaMail calls this when it refreshes headers before writing, so the given messageId
        // replaces the one it would otherwise generate.
        override fun updateMessageID() {
            setHeader("Message-ID", messageId)
        }
    }
    // An explicit from address containing '@' is used as sender;
    // otherwise it falls back to the account's address.
    val fromAddr = fromAddress?.trim()?.takeIf { it.contains('@') } ?: account.email
    msg.setFrom(InternetAddress(fromAddr, fromName ?: account.label))
    msg.setRecipients(Message.RecipientType.TO, InternetAddress.parse(to, false))
    if (cc.isNotBlank()) msg.setRecipients(Message.RecipientType.CC, InternetAddress.parse(cc, false))
    // Caller-supplied custom headers.
    headers.forEach { (k, v) -> msg.setHeader(k, v) }
    if (bcc.isNotBlank()) msg.setRecipients(Message.RecipientType.BCC, InternetAddress.parse(bcc, false))
    msg.setSubject(subject, "UTF-8")
    if (!inReplyTo.isNullOrBlank()) msg.setHeader("In-Reply-To", inReplyTo)
    if (!references.isNullOrBlank()) msg.setHeader("References", references)

    // A rich body is needed when a signature is given or the text carries markup; with neither and
    // no attachments, the message stays a single text/plain body.
    val rich = signature != null || RichText.hasMarkup(text)
    if (attachments.isEmpty() && !rich) {
        msg.setText(text, "UTF-8")
    } else {
        when {
            // Without attachments the alternative multipart is the whole content. With
            // attachments, a default (mixed) multipart holds the body first and then one part per
            // attachment, so plain text plus one file gives two parts.
            attachments.isEmpty() && rich -> msg.setContent(altPart(text, signature))
            else -> {
                val mp = MimeMultipart()
                mp.addBodyPart(MimeBodyPart().apply {
                    if (rich) setContent(altPart(text, signature))
                    else setText(text, "UTF-8")
                })
                for (a in attachments) {
                    mp.addBodyPart(MimeBodyPart().apply {
                        dataHandler = DataHandler(ByteArrayDataSource(a.bytes, a.mime))
                        fileName = a.name
                    })
                }
                msg.setContent(mp)
            }
        }
    }
    msg.sentDate = Date()

    val transport = session.getTransport(account.smtpProtocol)
    // use closes the connection whether or not sending throws; a failure propagates and skips
    // keeping the copy.
    transport.use { t ->
        t.connect(account.smtpHost, account.smtpPort, account.email, password)
        t.sendMessage(msg, msg.allRecipients)
    }
    // Keep a copy of the sent message.
    MailEngine.keepSentCopy(account, password, msg)
}

/** multipart/alternative: plain text + HTML body (with an embedded inline image
 *  signature when set). */
private fun altPart(text: String, signature: SignatureBlock?): MimeMultipart {
    // The plain-text alternative comes first and HTML last, since readers prefer the last
    // alternative they can display.
    val alt = MimeMultipart("alternative")
    alt.addBodyPart(MimeBodyPart().apply { setText(RichText.toPlain(text), "UTF-8") })
    alt.addBodyPart(htmlPart(signature, text))
    return alt
}

/** HTML alternative, with an inline image signature (multipart/related) when the
 *  signature carries a picture. */
private fun htmlPart(signature: SignatureBlock?, text: String): MimeBodyPart {
    val part = MimeBodyPart()
    val sigImage = signature?.image
    when {
        signature == null -> part.setContent(RichText.toHtml(text), "text/html; charset=UTF-8")
        sigImage == null -> part.setContent(RichText.toHtmlWithSignature(text, signature, null),
            "text/html; charset=UTF-8")
        else -> {
            // The HTML refers to the image by the same Content-ID that is set on the second part,
            // so the image shows inline rather than as a separate attachment; any MIME type other
            // than image/png gets a .jpg file name.
            val related = MimeMultipart("related")
            related.addBodyPart(MimeBodyPart().apply {
                setContent(RichText.toHtmlWithSignature(text, signature, "signature-image@eaglemail"),
                    "text/html; charset=UTF-8")
            })
            related.addBodyPart(MimeBodyPart().apply {
                dataHandler = DataHandler(ByteArrayDataSource(sigImage.bytes, sigImage.mime))
                setContentID("<signature-image@eaglemail>")
                disposition = "inline"
                fileName = if (sigImage.mime == "image/png") "signature.png" else "signature.jpg"
            })
            part.setContent(related)
        }
    }
    return part
}
