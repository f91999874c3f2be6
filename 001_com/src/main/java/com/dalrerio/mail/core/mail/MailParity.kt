package com.dalrerio.mail.core.mail

/**
 * The mail features each build of the app offers on each kind of mailbox.
 *
 * A feature missing from a build's mailbox has to be a named exception in [notApplicable],
 * not a row somebody forgot to write; [gaps] lists the ones that are neither.
 */
object MailParity {

    /**
     * A new build gets the network exceptions automatically through Build.entries. It also needs
     * its own rows in offered, or gaps() reports every feature for it.
     */
    enum class Build { DESKTOP, TABLET }

    /** Which kind of account the mail screen is showing. */
    enum class Mailbox { MAIL_ACCOUNT, NETWORK_ID }

    /** One mail feature, in the words the screen gives it. */
    enum class Feature(val label: String) {
        /**
         * A new feature is offered on every mailbox at once, because offered starts from all
         * entries. To keep it off a network ID, add it to one of the exception tables, which also
         * supplies the reason. The label is the text gaps() reports.
         */
        NEW_MAIL("New mail"),
        TO_CC_BCC("To, Cc and Bcc shown"),
        ADDRESS_SUGGESTIONS("Address suggestions while typing"),
        AUTO_SAVE_CONTACTS("People written to are saved"),
        ATTACH("Attach files"),
        SIGNATURE("Signature"),
        TEMPLATES("Templates"),
        REFERENCE_ID("Reference ID"),
        ACKNOWLEDGEMENT("Acknowledgement"),
        DRAFTS("Drafts"),
        REPLY("Reply"),
        REPLY_ALL("Reply all"),
        FORWARD("Forward"),
        FORWARD_KEEPS_FILES("Forward keeps the files"),
        OPEN_SAVE_FILES("Open or save received files"),
        FLAG("Flag"),
        UNREAD("Mark unread"),
        ARCHIVE("Archive"),
        DELETE("Delete"),
        PRINT("Print"),
        SEARCH("Search"),
        IMPORT("Import old mail"),
        EXPORT("Export mail (.mbox)"),
        SAVE_EML("Save a mail as .eml"),
        INBOX("Inbox"),
        SENT("Sent folder"),
        ARCHIVE_FOLDER("Archive folder"),
        DELETED_FOLDER("Deleted folder"),
        FLAGGED_VIEW("Flagged view"),
        MOVE_TO("Move to a folder"),
        REPORT_JUNK("Report junk / Not junk"),
        FOLDER_MANAGE("New, rename and delete folders"),
        EMPTY_FOLDER("Empty Deleted and Junk"),
        SORT("Sort the list"),
        SELECT_ALL("Select all"),
        MARK_ALL_READ("Mark all as read"),
        DATE_BANDS("Date groups in the list"),
        IMPORTANCE("Importance high / low"),
        READ_RECEIPT("Ask for a read receipt"),
        FORMAT_BAR("Formatting bar"),
        SEND_LATER("Send later"),
        UNDO_SEND("Undo send"),
        FORWARD_AS_ATTACHMENT("Forward as attachment"),
        EDIT_AS_NEW("Edit as new"),
        SAVE_ALL_FILES("Save all files"),
        SHOW_ORIGINAL("Show original"),
        PICTURES_FROM_SENDER("Always show pictures from a sender"),
        EDIT_ACCOUNT("Change the name or password"),
        NOTIFY("New message notifications"),
    }

    /** The reader actions, by command name. */
    val readerCommands: List<String> =
        listOf("REPLY", "REPLY_ALL", "FORWARD", "ARCHIVE", "DELETE", "FLAG", "UNREAD", "PRINT")

    /** Features the mail account has and a network ID cannot have. */
    private val NET_ARCHIVE_FILES: Set<Feature> = setOf(
        Feature.IMPORT,
    )

    /** Features that mean nothing for network messages, with the reason for each. */
    private val NET_NOT_MAIL: Map<Feature, String> = mapOf(
        Feature.MOVE_TO to "Network messages keep the fixed boxes Inbox, Sent, Archive and " +
            "Deleted on each device; there are no server folders to move them into",
        Feature.FOLDER_MANAGE to "The network has no server folders; the boxes are fixed so " +
            "every ID finds its messages in the same place",
        Feature.REPORT_JUNK to "Every network sender is an ID the Master made, so junk cannot " +
            "come in; the Master removes an ID that misbehaves",
        Feature.EMPTY_FOLDER to "Network messages stay on record; Deleted only hides them on " +
            "this device, so there is nothing to empty for good",
        Feature.SHOW_ORIGINAL to "A network message has no mail headers to show; Save as .eml " +
            "gives it in standard mail form",
        Feature.PICTURES_FROM_SENDER to "Network messages are plain text with no remote " +
            "pictures",
        Feature.READ_RECEIPT to "The network's acknowledgement request (Received / Read and " +
            "understood / Will comply) does this, signed",
        Feature.FORMAT_BAR to "Network messages stay plain text so they are small on the ship " +
            "link",
    )

    /** What the tablet's network box does not do yet, with the reason for each. */
    private val TABLET_NET_LATER: Map<Feature, String> = mapOf(
        Feature.REFERENCE_ID to "Network reference IDs are numbered from the PC desks' blocks; " +
            "the tablet has none yet; planned for 1.3",
        Feature.ACKNOWLEDGEMENT to "Network acknowledgement requests are made on the PC; " +
            "planned for 1.3",
        Feature.SELECT_ALL to "The tablet network box opens one message at a time; ticking " +
            "several is planned for 1.3 (Mark all as read is there)",
        Feature.SEND_LATER to "A tablet network message goes at once; Send later on the tablet " +
            "network is planned for 1.3 (the PC has it)",
        Feature.UNDO_SEND to "A tablet network message goes at once; Undo send on the tablet " +
            "network is planned for 1.3 (the PC has it)",
        Feature.SAVE_ALL_FILES to "Each file has its own Save on the tablet; Save all is " +
            "planned for 1.3 (the PC has it)",
    )

    /**
     * The network rows subtract the same tables that init turns into reasons, so gaps() stays
     * empty only while both read the same tables. With 49 features, DESKTOP network ID offers 49 -
     * 1 - 8 = 40 and TABLET network ID offers 40 - 6 = 34. The private tables are read while the
     * object initializes, so they must stay declared above this point.
     */
    val offered: Map<Pair<Build, Mailbox>, Set<Feature>> = run {
        val all: Set<Feature> = Feature.entries.toSet()
        mapOf(
            (Build.DESKTOP to Mailbox.MAIL_ACCOUNT) to all,
            (Build.DESKTOP to Mailbox.NETWORK_ID) to all - NET_ARCHIVE_FILES - NET_NOT_MAIL.keys,
            (Build.TABLET to Mailbox.MAIL_ACCOUNT) to all,
            (Build.TABLET to Mailbox.NETWORK_ID) to all - NET_ARCHIVE_FILES -
                NET_NOT_MAIL.keys - TABLET_NET_LATER.keys,
        )
    }

    /** The named exceptions: why a build's mailbox does not have a feature. */
    val notApplicable: Map<Triple<Build, Mailbox, Feature>, String>

    init {
        // The import and not-mail reasons apply to every Build, and the tablet-later reasons apply
        // to TABLET only. On a duplicate key the later entry wins: a not-mail reason replaces the
        // import one, and a tablet-later reason replaces both.
        val extra = Build.entries.flatMap { b ->
            NET_ARCHIVE_FILES.map { f ->
                Triple(b, Mailbox.NETWORK_ID, f) to
                    "A network ID has no mail server to file old mail on; old mail is imported " +
                    "into the mail account, and network messages can be exported and saved as " +
                    ".eml"
            } + NET_NOT_MAIL.map { (f, why) -> Triple(b, Mailbox.NETWORK_ID, f) to why }
        }.toMap() + TABLET_NET_LATER.map { (f, why) ->
            Triple(Build.TABLET, Mailbox.NETWORK_ID, f) to why
        }.toMap()
        notApplicable = extra
    }

    /**
     * Every feature that a build's mailbox neither offers nor names a reason for in
     * [notApplicable].
     */
    fun gaps(): List<String> = Build.entries.flatMap { b ->
        Mailbox.entries.flatMap { box ->
            val have = offered[b to box] ?: emptySet()
            // A build and mailbox pair with no row in offered counts as offering nothing, so each
            // of its features without a reason is reported, e.g. "DESKTOP mail account: Print is
            // missing".
            Feature.entries.filter { it !in have && Triple(b, box, it) !in notApplicable }
                .map { "$b ${box.name.lowercase().replace('_', ' ')}: ${it.label} is missing" }
        }
    }
}
