/*
 * Draws onto one PDFBox document through the content stream of its current page. Every y value is
 * turned into PDF's bottom-up y as height − y. The constructor opens the first page, and `newPage`
 * adds each later one. `bytes` closes the stream, saves the document and closes it, so it must be
 * the last call.
 */
package com.dalrerio.mail.core.text

import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.apache.pdfbox.pdmodel.font.PDType1Font
import org.apache.pdfbox.pdmodel.font.Standard14Fonts
import java.io.ByteArrayOutputStream

/**
 * A small drawing canvas for A4 PDFs (Helvetica). Coordinates are in points with y running
 * down from the top of the page; text y is the baseline. Shade is grey: 0 black, 1 white.
 */
class SimplePdf {
    private val doc = PDDocument()
    private val regular = PDType1Font(Standard14Fonts.FontName.HELVETICA)
    private val boldFont = PDType1Font(Standard14Fonts.FontName.HELVETICA_BOLD)
    /**
     * Stream of the last page added; `newPage` closes it before opening the next page's stream.
     */
    private lateinit var out: PDPageContentStream

    val width: Float = PDRectangle.A4.width
    private val height: Float = PDRectangle.A4.height

    init { newPage() }

    fun newPage() {
        if (::out.isInitialized) out.close()
        val page = PDPage(PDRectangle.A4)
        doc.addPage(page)
        out = PDPageContentStream(doc, page)
    }

    fun box(x: Float, y: Float, w: Float, h: Float, shade: Float = 0f, stroke: Boolean = false) {
        out.setNonStrokingColor(shade)
        // addRect takes the bottom-left corner, so the top y and height h become height − y − h.
        // For example, y=100 and h=20 on A4 (841.89 high) give 721.89.
        out.addRect(x, height - y - h, w, h)
        if (stroke) {
            out.setStrokingColor(0f)
            out.setLineWidth(0.6f)
            out.fillAndStroke()
        } else out.fill()
    }

    fun text(x: Float, y: Float, s: String, size: Float, bold: Boolean = false, shade: Float = 0f) {
        val f = font(bold)
        out.beginText()
        out.setFont(f, size)
        out.setNonStrokingColor(shade)
        out.newLineAtOffset(x, height - y)
        out.showText(clean(s, f))
        out.endText()
    }

    fun textRight(xRight: Float, y: Float, s: String, size: Float, bold: Boolean = false) =
        text(xRight - width(s, size, bold), y, s, size, bold)

    /**
     * Font widths come in thousandths of the text size, hence /1000 × size. Width is measured on
     * the cleaned text, so it matches what `text` draws.
     */
    fun width(s: String, size: Float, bold: Boolean = false): Float =
        font(bold).let { it.getStringWidth(clean(s, it)) / 1000f * size }

    /** Wraps [s] to [maxW] from baseline [y]; returns the y below the last line. */
    fun paragraph(x: Float, y: Float, s: String, maxW: Float, size: Float, bold: Boolean = false): Float {
        val leading = size * 1.4f
        var at = y
        for (para in s.split('\n')) {
            var line = ""
            for (word in para.split(' ').filter { it.isNotEmpty() }) {
                val next = if (line.isEmpty()) word else "$line $word"
                // A word moves to a new line only when the line already holds a word. A single
                // word wider than maxW is therefore drawn unbroken on its own line.
                if (line.isNotEmpty() && width(next, size, bold) > maxW) {
                    text(x, at, line, size, bold)
                    at += leading
                    line = word
                } else line = next
            }
            // Each \n-separated part ends with its own line, even an empty one, so a blank line
            // still moves y down by one leading.
            text(x, at, line, size, bold)
            at += leading
        }
        return at
    }

    fun line(x1: Float, y1: Float, x2: Float, y2: Float, width: Float = 0.5f, shade: Float = 0f) {
        out.setStrokingColor(shade)
        out.setLineWidth(width)
        out.moveTo(x1, height - y1)
        out.lineTo(x2, height - y2)
        out.stroke()
    }

    /** Closes the canvas and returns the PDF file. */
    fun bytes(): ByteArray {
        out.close()
        val b = ByteArrayOutputStream()
        doc.use { it.save(b) }
        return b.toByteArray()
    }

    private fun font(bold: Boolean) = if (bold) boldFont else regular

    /** Characters WinAnsi cannot encode become "?". */
    private fun clean(s: String, f: PDType1Font): String = buildString {
        // Tabs and line breaks become spaces because showText draws a single line. A character is
        // kept only when the font's encode accepts it.
        for (c in s.replace('\t', ' ').replace('\r', ' ').replace('\n', ' ')) {
            append(if (runCatching { f.encode(c.toString()) }.isSuccess) c else '?')
        }
    }
}
