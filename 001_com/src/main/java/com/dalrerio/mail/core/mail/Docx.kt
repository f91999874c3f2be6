package com.dalrerio.mail.core.mail

import java.io.ByteArrayInputStream
import java.util.zip.ZipInputStream
import org.xmlpull.v1.XmlPullParser

/**
 * Extracts plain text from .docx. A docx is a zip whose body text lives in
 * `word/document.xml` inside <w:t> runs; breaks (w:br/w:cr), paragraph ends (w:p)
 * and tabs (w:tab) are emitted so reading keeps line/paragraph structure.
 */
object Docx {
    /**
     * Any failure (not a zip, no word/document.xml, malformed XML) yields an empty string, never
     * an exception. Output is capped at maxChars, then trimmed.
     */
    fun toText(bytes: ByteArray, maxChars: Int = 20_000): String {
        return try {
            var doc: ByteArray? = null
            ZipInputStream(ByteArrayInputStream(bytes)).use { zin ->
                while (true) {
                    val e = zin.nextEntry ?: break
                    // Only the first word/document.xml entry is read, and the rest of the archive
                    // is not scanned.
                    if (e.name == "word/document.xml") { doc = zin.readNBytes(Xlsx.MAX_UNZIPPED); zin.closeEntry(); break }
                    zin.closeEntry()
                }
            }
            val body = doc ?: return ""
            val p = XmlParsers.newParser()
            p.setInput(ByteArrayInputStream(body), "UTF-8")
            val sb = StringBuilder()
            val line = StringBuilder()
            var inT = false
            // Table handling: inside <w:tbl>, each <w:tc> is closed by a tab and each
            // <w:tr> ends a line; paragraphs within a cell are joined into the row.
            var tableDepth = 0
            val row = StringBuilder()
            var ev = p.eventType
            // The limit is checked once per parser event, so one long run can push past maxChars.
            // The final take() cuts that overshoot.
            while (ev != XmlPullParser.END_DOCUMENT && sb.length < maxChars) {
                when (ev) {
                    XmlPullParser.START_TAG -> when (p.name) {
                        "t" -> inT = true
                        "tab" -> line.append('\t')
                        "br", "cr" -> line.append('\n')
                        "tbl" -> tableDepth++
                        "tc" -> { if (tableDepth == 0 && line.isNotEmpty()) line.append('\t') }
                    }
                    XmlPullParser.END_TAG -> when (p.name) {
                        "t" -> inT = false
                        "p" -> {
                            if (tableDepth > 0) {
                                if (line.isNotEmpty()) {  // skip empty cell-continuation paragraphs
                                    // Paragraphs in one cell are joined with a space. No space is
                                    // added right after a cell's tab. Example: a cell holding "a"
                                    // and "b" becomes "a b\t".
                                    if (row.isNotEmpty() && !row.endsWith("\t")) row.append(' ')
                                    row.append(line)
                                }
                            } else {
                                sb.append(line).append('\n')
                            }
                            // The line buffer is cleared after every paragraph, whether or not its
                            // text was kept.
                            line.setLength(0)
                        }
                        "tc" -> { if (tableDepth > 0) row.append('\t') }
                        "tr" -> if (tableDepth > 0) { sb.append(row.toString().trimEnd('\t')).append('\n'); row.setLength(0) }
                        "tbl" -> tableDepth = (tableDepth - 1).coerceAtLeast(0)
                    }
                    // Only character data inside <w:t> counts, so text from other elements never
                    // reaches the output.
                    XmlPullParser.TEXT -> if (inT) p.text?.let { line.append(it) }
                }
                ev = p.next()
            }
            // Text after the last closed paragraph is kept, without a trailing newline.
            if (line.isNotEmpty()) sb.append(line)
            sb.toString().take(maxChars).trim()
        } catch (_: Throwable) { "" }
    }
}
