package com.dalrerio.mail.core.mail

import kotlinx.serialization.Serializable

/**
 * Moving a mailbox to another account ([MailboxMove]): how folders are classified, where they land in
 * the new mailbox, and the resumable per-folder progress of the move.
 */
object MailboxMove {

  /** The kinds of folder, recognised by special-use attribute or by name. */
  enum class Kind(val attribute: String?) {
    INBOX(null), SENT("\\Sent"), DRAFTS("\\Drafts"), TRASH("\\Trash"),
    JUNK("\\Junk"), ARCHIVE("\\Archive"), OTHER(null),
  }

  private val NAMES: Map<Kind, List<String>> = mapOf(
    Kind.SENT to listOf("sent", "sent items", "sent messages", "sent mail", "[gmail]/sent mail"),
    Kind.DRAFTS to listOf("drafts", "draft", "[gmail]/drafts"),
    Kind.TRASH to listOf("trash", "bin", "deleted", "deleted items", "deleted messages", "[gmail]/trash", "[gmail]/bin"),
    Kind.JUNK to listOf("spam", "junk", "junk e-mail", "junk email", "bulk", "bulk mail", "[gmail]/spam"),
    Kind.ARCHIVE to listOf("archive", "archives"),
  )

  fun kindOf(fullName: String, attributes: Collection<String> = emptyList()): Kind {
    // IMAP treats the name INBOX case-insensitively, so "inbox" or "Inbox" is the inbox whatever
    // its attributes.
    if (fullName.equals("INBOX", true)) return Kind.INBOX
    // Special-use attributes outrank names, and kinds are tried in declaration order, so a folder
    // flagged both \Sent and \Trash counts as SENT.
    Kind.entries.firstOrNull { it.attribute != null && attributes.any { a -> a.equals(it.attribute, true) } }
      ?.let { return it }
    val n = fullName.lowercase()
    // Only the whole lowercased path is compared, so "[Gmail]/Sent Mail" is SENT but "Work/Sent"
    // is OTHER.
    return NAMES.entries.firstOrNull { n in it.value }?.key ?: Kind.OTHER
  }

  /** Where a folder appears in the new mailbox. An existing destination is trusted — naming varies. */
  fun target(sourceFull: String, sourceSep: Char, kind: Kind, targetSpecial: Map<Kind, String>, targetSep: Char): String {
    if (kind == Kind.INBOX) return "INBOX"
    targetSpecial[kind]?.let { return it }
    // Special folders fall back to plain default names; other paths keep their segments, minus a
    // leading "[Gmail]" one, joined with the target's separator.
    val parts = sourceFull.split(sourceSep).filter { it.isNotEmpty() }
      .let { if (it.firstOrNull().equals("[Gmail]", true) && it.size > 1) it.drop(1) else it }
    // OTHER yields null here and falls back to the path. For example, "[Gmail]/Work/Q1" with '/'
    // and target '.' becomes "Work.Q1", while a lone "[Gmail]" is kept.
    return when (kind) {
      Kind.SENT -> "Sent"; Kind.DRAFTS -> "Drafts"; Kind.TRASH -> "Trash"
      Kind.JUNK -> "Spam"; Kind.ARCHIVE -> "Archive"; else -> null
    } ?: parts.joinToString(targetSep.toString())
  }

  /** Trash and spam are left out unless asked for. */
  fun included(kind: Kind, withTrashAndSpam: Boolean) =
    withTrashAndSpam || (kind != Kind.TRASH && kind != Kind.JUNK)

  /** Whether two accounts are the same mailbox: same address, IMAP host and IMAP port. */
  fun sameMailbox(a: Account, b: Account) =
    a.email.equals(b.email, true) &&
      a.imapHost.equals(b.imapHost, true) && a.imapPort == b.imapPort

  /**
   * Build the temporary account for the OLD mailbox from the found connection settings. Its id is
   * derived from the address, and its name marks it as the old mailbox.
   */
  fun oldMailbox(found: AutoSetup.Found, email: String): Account =
    Account(
      "move-old:" + email.lowercase(),
      found.provider,
      "Old mailbox",
      email.lowercase(),
      found.imapHost,
      found.imapPort,
      found.smtpHost,
      found.smtpPort,
      imapTls = found.imapTls,
      smtpTls = found.smtpTls,
    )

  /** Progress of the move within one folder. */
  @Serializable
  data class Mark(
    val validity: Long = 0,   // UIDVALIDITY of the source folder when [lastUid] was set
    val lastUid: Long = 0,
    val copied: Int = 0,
    val skipped: Int = 0,
    val failed: Int = 0,
    val done: Boolean = false,
  )

  @Serializable
  data class Progress(
    val from: String,
    val to: String,
    val withTrashAndSpam: Boolean = false,
    val folders: Map<String, Mark> = emptyMap(),
    val started: Long = 0,
    val finished: Long = 0,
  ) {
    val copied get() = folders.values.sumOf { it.copied }
    val skipped get() = folders.values.sumOf { it.skipped }
    val failed get() = folders.values.sumOf { it.failed }
    // A finished time of 0 means the move has not completed.
    val isDone get() = finished > 0

    /**
     * Where to resume in a folder. UIDs are only meaningful within a UIDVALIDITY generation, so a
     * mark from another generation is dropped and the folder starts over.
     */
    fun resumeFrom(folder: String, validity: Long): Mark {
      val m = folders[folder]
      // A fresh mark still records the current UIDVALIDITY, so progress saved into it is tied to
      // this generation.
      return if (m != null && m.validity == validity) m else Mark(validity = validity)
    }
    // This replaces any earlier mark for the folder and returns a new Progress.
    fun with(folder: String, m: Mark) = copy(folders = folders + (folder to m))
  }

  /** Size limit for a message, in bytes (35 MiB). */
  const val MAX_BYTES = 35L shl 20
}
