package com.dalrerio.mail.core.mail

import jakarta.mail.Folder
import java.util.Comparator
import kotlin.comparisons.compareValues

/**
 * Breaks ties left by [previous] with a case-insensitive comparison of the
 * folders' full names.
 */
internal class FolderNameComparator(private val previous: Comparator<Folder>) : Comparator<Folder> {
    override fun compare(a: Folder, b: Folder): Int {
        val primary = previous.compare(a, b)
        // Both names are lowercased, so "Archive" and "archive" tie. Kotlin's lowercase() ignores
        // the device locale.
        return if (primary != 0) primary else compareValues(a.fullName.lowercase(), b.fullName.lowercase())
    }
}
