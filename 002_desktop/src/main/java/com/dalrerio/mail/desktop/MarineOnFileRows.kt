package com.dalrerio.mail.desktop

import com.dalrerio.mail.core.ai.NoonReports
import com.dalrerio.mail.core.ai.NoonRow
import com.dalrerio.mail.core.mail.MessageSummary
import com.dalrerio.mail.core.organise.FileEntry

/**
 * Picks usable noon-report rows out of up to 30 unread mails, each paired
 * with its source key.
 *
 * A report that names no vessel takes the file entry's name instead.
 *
 * @param unread the unread mails to scan.
 * @param entry the file whose name stands in for a missing vessel.
 */
internal suspend fun marineOnFileRows(
    unread: List<MessageSummary>, entry: FileEntry,
): List<Pair<NoonRow, String>> =
    unread.take(30).mapNotNull { m ->
        val t = runCatching { Shield.fullText(m) }.getOrDefault("").ifBlank { Files.textOf(m) }
        // A blank vessel takes the file's name before the usability check, and unusable rows are
        // dropped without a reason.
        val row = NoonReports.parse(m.subject, t)
            .let { p -> if (p.vessel.isBlank()) p.copy(vessel = entry.name) else p }
            .takeIf { it.isUsable } ?: return@mapNotNull null
        // The key comes from marineOnFileSrc, not the batch's key rule.
        row to marineOnFileSrc(m)
    }
