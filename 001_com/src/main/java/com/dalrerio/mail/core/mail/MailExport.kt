package com.dalrerio.mail.core.mail

import com.dalrerio.mail.core.net.NetFiles
import com.dalrerio.mail.core.net.NetMail
import jakarta.activation.DataHandler
import jakarta.mail.Message
import jakarta.mail.Session
import jakarta.mail.internet.InternetAddress
import jakarta.mail.internet.MimeBodyPart
import jakarta.mail.internet.MimeMessage
import jakarta.mail.internet.MimeMultipart
import jakarta.mail.util.ByteArrayDataSource
import java.io.ByteArrayOutputStream
import java.io.OutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.Properties
import java.util.TimeZone
import kotlin.text.Charsets

/**
 * Export helpers: safe file names, a standard .eml for a network mail, and an mbox writer.
 */
object MailExport {

    /** Device-safe filename: path separators, reserved and control chars become '_'. */
    fun fileName(name: String, ext: String): String {
        // Runs of unsafe characters collapse to one '_'. Edge spaces, dots and underscores are
        // then trimmed before the 80-character cut, so "../a:b" becomes "a_b".
        val safe = name.replace(Regex("[\\\\/:*?\"<>|\\p{Cntrl}]+"), "_")
            .trim(' ', '.', '_').take(80).ifEmpty { "mail" }
        return "$safe.$ext"
    }

    /** Build an RFC822 .eml for a network mail (subject, body, file attachments). */
    fun netEml(m: NetMail, from: String, to: String): ByteArray {
        val session = Session.getInstance(Properties())
        val msg = MimeMessage(session)
        // An address that does not parse is written as a raw header so the export still succeeds.
        runCatching { msg.setFrom(InternetAddress(from)) }.onFailure { msg.setHeader("From", from) }
        runCatching { msg.setRecipients(Message.RecipientType.TO, InternetAddress.parse(to)) }
            .onFailure { msg.setHeader("To", to) }
        msg.setSubject(m.subject, "UTF-8")
        msg.sentDate = Date(m.sentAt)
        if (m.ref.isNotBlank()) msg.setHeader("X-Eagle-Reference", m.ref)

        // Body (always included as plain text)
        val body = MimeBodyPart().apply { setText(m.body, "UTF-8") }
        // Without attachments the message is a single text part. Otherwise the body is the first
        // part of the multipart.
        if (m.files.isEmpty()) {
            msg.setText(m.body, "UTF-8")
        } else {
            val mp = MimeMultipart()
            mp.addBodyPart(body)
            for (f in m.files) {
                val part = MimeBodyPart()
                part.dataHandler = DataHandler(
                    ByteArrayDataSource(NetFiles.bytes(f), f.mime.ifBlank { "application/octet-stream" }))
                part.fileName = f.name
                mp.addBodyPart(part)
            }
            msg.setContent(mp)
        }
        msg.saveChanges()
        // Set after saveChanges, which assigns its own Message-ID and would replace one set
        // earlier. Only letters, digits, '.', '_' and '-' of the id are kept.
        msg.setHeader("Message-ID", "<" + m.id.replace(Regex("[^A-Za-z0-9._-]"), "") + "@network.eagle-mail>")
        val out = ByteArrayOutputStream()
        msg.writeTo(out)
        return out.toByteArray()
    }

    /**
     * Streaming mbox writer. Entries are written one at a time. Each entry is prefixed
     * `From <sender> <ctime>` and any body line starting `From ` (after any `>`) is
     * `>`-escaped.
     */
    class MboxWriter(private val out: OutputStream) {
        var count = 0
            private set

        /**
         * SimpleDateFormat is not thread-safe, so a writer must not be shared across threads. The
         * US locale keeps English day and month names.
         */
        private val stamp = SimpleDateFormat("EEE MMM dd HH:mm:ss yyyy", Locale.US)
            .apply { timeZone = TimeZone.getTimeZone("UTC") }
        private val from = Regex("^>*From ")

        /** Append one message; lines are read as Latin-1 so the body is byte-transparent. */
        fun add(raw: ByteArray, sender: String, date: Date?) {
            // "Name <a b@x>" yields "ab@x". Without '<' the whole sender is used.
            val addr = sender.substringAfter('<').substringBefore('>').trim().replace(Regex("\\s+"), "")
                .ifEmpty { "MAILER-DAEMON" }
            out.write("From $addr ${stamp.format(date ?: Date())}\n".toByteArray(Charsets.ISO_8859_1))
            var i = 0
            var endedWithoutNewline = true
            while (i < raw.size) {
                var j = i
                while (j < raw.size && raw[j] != '\n'.code.toByte()) j++
                val lineLen = if (j < raw.size) j - i else raw.size - i
                val line = String(raw, i, lineLen, Charsets.ISO_8859_1)
                // The '>' is written before the line's own bytes, so an escaped line keeps its
                // original ending.
                if (from.containsMatchIn(line)) out.write('>'.code)
                out.write(raw, i, if (j < raw.size) j - i + 1 else raw.size - i)
                endedWithoutNewline = j >= raw.size
                i = j + 1
            }
            // Ensures the last line ends with '\n'. An empty message writes just this newline and
            // the separator.
            if (endedWithoutNewline) out.write('\n'.code)
            out.write('\n'.code)   // blank separator before the next "From " line
            count++
        }
    }
}
