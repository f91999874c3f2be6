package com.dalrerio.mail.core.mail

import jakarta.mail.FetchProfile
import jakarta.mail.Flags
import jakarta.mail.Flags.Flag
import jakarta.mail.Folder
import jakarta.mail.UIDFolder
import jakarta.mail.internet.MimeMessage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.util.Date
import org.eclipse.angus.mail.imap.IMAPFolder

/** The copy pass of [MailEngine.moveMailbox]. */
suspend fun moveMailboxBody(
    from: Account,
    to: Account,
    progress: MailboxMove.Progress,
    fromPassword: String,
    stop: () -> Boolean,
    save: (MailboxMove.Progress) -> Unit,
    toPassword: String,
    onFolder: (String, Int, Int) -> Unit,
): MailboxMove.Progress {
    MailEngine.requireUsable(from)
    MailEngine.requireUsable(to)
    require(!MailboxMove.sameMailbox(from, to)) { "Choose two different mailboxes." }
    // A resumed move keeps its original start time; a new one starts now.
    var p = progress.copy(
        finished = 0L,
        started = progress.started.takeIf { it > 0 } ?: System.currentTimeMillis(),
    )

    MailEngine.withStore(from, fromPassword) { src ->
        MailEngine.withStore(to, toPassword) { dst ->
            // Where the destination keeps its own special folders — found
            // by SPECIAL-USE attribute, else by folder name.
            val dstSep = runCatching { dst.defaultFolder.separator }.getOrDefault('/')
            val dstFolders = dst.defaultFolder.list("*").toList()
            // INBOX and OTHER get no lookup. A SPECIAL-USE attribute match wins over a match by
            // name.
            val dstSpecial = MailboxMove.Kind.entries
                .mapNotNull { kind ->
                    if (kind == MailboxMove.Kind.INBOX || kind == MailboxMove.Kind.OTHER) return@mapNotNull null
                    val hit = dstFolders.firstOrNull { f ->
                        (f as? IMAPFolder)?.attributes?.any { it.equals(kind.attribute, ignoreCase = true) } == true
                    } ?: dstFolders.firstOrNull { MailboxMove.kindOf(it.fullName) == kind }
                    hit?.let { kind to it.fullName }
                }
                .toMap()

            for (sf in MailEngine.mailFolders(src)) {
                // This leaves the folder loop, skipping the remaining folders.
                if (stop()) return@withStore
                val kind = MailboxMove.kindOf(
                    sf.fullName,
                    (sf as? IMAPFolder)?.attributes?.toList().orEmpty(),
                )
                if (!MailboxMove.included(kind, p.withTrashAndSpam)) continue

                sf.open(Folder.READ_ONLY)
                try {
                    val uidF = sf as UIDFolder
                    val uidValidity = uidF.uidValidity
                    // The resume mark is looked up by folder name together with UIDVALIDITY.
                    var mark = p.resumeFrom(sf.fullName, uidValidity)
                    if (mark.done) continue

                    val targetName = MailboxMove.target(
                        sf.fullName,
                        sf.separator,
                        kind,
                        dstSpecial,
                        dstSep,
                    )
                    // Open (or create) the target, newly made parents first.
                    var tf = dst.getFolder(targetName)
                    if (!tf.exists()) {
                        // Each level of the path is created in turn. For "A/B/C" that is "A", then
                        // "A/B", then "A/B/C", each able to hold both mail and subfolders.
                        val parts = targetName.split(dstSep)
                        for (i in parts.indices) {
                            tf = dst.getFolder(parts.take(i + 1).joinToString(dstSep.toString()))
                            if (!tf.exists()) tf.create(Folder.HOLDS_MESSAGES or Folder.HOLDS_FOLDERS)
                        }
                    }
                    tf.open(Folder.READ_WRITE)
                    try {
                        // Message-IDs already in the target, so a resume (or a
                        // target that already held some of this) copies nothing twice.
                        val seen = HashSet<String>()
                        // An empty target needs no Message-ID fetch.
                        if (tf.messageCount > 0) {
                            val existing = tf.messages
                            tf.fetch(existing, FetchProfile().apply { add("Message-ID") })
                            existing.forEach { m ->
                                m.getHeader("Message-ID")?.firstOrNull()?.trim()?.lowercase()?.let(seen::add)
                            }
                        }

                        // 4294967295 is the highest possible IMAP UID.
                        val pending = uidF.getMessagesByUID(mark.lastUid + 1, UIDFolder.MAXUID)
                            .filterNotNull()
                            .filter { uidF.getUID(it) > mark.lastUid }
                        val total = pending.size
                        var n = 0
                        // Progress is saved after each block of 50, so a stop or crash loses at
                        // most one block's record. A mid-block stop still saves the mark of the
                        // last message handled.
                        for (block in pending.chunked(50)) {
                            if (stop()) break
                            sf.fetch(
                                block.toTypedArray(),
                                FetchProfile().apply {
                                    add(UIDFolder.FetchProfileItem.UID)
                                    add(FetchProfile.Item.FLAGS)
                                    add(FetchProfile.Item.SIZE)
                                    add("Message-ID")
                                },
                            )
                            for (m in block) {
                                if (stop()) break
                                val uid = uidF.getUID(m)
                                val msgId = m.getHeader("Message-ID")?.firstOrNull()?.trim()?.lowercase()
                                // Every outcome (skipped, failed or copied) advances lastUid, so a
                                // resume never retries a message, including a failed one.
                                mark = if (msgId != null && msgId in seen) {
                                    mark.copy(lastUid = uid, skipped = mark.skipped + 1)
                                } else if (m.size > MailboxMove.MAX_BYTES) {
                                    ErrorLog.record(
                                        "Mailbox move: a mail of ${m.size / (1024 * 1024)} MB in ${sf.fullName} is too big to move",
                                        IllegalStateException("over 35 MB"),
                                    )
                                    mark.copy(lastUid = uid, failed = mark.failed + 1)
                                } else {
                                    runCatching {
                                        val buf = ByteArrayOutputStream()
                                        m.writeTo(buf)
                                        val date = m.receivedDate ?: m.sentDate
                                        val copy = object : MimeMessage(
                                            MailEngine.session(to),
                                            ByteArrayInputStream(buf.toByteArray()),
                                        ) {
                                            // Keeps the source's date for the appended copy.
                                            override fun getReceivedDate(): Date? = date
                                        }
                                        // Carry over the seen, flagged, answered
                                        // and draft flags of the source.
                                        copy.setFlags(Flags(), false)
                                        listOf(Flag.SEEN, Flag.FLAGGED, Flag.ANSWERED, Flag.DRAFT)
                                            .filter { m.isSet(it) }
                                            .forEach { copy.setFlag(it, true) }
                                        tf.appendMessages(arrayOf(copy))
                                        // Recording the new Message-ID also skips a second copy of
                                        // the same mail later in this source folder.
                                        if (msgId != null) seen.add(msgId)
                                        mark.copy(lastUid = uid, copied = mark.copied + 1)
                                    }.getOrElse { e ->
                                        ErrorLog.record("Mailbox move: couldn't copy a mail from ${sf.fullName}", e)
                                        mark.copy(lastUid = uid, failed = mark.failed + 1)
                                    }
                                }
                                // n counts skipped and failed mails too, so onFolder reports
                                // position out of total.
                                n++
                            }
                            p = p.with(sf.fullName, mark)
                            save(p)
                            onFolder(sf.fullName, n, total)
                        }
                        // The folder is marked done only when the run was not stopped; otherwise
                        // the next run resumes after lastUid.
                        if (!stop()) {
                            p = p.with(sf.fullName, mark.copy(done = true))
                            save(p)
                        }
                    } finally {
                        // close(false) expunges nothing. Errors while closing are ignored so they
                        // cannot replace an earlier exception.
                        runCatching { tf.close(false) }
                    }
                } finally {
                    runCatching { sf.close(false) }
                }
            }
        }
    }
    // finished was reset to 0 at the start, so it stays 0 unless a run gets through every folder
    // without being stopped.
    if (!stop()) {
        p = p.copy(finished = System.currentTimeMillis())
        save(p)
    }
    return p
}
