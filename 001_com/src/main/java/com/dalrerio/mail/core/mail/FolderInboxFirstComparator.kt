/*
 * Sorts INBOX, matched case-insensitively on the full name, ahead of every other folder; all other
 * pairs compare as equal.
 */
package com.dalrerio.mail.core.mail

import jakarta.mail.Folder
import java.util.Comparator
import kotlin.comparisons.compareValues

/** INBOX first (case-insensitive match on the full name). */
internal class FolderInboxFirstComparator : Comparator<Folder> {
    override fun compare(a: Folder, b: Folder): Int {
        val aNotInbox = !a.fullName.equals("INBOX", ignoreCase = true)
        val bNotInbox = !b.fullName.equals("INBOX", ignoreCase = true)
        // False orders before true, so the INBOX folder comes first.
        return compareValues(aNotInbox, bNotInbox)
    }
}
