package com.dalrerio.mail.core.mail

import jakarta.mail.Flags
import jakarta.mail.Folder
import jakarta.mail.Message
import jakarta.mail.MessagingException
import jakarta.mail.UIDFolder
import jakarta.mail.internet.InternetAddress
import jakarta.mail.internet.MimeMessage
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Opens one message by UID and builds its [MessageDetail].
 *
 * The folder is opened read-write only when [markSeen] is set, in which case the
 * message gets the SEEN flag after its body has been collected.
 *
 * @param textLimit when positive and the message is larger than this, the body is
 *   collected with that limit and the HTML part is dropped if a plain-text part exists.
 */
internal suspend fun MailEngine.open(
    account: Account,
    password: String,
    folderName: String,
    markSeen: Boolean,
    uid: Long,
    textLimit: Int,
): MessageDetail = withContext(Dispatchers.IO) {
    val store = borrow(account, password)
    var ok = false
    try {
        val folder = store.getFolder(folderName)
        // Setting SEEN needs read-write access.
        folder.open(if (markSeen) Folder.READ_WRITE else Folder.READ_ONLY)
        val detail = try {
            val msg = (folder as UIDFolder).getMessageByUID(uid)
                ?: throw MessagingException("This message is no longer in that folder.")
            folder.fetch(arrayOf(msg), MailEngine.OPEN_PROFILE)
            val body = MailEngine.Body()
            // A limit of 0 means no limit. With textLimit 50000, a 120000-byte message is
            // collected with limit 50000, while a 30000-byte one gets 0.
            val limit = if (textLimit > 0 && msg.size > textLimit) textLimit else 0
            collect(msg, body, limit)
            // The flag is set only after the body was collected, so a failed read leaves the
            // message unseen.
            if (markSeen) {
                msg.setFlag(Flags.Flag.SEEN, true)
            }
            MessageDetail(
                msg.subject ?: "(no subject)",
                msg.from?.joinToString { it.toString() } ?: "",
                msg.getRecipients(Message.RecipientType.TO)?.joinToString { it.toString() } ?: "",
                (msg.sentDate ?: msg.receivedDate)?.time ?: 0L,
                body.text,
                if (limit > 0 && body.text != null) null else body.html,
                body.attachments,
                body.attachmentTypes,
                body.ics,
                body.attachmentSizes,
                limit > 0,
                (msg as? MimeMessage)?.messageID,
                addressOf(msg),
                // Reply-To is only kept when it differs from the sender.
                (msg.replyTo?.firstOrNull() as? InternetAddress)?.address
                    ?.lowercase(Locale.ROOT)
                    ?.takeIf { it != addressOf(msg) },
                msg.getHeader("Authentication-Results")?.firstOrNull()?.take(400),
                msg.getRecipients(Message.RecipientType.CC)?.joinToString { it.toString() } ?: "",
                recipientsOf(msg),
                listOf(
                    "X-Eagle-Ref",
                    "In-Reply-To",
                    "References",
                    "X-Eagle-Ack",
                    "X-Eagle-Ack-Response",
                    "Content-Type",
                ).mapNotNull { h ->
                    msg.getHeader(h)?.firstOrNull()?.let { h to it.take(2000) }
                }.toMap(),
                body.inline,
                runCatching { ShieldFlag.fromFlags(msg.flags) }.getOrNull(),
            )
        } finally {
            // close(false) does not expunge. A failing close is swallowed so it cannot replace the
            // result or the original exception.
            runCatching { folder.close(false) }
        }
        // Set only after the detail is built and the folder closed, so any earlier exception
        // leaves ok false and the store is closed rather than pooled.
        ok = true
        detail
    } finally {
        // A store that served successfully goes back to the account's idle pool
        // (at most two per account); otherwise it is closed.
        val kept = ok && synchronized(MailEngine.idle) {
            val queue = MailEngine.idle.getOrPut(account.id) { ArrayDeque() }
            if (queue.size < 2) {
                queue.addLast(MailEngine.Idle(store, password, System.currentTimeMillis()))
                true
            } else {
                false
            }
        }
        if (!kept) runCatching { store.close() }
    }
}
