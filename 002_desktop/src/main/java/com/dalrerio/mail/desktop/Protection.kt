package com.dalrerio.mail.desktop

import androidx.compose.runtime.internal.StabilityInferred
import com.dalrerio.mail.core.organise.MonthlyReport
import com.dalrerio.mail.core.organise.ProtectionLog
import com.dalrerio.mail.core.plan.Feature
import com.dalrerio.mail.core.plan.PlanGate
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.apache.pdfbox.pdmodel.font.PDType0Font
import java.io.File
import java.text.SimpleDateFormat
import java.time.YearMonth
import java.time.ZoneId
import java.util.Date

/**
 * The monthly protection report on the PC: the local log in AppData, the month's figures
 * and PDF saving. Noting is a no-op on a plan without `MONTHLY_REPORT`.
 */
object Protection {

    /** The local tally, kept on this PC and sealed at rest with the app's cipher. */
    val log: ProtectionLog by lazy {
        val f = File(AppData.dir, "protection-log.bin")
        ProtectionLog(
            {
                // A missing file, or one that cannot be read or opened, yields null instead of an
                // error.
                if (!f.exists()) null else runCatching { AppData.cipher.openFile(f.readBytes()) }.getOrNull()
            },
            { b ->
                runCatching {
                    val tmp = File(f.path + ".tmp")
                    // The data is sealed into a temp file first. renameTo may refuse to replace an
                    // existing file, so the old log is deleted and the rename is tried once more.
                    // Any failure here is swallowed.
                    tmp.writeBytes(AppData.cipher.sealFile(b)); if (!tmp.renameTo(f)) { f.delete(); tmp.renameTo(f) }
                }
            },
        )
    }

    /** Whether the plan allows the monthly report; any failure counts as no. */
    fun on(): Boolean =
        runCatching { PlanGate.allows(AppData.tier(), AppData.profile, Feature.MONTHLY_REPORT) }.getOrDefault(false)

    /** Record one saved action of the given kind. Failures are ignored. */
    fun note(kind: MonthlyReport.Kind) {
        if (!on()) return
        runCatching { log.add(kind) }
    }

    /** Mail keys already counted as a caution in this process. */
    private val noted = HashSet<String>()

    /** Counts a caution once per mail key per process. */
    @Synchronized
    fun noteCaution(mailKey: String) {
        // add returns false for a key already seen, so repeats do nothing. The set is never
        // cleared. A key is kept even when the plan is off, so it is not counted later in this
        // process.
        if (noted.add(mailKey)) note(MonthlyReport.Kind.CAUTION_SENDER)
    }

    /** This month's figures, counted from records this PC already keeps. */
    fun figures(month: YearMonth): MonthlyReport.Figures {
        val z = ZoneId.systemDefault()
        // Each source falls back to an empty list, so one unreadable record still lets the figures
        // be built.
        val holds = runCatching { Shield.holds.all() }.getOrDefault(emptyList())
        val screenings = runCatching {
            // A missing or non-numeric "hits" value counts as 0 hits.
            Sanctions.record.screenings().map { it.at to (it.data["hits"]?.toIntOrNull() ?: 0) }
        }.getOrDefault(emptyList())
        val entries = runCatching { log.all() }.getOrDefault(emptyList())
        return MonthlyReport.figures(month, z, holds, screenings, entries)
    }

    /** The company line under the title. Blank is fine and simply omitted. */
    private fun company(): String = runCatching {
        val m = AppData.setup.current()
        // The company name (setup field "name") wins over "vessel". The result is empty when neither is set.
        m["name"] ?: m["vessel"] ?: ""
    }.getOrDefault("")

    /** Save the figures as an A4 PDF. */
    fun savePdf(f: MonthlyReport.Figures, out: File) {
        PDDocument().use { doc ->
            val page = PDPage(PDRectangle.A4).also { doc.addPage(it) }
            val regular = PDType0Font.load(doc, Protection::class.java.getResourceAsStream("/fonts/PlusJakartaSans-Regular.ttf"))
            val bold = PDType0Font.load(doc, Protection::class.java.getResourceAsStream("/fonts/PlusJakartaSans-Bold.ttf"))
            PDPageContentStream(doc, page).use { cs ->
                var y = 780f
                // Drops characters the font cannot encode, then writes one line and moves down by gap.
                fun line(text: String, font: PDType0Font, size: Float, gap: Float) {
                    val safe = buildString { for (ch in text) if (runCatching { font.encode(ch.toString()) }.isSuccess) append(ch) }
                    cs.beginText(); cs.setFont(font, size); cs.newLineAtOffset(56f, y); cs.showText(safe); cs.endText(); y -= gap
                }
                line(MonthlyReport.title(f), bold, 18f, 24f)
                company().takeIf { it.isNotBlank() }?.let { line(it, regular, 12f, 28f) }
                for (l in MonthlyReport.lines(f)) {
                    line("${l.title}: ${l.value}", bold, 13f, 18f)
                    wrap(l.note, 90).forEach { line(it, regular, 11f, 15f) }
                    y -= 10f
                }
                y -= 10f
                line("Counts come from this PC's own records. Mail content is not included.", regular, 9f, 12f)
                // The date uses the system's default locale and time zone.
                line("Made by Eagle Mail on ${SimpleDateFormat("d MMM yyyy, HH:mm").format(Date())}", regular, 9f, 12f)
            }
            doc.save(out)
        }
    }

    private fun wrap(text: String, width: Int): List<String> {
        val out = mutableListOf<String>()
        val cur = StringBuilder()
        for (w in text.split(' ')) {
            // For example, with width 4, "ab" plus "cd" needs 2+2+1=5, so a new line starts. A
            // word longer than width sits alone, unsplit. Empty text gives no lines.
            if (cur.length + w.length + 1 > width && cur.isNotEmpty()) { out += cur.toString(); cur.clear() }
            if (cur.isNotEmpty()) cur.append(' ')
            cur.append(w)
        }
        if (cur.isNotEmpty()) out += cur.toString()
        return out
    }
}
