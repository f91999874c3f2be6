/*
 * Builds one nested MIME message and checks that MailEngine.collect sorts its parts into a Body,
 * and that locateAttachment and findAttachment number the same attachment. invite() builds the
 * message from scratch on each call, so the tests share no state. collect takes the message, the
 * Body to fill and a text limit: 0 leaves the text whole, and 4 cuts it to four characters.
 * Attachment sections are the part numbers of the top-level multipart, counted from 1. A message
 * whose whole body is a file is section "1".
 */
package com.dalrerio.mail.core

import com.dalrerio.mail.core.mail.MailEngine
import jakarta.mail.Session
import jakarta.mail.internet.MimeBodyPart
import jakarta.mail.internet.MimeMessage
import jakarta.mail.internet.MimeMultipart
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.util.Properties
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

/** The MIME walk that open, peek, report text and the attachment savers share. */
class MailEngineMimeTest {

    /**
     * Builds a MimeBodyPart and applies the block, so each part of the tree is written as a single
     * expression.
     */
    private fun part(configure: MimeBodyPart.() -> Unit) = MimeBodyPart().apply(configure)

    /** mixed[ related[ alternative[plain, html], cid image ], calendar, report.pdf ] */
    private fun invite(): MimeMessage {
        // A session with empty Properties is enough, because the message is only built and parsed,
        // never sent.
        val session = Session.getInstance(Properties())
        val alternative = MimeMultipart("alternative").apply {
            addBodyPart(part { setText("Meet at noon", "UTF-8") })
            addBodyPart(part { setContent("<p>Meet at <b>noon</b> <img src=\"cid:logo\"></p>", "text/html; charset=UTF-8") })
        }
        val related = MimeMultipart("related").apply {
            addBodyPart(part { setContent(alternative) })
            addBodyPart(part { setContent(byteArrayOf(1, 2, 3), "image/png"); contentID = "<logo>" })
        }
        // The no-argument constructor gives the JavaMail default subtype "mixed", the outer
        // container from the diagram above.
        val mixed = MimeMultipart().apply {
            addBodyPart(part { setContent(related) })
            addBodyPart(part { setContent("BEGIN:VCALENDAR\r\nEND:VCALENDAR\r\n", "text/calendar; method=REQUEST; charset=UTF-8") })
            addBodyPart(part { setContent(byteArrayOf(9, 8, 7), "application/pdf"); fileName = "report.pdf" })
        }
        // saveChanges sets the MIME headers, Content-Type and boundaries included, before writeTo
        // serialises the tree.
        val m = MimeMessage(session).apply { setContent(mixed); saveChanges() }
        // Read back from bytes, as a message from a server is.
        val raw = ByteArrayOutputStream().also { m.writeTo(it) }.toByteArray()
        // The parts come back parsed from the stream rather than as the objects built above, so
        // collect is tested on a message as it arrives.
        return MimeMessage(session, ByteArrayInputStream(raw))
    }

    @Test
    fun `collect takes text, html, calendar and inline image, and counts the file like locate does`() {
        val m = invite()
        val body = MailEngine.Body()
        // A limit of 0 keeps every text whole.
        MailEngine.collect(m, body, 0)
        assertEquals("Meet at noon", body.text)
        assertEquals("<p>Meet at <b>noon</b> <img src=\"cid:logo\"></p>", body.html)
        assertEquals("BEGIN:VCALENDAR\r\nEND:VCALENDAR\r\n", body.ics)
        assertArrayEquals(byteArrayOf(1, 2, 3), body.inline["logo"])
        // Only the pdf counts as a file: the png with a content ID goes to inline, and the
        // calendar goes to ics.
        assertEquals(listOf("report.pdf"), body.attachments)
        assertEquals(listOf("application/pdf"), body.attachmentTypes)

        // Index 0 is the first attachment. It is the third child of the outer mixed part, so its
        // section is "3", not a nested number.
        val (pdf, section) = MailEngine.locateAttachment(m, 0)!!
        assertEquals("3", section)
        assertArrayEquals(byteArrayOf(9, 8, 7), pdf.inputStream.readBytes())
        // There is one attachment, so index 1 finds nothing.
        assertNull(MailEngine.findAttachment(m, 1))
    }

    @Test
    fun `a text limit cuts the texts and a single-part mail's file is section 1`() {
        val m = invite()
        val body = MailEngine.Body()
        // A limit of 4 cuts "Meet at noon" to "Meet".
        MailEngine.collect(m, body, 4)
        assertEquals("Meet", body.text)

        // A message with no multipart at all, whose single body is the named file.
        val single = MimeMessage(Session.getInstance(Properties())).apply {
            setContent(byteArrayOf(5), "application/octet-stream"); fileName = "blob.bin"; saveChanges()
        }
        // With no child parts, the file's section is the message body itself, "1".
        assertEquals("1", MailEngine.locateAttachment(single, 0)!!.second)
    }
}
