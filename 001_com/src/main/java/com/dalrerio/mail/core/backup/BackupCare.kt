package com.dalrerio.mail.core.backup

import com.dalrerio.mail.core.records.ChainCheck
import com.dalrerio.mail.core.records.RecordChain
import com.dalrerio.mail.core.text.Words
import java.io.File

/**
 * Backup reminders and restore drills. A drill restores a backup into a throwaway location,
 * checks its records chain and deletes the restored copy, so the user can see a restore works.
 */
object BackupCare {
    const val DRILL_DAYS = 30
    private const val DAY = 86_400_000L

    /** What, if anything, to say about backup hygiene right now. */
    fun reminder(now: Long, lastExport: Long, lastDrill: Long, days: Int, device: String): String? =
        when {
            // days * DAY is computed as a Long, so large day counts don't overflow. For example, 7
            // days is 604,800,000 ms. An overdue export outranks an overdue drill.
            now - lastExport > days * DAY ->
                if (lastExport == 0L) "No backup has left this $device yet. Save one to a USB stick or a folder."
                else "The last backup to a USB stick or folder was ${Words.n((now - lastExport) / DAY, "day")} ago. Save a new one."
            now - lastDrill > DRILL_DAYS * DAY ->
                "Monthly restore drill due: check that your latest backup opens, without changing anything."
            else -> null
        }

    /**
     * Restore [backup] into [scratch], verify the records chain against the header's records
     * head, and always delete the scratch.
     */
    fun drill(backup: ByteArray, passphrase: CharArray, scratch: File, name: String): Drill {
        try {
            val header = Backup.restore(backup, passphrase, scratch)
            val records = scratch.walkTopDown().firstOrNull { it.isFile && it.name == "records.jsonl" }
            val check = records?.let { RecordChain(it).verify(header.recordsHead) }
            var files = 0
            scratch.walkTopDown().forEach { if (it.isFile) files++ }
            return when {
                // A missing records file (check is null) and any non-Intact result both count as
                // failure, reported with 0 entries.
                check is ChainCheck.Intact ->
                    Drill(true, files, check.entries, "Drill passed: $name opens, ${Words.n(files, "file")}, records intact (${check.entries} entries). Nothing was changed.")
                else ->
                    Drill(false, files, 0, "Drill FAILED: $name opened, but its records did not check out (${check ?: "no records file"}). Make a new backup now.")
            }
        } finally {
            // Runs even when restore or verification throws, so a failed drill leaves no restored
            // copy behind. The exception still propagates and no Drill is returned.
            scratch.deleteRecursively()
        }
    }

    data class Drill(val ok: Boolean, val files: Int, val entries: Long, val message: String)
}
