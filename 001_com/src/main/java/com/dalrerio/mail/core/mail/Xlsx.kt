package com.dalrerio.mail.core.mail

import org.xmlpull.v1.XmlPullParser
import java.io.ByteArrayInputStream
import java.util.zip.ZipInputStream

/**
 * Xlsx text extractor. An .xlsx is a zip of worksheets whose `xl/worksheets/sheetN.xml`
 * holds cells and a shared-strings table `xl/sharedStrings.xml` (most text cells index into it).
 * We pull the shared strings, walk each sheet's rows, and emit cell values tab-separated with one
 * row per line. It never throws: unparseable input degrades to "".
 */
object Xlsx {

    /** The most an .xlsx or .docx is unzipped into memory, all entries read together. */
    internal const val MAX_UNZIPPED = 32 * 1024 * 1024

    /**
     * Flatten [bytes] (an .xlsx) to plain text, capped at [maxChars]. Returns "" if unparseable.
     */
    fun toText(bytes: ByteArray, maxChars: Int = 20_000): String = runCatching {
        var shared: ByteArray? = null
        val sheets = sortedMapOf<String, ByteArray>()
        var room = MAX_UNZIPPED
        ZipInputStream(ByteArrayInputStream(bytes)).use { zin ->
            while (true) {
                val e = zin.nextEntry ?: break
                when {
                    e.name == "xl/sharedStrings.xml" -> shared = zin.readNBytes(room).also { room -= it.size }
                    e.name.startsWith("xl/worksheets/sheet") && e.name.endsWith(".xml") ->
                        sheets[e.name] = zin.readNBytes(room).also { room -= it.size }
                }
                zin.closeEntry()
            }
        }
        if (sheets.isEmpty()) return@runCatching ""
        val strings = shared?.let { readSharedStrings(it) } ?: emptyList()
        val sb = StringBuilder()
        for (s in sheets.values) {
            if (sb.length >= maxChars) break
            appendSheet(s, strings, sb, maxChars)
        }
        sb.toString().take(maxChars).trim()
    }.getOrDefault("")

    private fun parser(bytes: ByteArray): XmlPullParser =
        XmlParsers.newParser().also { it.setInput(ByteArrayInputStream(bytes), "UTF-8") }

    /** The shared-strings table: each `<si>` is one string, possibly several `<t>` runs. */
    private fun readSharedStrings(bytes: ByteArray): List<String> {
        val out = mutableListOf<String>()
        val p = parser(bytes)
        val cur = StringBuilder()
        var inSi = false
        var inT = false
        var e = p.eventType
        while (e != XmlPullParser.END_DOCUMENT) {
            when (e) {
                XmlPullParser.START_TAG -> when (p.name) {
                    "si" -> { inSi = true; cur.setLength(0) }
                    "t" -> if (inSi) inT = true
                }
                XmlPullParser.TEXT -> if (inT) p.text?.let { cur.append(it) }
                XmlPullParser.END_TAG -> when (p.name) {
                    "t" -> inT = false
                    "si" -> { out.add(cur.toString()); inSi = false }
                }
            }
            e = p.next()
        }
        return out
    }

    /** One worksheet: emit each row as a tab-separated line, cells resolved through shared strings. */
    private fun appendSheet(bytes: ByteArray, strings: List<String>, sb: StringBuilder, maxChars: Int) {
        val p = parser(bytes)
        val cell = StringBuilder()
        var cellType: String? = null
        var inV = false
        var inT = false
        var firstCellInRow = true
        var e = p.eventType
        while (e != XmlPullParser.END_DOCUMENT && sb.length < maxChars) {
            when (e) {
                XmlPullParser.START_TAG -> when (p.name) {
                    "row" -> firstCellInRow = true
                    "c" -> { cellType = p.getAttributeValue(null, "t"); cell.setLength(0) }
                    "v" -> inV = true
                    "t" -> inT = true // inline string / rich-text run
                }
                XmlPullParser.TEXT -> if (inV || inT) p.text?.let { cell.append(it) }
                XmlPullParser.END_TAG -> when (p.name) {
                    "v" -> inV = false
                    "t" -> inT = false
                    "c" -> {
                        val raw = cell.toString()
                        val v = if (cellType == "s") strings.getOrNull(raw.trim().toIntOrNull() ?: -1) ?: "" else raw
                        if (!firstCellInRow) sb.append('\t')
                        sb.append(v)
                        firstCellInRow = false
                    }
                    "row" -> sb.append('\n')
                }
            }
            e = p.next()
        }
    }
}
