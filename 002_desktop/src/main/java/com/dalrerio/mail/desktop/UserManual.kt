package com.dalrerio.mail.desktop

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle

/** The user manual, read from a bundled markdown resource and turned into simple blocks for a
 *  reading view without an HTML dependency. */
object UserManual {

    /** A renderable block. Every block carries the index of the chapter it belongs to; content
     *  before the first chapter heading is counted as chapter 0. */
    sealed interface Block { val chapter: Int }
    data class Heading(val text: String, val level: Int, override val chapter: Int) : Block   // level 2 = "## " chapter, 3 = "### "
    data class Para(val text: String, override val chapter: Int) : Block           // paragraph or blockquote
    data class Item(val mark: String, val text: String, override val chapter: Int) : Block  // list bullet/number

    /** Strips a trailing ` {#anchor}` attribute from a heading so it is not shown to the reader. */
    private val ID = Regex("""\s*\{#[A-Za-z0-9_-]+\}\s*$""")

    /**
     * An empty or missing manual gives an empty list, because the single blank line only flushes
     * an empty buffer.
     */
    val blocks: List<Block> by lazy { parse(text) }

    /** The manual's markdown, or an empty string when the resource is missing. */
    val text: String by lazy {
        UserManual::class.java.getResourceAsStream("/manual.md")
            ?.use { String(it.readBytes(), Charsets.UTF_8) }
             ?: ""
    }

    /** Parses only the subset of markdown the manual uses: `## ` / `### ` headings, `- ` / `N.`
     *  items, blockquotes, and wrapped paragraphs, with `#` doc titles dropped. */
    fun parse(md: String): List<Block> {
        val out = mutableListOf<Block>()
        val para = StringBuilder()
        // Starts at -1 so the first "## " heading becomes chapter 0; anything before it is clamped
        // to 0 with maxOf and shares chapter 0 with that first chapter.
        var chapter = -1
        fun flush() {
            // Wrapped lines were joined with one space each, so the trailing space is trimmed
            // here. A blank buffer adds nothing, so repeated blank lines give no empty paragraphs.
            if (para.isNotBlank()) out += Para(para.toString().trim(), maxOf(chapter, 0))
            para.clear()
        }
        for (raw in md.lines()) {
            // Trailing spaces are dropped so a line ending in spaces joins its paragraph like any
            // other line.
            val l = raw.trimEnd()
            when {
                l.startsWith("## ") -> { flush(); chapter++; out += Heading(l.removePrefix("## ").replace(ID, ""), 2, chapter) }
                l.startsWith("### ") -> { flush(); out += Heading(l.removePrefix("### ").replace(ID, ""), 3, maxOf(chapter, 0)) }
                l.startsWith("# ") -> flush() // the document title is dropped
                // Items are matched after trimStart, so indented list lines count; headings and
                // blockquotes must start in column 0.
                l.trimStart().startsWith("- ") -> { flush(); out += Item("•", l.trimStart().removePrefix("- "), maxOf(chapter, 0)) }
                l.trimStart().matches(NUM) -> {
                    flush(); val m = NUM.find(l.trimStart())!!
                    // Both "3." and "3)" become the mark "3.".
                    out += Item("${m.groupValues[1]}.", m.groupValues[2], maxOf(chapter, 0))
                }
                l.startsWith("> ") -> { flush(); out += Para(l.removePrefix("> "), maxOf(chapter, 0)) }
                l.isBlank() -> flush()
                else -> para.append(l).append(' ')
            }
        }
        flush()
        return out
    }
    private val NUM = Regex("""^(\d+)[.)]\s+(.*)$""")

    /** Renders `**bold**` spans as semi-bold and leaves the rest plain. */
    fun styled(s: String): AnnotatedString = buildAnnotatedString {
        // Odd-index parts sit between a pair of markers, e.g. "a **b** c" splits into ["a ", "b",
        // " c"] and only "b" is semi-bold.
        val parts = s.split("**")
        parts.forEachIndexed { i, part -> if (i % 2 == 1) withStyle(SpanStyle(fontWeight = FontWeight.SemiBold)) { append(part) } else append(part) }
    }

}
