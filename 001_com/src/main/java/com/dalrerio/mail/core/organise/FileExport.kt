/*
 * Builds an xlsx workbook for one client file. export gets the sheets from sheets(), passes them
 * with the zone to XlsxWriter.write, and wraps the bytes in Result along with the counts that
 * summary reports. sheets always makes a File sheet of field and value rows and a Mail sheet with
 * one row per mail. It adds Laytime and Stoppages sheets only when showLaytime holds and at least
 * one clock exists. The one now value sets the day in the name, the Exported row and each clock's
 * status.
 */
package com.dalrerio.mail.core.organise

import com.dalrerio.mail.core.mail.MailExport
import com.dalrerio.mail.core.mail.MessageSummary
import com.dalrerio.mail.core.mail.XlsxWriter
import com.dalrerio.mail.core.text.Words
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * Saves a file out as a workbook.
 *
 * Sheets for the file itself and its mail and, for vessel files with
 * laytime on, one for the laytime clocks and one for their stoppages.
 */
object FileExport {

    /**
     * Holds only the day, so two exports of a file on the same day get the same name.
     */
    private val DAY: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd")

    /**
     * The standard media type for Office Open XML spreadsheets, to go with the bytes in Result.
     */
    const val MIME = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"

    /** What [XlsxWriter.write] produced, and what that says. */
    data class Result(
        val fileName: String,
        val bytes: ByteArray,
        val mailRows: Int,
        val laytimeRows: Int,
    ) {
        /** The single line to show. */
        val summary: String
            get() = "Saved $fileName: " +
                Words.n(mailRows, "mail") +
                (if (laytimeRows > 0) ", ${Words.n(laytimeRows, "laytime clock")}" else "") +
                "."
    }

    /** The workbook's name: the file's name and the day of the export. */
    fun fileName(e: FileEntry, now: Long, zone: ZoneId): String =
        MailExport.fileName("${e.name} ${DAY.format(Instant.ofEpochMilli(now).atZone(zone))}", "xlsx")

    /** The spreadsheet's bytes and its file name. */
    fun export(
        page: ClientFiles.Page,
        clocks: List<LaytimeClock>,
        shipping: Boolean,
        laytime: Boolean,
        isOurs: (MessageSummary) -> Boolean,
        now: Long = System.currentTimeMillis(),
        zone: ZoneId = ZoneId.systemDefault(),
    ): Result {
        val sheets = sheets(page, clocks, shipping, laytime, isOurs, now)
        // Counts clocks only when the laytime sheets can appear, so a non-vessel file or shipping
        // or laytime turned off gives 0 and summary leaves out the laytime part.
        val withClocks = if (showLaytime(page.entry, shipping, laytime)) clocks.size else 0
        return Result(
            fileName(page.entry, now, zone),
            XlsxWriter.write(sheets, zone),
            page.mail.size,
            withClocks,
        )
    }

    /**
     * All three must hold: shipping on, laytime on, and a vessel file.
     */
    private fun showLaytime(e: FileEntry, shipping: Boolean, laytime: Boolean): Boolean =
        shipping && laytime && e.kind == FileEntry.Kind.VESSEL

    /** Outside shipping a vessel file is shown as a site. */
    fun kindLabel(k: FileEntry.Kind, shipping: Boolean) =
        if (k == FileEntry.Kind.VESSEL && !shipping) "Site" else k.label

    /**
     * What goes in the workbook.
     *
     * One row per mail, not per voyage: the voyage is a column.
     */
    internal fun sheets(
        page: ClientFiles.Page,
        clocks: List<LaytimeClock>,
        shipping: Boolean,
        laytime: Boolean,
        isOurs: (MessageSummary) -> Boolean,
        now: Long,
    ): List<XlsxWriter.Sheet> {
        val e = page.entry
        // Unlike showLaytime this ignores the laytime switch, so vessel fields are still listed
        // when laytime is off.
        val ship = shipping && e.kind == FileEntry.Kind.VESSEL

        // Built as label and cell pairs, then mapped to two-cell rows. Rows are skipped when they
        // have nothing to show, so no field sits at a fixed row.
        val fileRows = buildList {
            add("Name" to XlsxWriter.text(e.name))
            add("Kind" to XlsxWriter.text(kindLabel(e.kind, shipping)))
            if (e.group.isNotBlank()) add("Group" to XlsxWriter.text(e.group))
            if (ship) {
                add("IMO number" to XlsxWriter.text(e.imo))
                add("Call sign" to XlsxWriter.text(e.callSign))
                // An empty list joins to empty text, so the row is still written.
                add("Former names" to XlsxWriter.text(e.formerNames.joinToString(", ")))
            }
            add("Mail domains or addresses" to XlsxWriter.text(e.domains.joinToString(", ")))
            add("Codes in the mail" to XlsxWriter.text(e.keys.joinToString(", ")))
            add("Mail in this file" to XlsxWriter.count(page.mail.size))
            add("Mail with attachments" to XlsxWriter.count(page.files))
            add("Waiting on us" to XlsxWriter.count(page.waiting.size))
            // Listed only in shipping mode and only when the page found voyages.
            if (shipping && page.voyages.isNotEmpty()) {
                add("Voyages" to XlsxWriter.text(page.voyages.joinToString(", ")))
            }
            add("Last mail" to XlsxWriter.time(page.lastActivity))
            add("Exported" to XlsxWriter.time(now))
        }.map { (k, v) -> listOf(XlsxWriter.Text(k), v) }

        val fileSheet = XlsxWriter.Sheet(
            name = "File",
            header = listOf("Field", "Value"),
            rows = fileRows,
            widths = listOf(28, 60),
        )

        // Matches by MailIndex key, not by object, so a waiting mail marks its row even when it is
        // a different instance of the same message.
        val waiting = page.waiting.map(::key).toSet()

        // Voyage is added here and in each row under the same shipping check, so header and row
        // lengths stay equal. Change both together.
        val mailHeader = buildList {
            add("Date"); add("In or out"); add("From"); add("To"); add("Subject")
            add("Filed because"); add("Attachments"); add("Waiting on us")
            if (shipping) add("Voyage")
        }

        // Each entry pairs the message with the link that filed it, and link.why fills the Filed
        // because column.
        val mailRows = page.mail.map { (m, link) ->
            val ours = isOurs(m)
            buildList {
                add(XlsxWriter.time(m.date))
                // Direction comes from the caller's isOurs test, not from anything in the file.
                add(XlsxWriter.text(if (ours) "Out" else "In"))
                // Falls back to the bare address when the display name is blank.
                add(XlsxWriter.text(m.from.ifBlank { m.fromAddress }))
                add(XlsxWriter.text(m.recipients.joinToString(", ")))
                add(XlsxWriter.text(m.subject.ifBlank { "(no subject)" }))
                add(XlsxWriter.text(link.why))
                add(XlsxWriter.text(if (m.hasAttachments) "Yes" else "No"))
                add(XlsxWriter.text(if (key(m) in waiting) "Yes" else "No"))
                if (shipping) {
                    // Takes the first capture group of ClientFiles.VOYAGE in the subject. With no
                    // match, the safe calls pass null.
                    add(XlsxWriter.text(ClientFiles.VOYAGE.find(m.subject)?.groupValues?.get(1)))
                }
            }
        }

        // The widths list has nine values, one for each column when Voyage is present.
        val mailSheet = XlsxWriter.Sheet(
            name = "Mail",
            header = mailHeader,
            rows = mailRows,
            widths = listOf(17, 9, 30, 36, 50, 24, 12, 14, 10),
        )

        // Returns two sheets rather than writing empty Laytime and Stoppages sheets.
        if (!showLaytime(e, shipping, laytime) || clocks.isEmpty()) {
            return listOf(fileSheet, mailSheet)
        }

        // Sorted by NOR tendered time. The stoppage rows reuse this order, so both sheets list
        // ports in the same order.
        val sorted = clocks.sortedBy { it.norTendered }

        // status works out state, statement and expiry at the same now used for the Exported row.
        val laytimeRows = sorted.map { c ->
            val st = LaytimeClocks.status(c, now)
            val s = st.statement
            // Cells must stay in the order of the 19 header labels below. Rates and amounts are
            // money cells, and the currency has a text column of its own.
            listOf(
                XlsxWriter.text(c.port),
                XlsxWriter.text(st.state.label),
                XlsxWriter.time(c.norTendered),
                XlsxWriter.time(s.laytimeFrom),
                XlsxWriter.time(c.completed),
                XlsxWriter.num(c.allowedHours),
                XlsxWriter.num(c.turnTimeHours),
                XlsxWriter.num(s.usedHours),
                XlsxWriter.num(s.exceptedHours),
                XlsxWriter.time(st.expiresAt),
                XlsxWriter.time(s.demurrageFrom),
                XlsxWriter.num(s.demurrageHours),
                XlsxWriter.num(c.demurragePerDay, money = true),
                XlsxWriter.num(s.demurrage, money = true),
                XlsxWriter.num(s.despatchHours),
                XlsxWriter.num(c.despatchPerDay, money = true),
                XlsxWriter.num(s.despatch, money = true),
                XlsxWriter.text(c.currency),
                XlsxWriter.text(if (c.onceOnDemurrage) "Yes" else "No"),
            )
        }

        val laytimeSheet = XlsxWriter.Sheet(
            name = "Laytime",
            header = listOf(
                "Port", "Status", "NOR tendered", "Laytime from", "Completed",
                "Laytime allowed (h)", "Turn time (h)", "Laytime used (h)",
                "Excepted (h)", "Laytime runs out", "On demurrage from",
                "Demurrage (h)", "Demurrage rate per day", "Demurrage",
                "Despatch (h)", "Despatch rate per day", "Despatch",
                "Currency", "Once on demurrage, always on demurrage",
            ),
            rows = laytimeRows,
        )

        // One row per stoppage, ordered by clock and then by start.
        val stoppageRows = sorted.flatMap { c ->
            c.stoppages.sortedBy { it.start }.map { s ->
                listOf(
                    XlsxWriter.text(c.port),
                    XlsxWriter.time(s.start),
                    XlsxWriter.time(s.end),
                    XlsxWriter.num((s.end - s.start) / 3_600_000.0),
                    XlsxWriter.text(s.why),
                )
            }
        }

        // Hours is end minus start in milliseconds divided by 3,600,000, so a 90-minute stoppage
        // shows 1.5.
        val stoppageSheet = XlsxWriter.Sheet(
            name = "Stoppages",
            header = listOf("Port", "From", "To", "Hours", "Reason"),
            rows = stoppageRows,
            widths = listOf(20, 17, 17, 10, 50),
        )

        // The sheets always come in this order: File, Mail, Laytime, Stoppages.
        return listOf(fileSheet, mailSheet, laytimeSheet, stoppageSheet)
    }

    // Matches a waiting mail to the same mail in the file.
    private fun key(m: MessageSummary) = MailIndex.keyOf(m)
}
