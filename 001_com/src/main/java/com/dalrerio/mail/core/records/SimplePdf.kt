/*
 * Turns a list of text lines into PDF 1.4 bytes, with bold headings marked by a leading "# " and a
 * footer and page counter on every page. render wraps the lines, splits them into pages, and
 * collects object bodies in order: catalog, page tree, two fonts, then a page and its content
 * stream for each page. It then writes the objects followed by a cross-reference table of their
 * byte offsets. The hard-coded object numbers only hold while the add calls keep this order.
 */
package com.dalrerio.mail.core.records

import java.io.ByteArrayOutputStream

/** Tiny dependency-free PDF renderer (text-only, Helvetica). */
object SimplePdf {
    private const val W = 595; private const val H = 842; private const val MARGIN = 50
    private const val SIZE = 9.5; private const val LEADING = 13
    private const val WRAP = 100

    fun render(lines: List<String>, footer: String): ByteArray {
        val wrapped = lines.flatMap { line ->
            val heading = line.startsWith("# ")
            val text = if (heading) line.removePrefix("# ") else line
            // Headings are set at 12 points, so they wrap at 80 characters instead of 100.
            wrap(text, if (heading) WRAP - 20 else WRAP)
                .map { heading to it }.ifEmpty { listOf(false to "") }
        }
        // At 13-point leading from y=792, the 55th line sits at y=90, well above the footer at
        // y=30.
        val perPage = 55
        val pages = wrapped.chunked(perPage).ifEmpty { listOf(emptyList()) }
        val objs = mutableListOf<String>()
        // Returns the 1-based object number, which is the same number the writer later assigns.
        fun add(body: String): Int { objs += body; return objs.size }
        val catalog = add("<< /Type /Catalog /Pages 2 0 R >>")
        // Page i is object 5+2i because four objects come before it. Its content stream is 6+2i.
        val pagesObj = add("<< /Type /Pages /Kids [" + pages.indices.joinToString(" ") { "${5 + it * 2} 0 R" } + "] /Count ${pages.size} >>")
        val f1 = add("<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>")
        val f2 = add("<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica-Bold /Encoding /WinAnsiEncoding >>")
        pages.forEachIndexed { i, pageLines ->
            val contentText = buildString {
                append("BT\n")
                var y = H - MARGIN
                for ((bold, line) in pageLines) {
                    append("/" + (if (bold) "F2" else "F1") + " " + (if (bold) 12 else SIZE) + " Tf " +
                        "1 0 0 1 $MARGIN $y Tm (${esc(line)}) Tj\n")
                    y -= LEADING
                }
                append("/F1 8 Tf 1 0 0 1 $MARGIN 30 Tm (" + esc(footer.take(90)) + ") Tj\n")
                append("/F1 8 Tf 1 0 0 1 ${W - MARGIN - 60} 30 Tm " +
                    "(" + esc("Page ${i + 1} of ${pages.size}") + ") Tj\nET")
            }
            // Page object comes first, its content stream right after it.
            add("<< /Type /Page /Parent $pagesObj 0 R /MediaBox [0 0 $W $H] " +
                "/Resources << /Font << /F1 $f1 0 R /F2 $f2 0 R >> >> " +
                "/Contents ${6 + i * 2} 0 R >>")
            // Length counts ISO-8859-1 bytes, the same encoding w uses. esc keeps each character
            // within one byte.
            add("<< /Length ${contentText.toByteArray(Charsets.ISO_8859_1).size} >>\nstream\n$contentText\nendstream")
        }
        val out = ByteArrayOutputStream()
        fun w(s: String) = out.write(s.toByteArray(Charsets.ISO_8859_1))
        w("%PDF-1.4\n")
        val offsets = objs.mapIndexed { index, body ->
            val off = out.size(); w("${index + 1} 0 obj\n$body\nendobj\n"); off
        }
        val xref = out.size(); w("xref\n0 ${objs.size + 1}\n0000000000 65535 f \n")
        // Each entry is exactly 20 bytes, as the xref format requires.
        offsets.forEach { w(String.format("%010d 00000 n \n", it)) }
        w("trailer\n<< /Size ${objs.size + 1} /Root $catalog 0 R >>\nstartxref\n$xref\n%%EOF\n")
        return out.toByteArray()
    }

    private fun wrap(s: String, width: Int): List<String> {
        if (s.length <= width) return listOf(s)
        val out = mutableListOf<String>(); var rest = s
        while (rest.length > width) {
            // Breaks at the last space within width only if it lies past the midpoint; otherwise
            // cuts hard at width. With width 100 and the last space at 40, the cut is at 100.
            val cut = rest.lastIndexOf(' ', width).let { if (it > width / 2) it else width }
            out += rest.substring(0, cut); rest = "    " + rest.substring(cut).trimStart()
        }
        out += rest
        return out
    }

    private fun esc(s: String) =
        s.map { if (it.code in 32..255) it else '?' }.joinToString("")
            .replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")
}
