/*
 * Reads mail from .eml files, mbox files, zip files of mbox files and Outlook PST/OST files, and
 * turns each message into an Item holding its raw bytes, its folder path in the source, its
 * subject and its Message-ID. read asks kindOf for the format and hands the file to the matching
 * reader. Each reader except the .eml path returns a lazy sequence, so files are opened and
 * messages parsed only as the caller iterates. PST messages are rebuilt as MIME so that every
 * format yields the same raw form. target then maps an Item's folder to a local folder path under
 * a root.
 */
package com.dalrerio.mail.core.mail

import com.pff.PSTAppointment
import com.pff.PSTContact
import com.pff.PSTFile
import com.pff.PSTFolder
import com.pff.PSTMessage
import com.pff.PSTTask

import jakarta.activation.DataHandler
import jakarta.mail.Message
import jakarta.mail.Session
import jakarta.mail.internet.InternetAddress
import jakarta.mail.internet.MimeBodyPart
import jakarta.mail.internet.MimeMessage
import jakarta.mail.internet.MimeMultipart
import jakarta.mail.util.ByteArrayDataSource

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.Collections
import java.util.Date
import java.util.Properties
import java.util.zip.ZipFile

/**
 * Importerer beskeder fra filer som rå bytes sammen med deres mappe.
 *
 * Formater:
 *  - `.eml` : præcis én besked.
 *  - `.mbox`: en mappe i mbox-format.
 *  - `.pst` / `.ost`: Outlooks datafil, læst med `java-libpst`.
 *  - `.zip` : en Eagle Mail-eksport pakket ind, én `.mbox` pr. mappe.
 *
 * Kilden røres ikke.
 */
object MailImport {

    /**
     * A single session built from empty Properties is shared by item for parsing and fromPst for
     * building; it is only used to create MimeMessage objects.
     */
    private val session = Session.getInstance(Properties())

    /**
     * label is display text for each format; MBOX_ZIP is only chosen for a zip that holds at least
     * one .mbox entry.
     */
    enum class Kind(val label: String) {
        EML("Mail file (.eml)"),
        MBOX("Mail archive (.mbox)"),
        PST("Outlook data file (.pst)"),
        MBOX_ZIP("Eagle Mail export (.zip of .mbox)")
    }

    /**
     * raw is the complete message as stored; subject and messageId are empty strings when the
     * header is missing.
     */
    class Item(
        val raw: ByteArray,
        /** Mappestien i kilden, uden rod-mappe. */
        val folder: String,
        val subject: String,
        val messageId: String
    )

    /**
     * The extension is compared in lowercase, and two cases also look at the content.
     * "archive.ZIP" with no .mbox entry gives null, which makes read throw. An extensionless
     * "Inbox" whose first line is "From a@b ..." gives MBOX.
     */
    fun kindOf(file: File): Kind? = when (file.extension.lowercase()) {
        "eml", "msg822" -> Kind.EML
        "mbx", "mbox" -> Kind.MBOX
        "zip" -> if (zipHoldsMbox(file)) Kind.MBOX_ZIP else null
        "pst", "ost" -> Kind.PST
        "" -> if (looksLikeMbox(file)) Kind.MBOX else null
        else -> null
    }

    /**
     * Any failure to open or list the zip, such as a file that is not a zip, counts as false
     * instead of throwing.
     */
    private fun zipHoldsMbox(file: File): Boolean = runCatching {
        ZipFile(file).use { z ->
            Collections.list(z.entries()).any { !it.isDirectory && it.name.endsWith(".mbox", true) }
        }
    }.getOrDefault(false)

    /** Beskederne leveres én ad gangen som en sekvens. */
    fun read(file: File): Sequence<Item> = when (kindOf(file)) {
        // This path is eager: the whole file is read and parsed when read is called. The folder ""
        // makes target place the message directly in the root.
        Kind.EML -> sequenceOf(item(file.readBytes(), ""))
        Kind.MBOX -> mbox(file)
        Kind.PST -> pst(file)
        Kind.MBOX_ZIP -> mboxZip(file)
        // Unsupported files fail here, before any sequence exists.
        null -> throw IllegalArgumentException(
            "${file.name} is not a mail file. Eagle Mail imports .eml, .mbox and .pst files."
        )
    }

    /** En Eagle Mail-eksport: de enkelte `.mbox`-filer bevarer mappetræet. */
    fun mboxZip(file: File): Sequence<Item> = sequence {
        // mbox reads from a File, so each .mbox entry is first copied to a temp file. The temp
        // file is deleted once all of that entry's messages have been yielded.
        ZipFile(file).use { z ->
            for (e in Collections.list(z.entries())) {
                if (e.isDirectory || !e.name.endsWith(".mbox", true)) continue
                val tmp = File.createTempFile("eagle-import", ".mbox")
                try {
                    z.getInputStream(e).use { input -> tmp.outputStream().use { input.copyTo(it) } }
                    // dropLast uses the suffix length, so a ".MBOX" ending matched
                    // case-insensitively is removed too, and "Work/Projects.mbox" becomes folder
                    // "Work/Projects".
                    val folder = e.name.dropLast(".mbox".length)
                    yieldAll(mbox(tmp, folder))
                } finally {
                    tmp.delete()
                }
            }
        }
    }

    /** mbox har ingen magiske bytes, kun en `From `-linje ved filstart. */
    private fun looksLikeMbox(file: File): Boolean = runCatching {
        // Only the first line is read. An empty file gives null and so false.
        file.bufferedReader().use { it.readLine()?.startsWith("From ") == true }
    }.getOrDefault(false)

    /**
     * The message is parsed only to read Subject and Message-ID. raw is stored unchanged.
     */
    internal fun item(raw: ByteArray, folder: String): Item {
        val m = MimeMessage(session, ByteArrayInputStream(raw))
        return Item(raw, folder, m.subject.orEmpty(), m.messageID.orEmpty())
    }

    // --- mbox
    fun mbox(file: File, folder: String = file.nameWithoutExtension): Sequence<Item> = sequence {
        // Bytes are read one at a time and gathered into line, including the trailing '\n'. A line
        // starting with "From " ends the previous message and is not kept itself. Bytes before the
        // first such line are dropped. folder defaults to the file name without extension.
        file.inputStream().buffered().use { input ->
            val current = ByteArrayOutputStream()
            val line = ByteArrayOutputStream()
            var started = false

            while (true) {
                val b = input.read()
                // At end of input, b is -1 and nothing is written, but control falls through, so a
                // last line without '\n' is still handled.
                if (b >= 0) line.write(b)
                if (b != '\n'.code && b >= 0) continue

                val l = line.toByteArray()
                line.reset()
                // ISO-8859-1 maps every byte to exactly one char, so any byte sequence can be
                // tested for the "From " prefix.
                val text = String(l, Charsets.ISO_8859_1)

                if (text.startsWith("From ")) {
                    // En ny besked begynder; den forrige er færdig.
                    if (started && current.size() > 0) yield(item(current.toByteArray(), folder))
                    current.reset()
                    started = true
                } else if (started) {
                    // "From " i brødteksten er kodet som ">From " (mboxrd); ét ">" fjernes igen.
                    current.write(
                        if (Regex("^>+From ").containsMatchIn(text)) l.copyOfRange(1, l.size) else l
                    )
                }
                if (b < 0) {
                    // The last message is yielded at end of file. A message with no content, as
                    // between two adjacent "From " lines, is skipped here and also at the earlier
                    // yield.
                    if (started && current.size() > 0) yield(item(current.toByteArray(), folder))
                    break
                }
            }
        }
    }

    // --- pst
    fun pst(file: File): Sequence<Item> = sequence {
        // The PST file is opened only when iteration starts. The finally block closes it and
        // ignores errors from closing.
        val pst = PSTFile(file.absolutePath)
        try {
            // Dybde-først gennem mappetræet.
            val stack = ArrayDeque<Pair<PSTFolder, String>>()
            // The root gets the path "", so messages directly in the root carry folder "".
            stack.add(pst.rootFolder to "")
            while (stack.isNotEmpty()) {
                // removeLast makes the deque a stack, so the last subfolder pushed is walked
                // first.
                val (folder, path) = stack.removeLast()
                if (folder.contentCount > 0) {
                    var child = folder.nextChild
                    while (child != null) {
                        // PSTMessage er basis også for kontakter, kalenderposter og opgaver,
                        // som ikke er mail.
                        if (child is PSTMessage && child !is PSTContact && child !is PSTAppointment && child !is PSTTask) {
                            // En enkelt besked der ikke lader sig læse, må ikke bringe hele importen ned.
                            runCatching { fromPst(child, path) }.getOrNull()?.let { yield(it) }
                        }
                        // nextChild advances a cursor inside the folder and returns null when the
                        // children are used up.
                        child = folder.nextChild
                    }
                }
                if (folder.hasSubfolders()) {
                    for (sub in folder.subFolders) {
                        // A blank display name becomes "Folder". Paths are joined with '/', so
                        // "Work" under "Inbox" gives "Inbox/Work".
                        val name = sub.displayName.orEmpty().ifBlank { "Folder" }
                        stack.add(sub to (if (path.isEmpty()) name else "$path/$name"))
                    }
                }
            }
        } finally {
            runCatching { pst.close() }
        }
    }

    /**
     * Bygger en MIME-besked af en PST-besked, så den gemmes som rå bytes
     * ligesom beskeder fra de andre formater.
     */
    private fun fromPst(p: PSTMessage, folder: String): Item {
        val m = MimeMessage(session)
        runCatching {
            // Afsendere uden '@' erstattes af en pladsholder; fejl ignoreres.
            val addr = p.senderEmailAddress.orEmpty().takeIf { '@' in it } ?: "unknown@imported.invalid"
            m.setFrom(InternetAddress(addr, p.senderName.orEmpty()))
        }
        for (i in 0 until p.numberOfRecipients) {
            val r = p.getRecipient(i)
            val type = when (r.recipientType) {
                2 -> Message.RecipientType.CC
                3 -> Message.RecipientType.BCC
                else -> Message.RecipientType.TO
            }
            // A recipient without '@' is dropped. A failing address skips only that recipient.
            val addr = r.emailAddress.orEmpty()
            if ('@' in addr) runCatching { m.addRecipient(type, InternetAddress(addr, r.displayName.orEmpty())) }
        }
        m.setSubject(p.subject.orEmpty(), "UTF-8")
        // The date falls back from submit time to delivery time, and then to the current time.
        m.setSentDate(p.clientSubmitTime ?: p.messageDeliveryTime ?: Date())
        p.internetMessageId?.takeIf { it.isNotBlank() }?.let { m.setHeader("Message-ID", it) }

        // A non-blank HTML body wins over plain text, both here and for the single-part case
        // below.
        val html = p.bodyHTML.orEmpty()
        val text = p.body.orEmpty()
        val body = MimeBodyPart()
        if (html.isNotBlank()) body.setContent(html, "text/html; charset=UTF-8") else body.setText(text, "UTF-8")

        if (p.numberOfAttachments == 0) {
            if (html.isNotBlank()) m.setContent(html, "text/html; charset=UTF-8") else m.setText(text, "UTF-8")
        } else {
            val mixed = MimeMultipart("mixed")
            mixed.addBodyPart(body)
            for (i in 0 until p.numberOfAttachments) {
                val a = p.getAttachment(i)
                // An attachment whose bytes cannot be read is left out, and the message is still
                // built.
                val bytes = runCatching { a.fileInputStream.use { it.readBytes() } }.getOrNull() ?: continue
                val part = MimeBodyPart()
                part.dataHandler = DataHandler(
                    ByteArrayDataSource(bytes, a.mimeTag?.takeIf { it.isNotBlank() } ?: "application/octet-stream")
                )
                // The name falls back from the long file name to the short one, then to a 1-based
                // number, so a nameless third attachment becomes "attachment-3".
                part.fileName = a.longFilename.takeIf { !it.isNullOrBlank() }
                    ?: a.filename.takeIf { !it.isNullOrBlank() }
                    ?: "attachment-${i + 1}"
                mixed.addBodyPart(part)
            }
            m.setContent(mixed)
        }
        // `saveChanges()` erstatter Message-ID, så den originale sættes igen bagefter.
        m.saveChanges()
        p.internetMessageId?.takeIf { it.isNotBlank() }?.let { m.setHeader("Message-ID", it) }

        // The serialised bytes become raw. messageID is read after saveChanges, so it is the
        // original ID when one exists and the generated one otherwise.
        val out = ByteArrayOutputStream()
        m.writeTo(out)
        return Item(out.toByteArray(), folder, p.subject.orEmpty(), m.messageID.orEmpty())
    }

    /** Hvor besked havner lokalt: under rod-mappen, med kilden bevaret. */
    fun target(item: Item, root: String = "Imported"): String {
        // Items with no folder, such as a single .eml or messages in the PST root, go straight
        // into the root.
        if (item.folder.isBlank()) return root
        val clean = item.folder.replace(Regex("[\\\\*%\"]"), "").trim('/')
        return "$root/${clean.ifBlank { "Mail" }}"
    }
}
