package com.dalrerio.mail.desktop

/**
 * A WHERE in the mail client: which account, and which folder, is in view.
 *
 * [folder] is an IMAP path, or a virtual flag folder, or `role:<address>` for an address grouping.
 * [isAll] is the merged inbox (`accountId == null` and folder `INBOX`). The accessors below name those folders once, here.
 */
data class Place(val accountId: String? = null, val folder: String = "INBOX") {
    /**
     * Only the default Place() qualifies; Place(null, "\\Sent") is not all.
     */
    val isAll: Boolean get() = accountId == null && folder == "INBOX"

    /** The role address, or null when this is not an address grouping. */
    val role: String? get() = if (folder.startsWith("role:")) folder.removePrefix("role:") else null

    companion object {
        fun role(address: String) = Place(null, "role:${address.lowercase()}")

        val ALL = Place()
        val FLAGGED = Place(null, "\\Flagged")
        val DRAFTS = Place(null, "\\Drafts")
        val OUTBOX = Place(null, "\\Outbox")
        val SENT = Place(null, "\\Sent")
        val DELETED = Place(null, "\\Trash")
        val JUNK = Place(null, "\\Junk")
        val ARCHIVE = Place(null, "\\Archive")
        val SNOOZED = Place(null, "\\Snoozed")

        /**
         * Membership uses data-class equality, so any equal Place counts.
         */
        val MERGED = setOf(SENT, DELETED, JUNK, ARCHIVE)

        /**
         * This account id is the one PhishingReport exempts from the Junk prompt.
         */
        val NETWORK = Place("ship-network", "INBOX")
        val NETWORK_SENT = Place("ship-network", "\\Sent")
        val NETWORK_ARCHIVE = Place("ship-network", "Archive")
        val NETWORK_DELETED = Place("ship-network", "Deleted")
        val NETWORK_OLD = Place("ship-network", "Network archive")
        val NETWORK_HANDOVER = Place("ship-network", "Handover")
    }
}
