package com.dalrerio.mail.core.mail

/**
 * Minimal, dependency-free rich text for the composer.
 *
 * The body stays a plain String; the user writes simple markdown that this
 * object renders to HTML. Supported (a deliberately small, predictable subset):
 *
 *   **bold**  *italic*  __underline__  [text](url)  -  bullet line  1. ordered line
 *
 * Pure detection + conversion, no editor engine, no UI.
 * The markdown is escaped BEFORE tags are inserted, so any `<`/`&` the user
 * types is shown literally — the rich body can never inject markup beyond the
 * few tags this object itself emits.
 */
object RichText {

    private val BOLD = Regex("\\*\\*(.+?)\\*\\*")
    private val ITALIC = Regex("\\*(.+?)\\*")
    private val UNDERLINE = Regex("__(.+?)__")
    // Only http, https and mailto targets are turned into links.
    private val LINK = Regex("\\[([^\\]\\n]+)\\]\\(((?:https?://|mailto:)[^\\s)]+)\\)")
    // "N. item" - at most three digits, so prose like "1900. Jahrhundert" stays text.
    private val NUMBERED = Regex("^\\d{1,3}\\. .+")

    /**
     * A bare "- " with nothing after it stays ordinary text.
     */
    private fun isBullet(line: String) = line.startsWith("- ") && line.length > 2

    private fun isNumbered(line: String) = NUMBERED.matches(line)

    /** True when [s] uses any markdown this object renders. */
    fun hasMarkup(s: String): Boolean =
        BOLD.containsMatchIn(s) || ITALIC.containsMatchIn(s) ||
            UNDERLINE.containsMatchIn(s) || LINK.containsMatchIn(s) ||
            s.lineSequence().any { isBullet(it) || isNumbered(it) }

    /** Full text/html page for [s] (a plain body renders as escaped text). */
    fun toHtml(s: String): String = page(fragment(s))

    /**
     * Render [s] (which already CONTAINS the signature text) as an HTML page,
     * replacing the signature's text range with the styled [signatureHtml]
     * block while any text before AND after the signature is kept.
     */
    fun toHtmlWithSignature(s: String, sig: SignatureBlock, cid: String?): String {
        // The range is clamped, and end is kept at or after start, so the substrings below cannot
        // throw on stale offsets.
        val start = sig.start.coerceIn(0, s.length)
        val end = sig.end.coerceIn(start, s.length)
        // Blank lines next to the signature are dropped because the table adds its own top margin.
        // Text after the signature is rejoined with a single `<br>`.
        val before = s.substring(0, start).trimEnd('\n', ' ')
        val after = s.substring(end).trimStart('\n')
        val out = StringBuilder()
        if (before.isNotEmpty()) out.append(fragment(before))
        out.append(signatureHtml(sig, cid))
        if (after.isNotEmpty()) out.append("<br>").append(fragment(after))
        return page(out.toString())
    }

    private fun signatureHtml(sig: SignatureBlock, cid: String?): String {
        val ff = "font-family:Arial,Helvetica,sans-serif;"
        // Main block: first line as a heading, the rest as a small contact
        // block; a blank line becomes vertical space.
        val block = StringBuilder()
        // trimEnd also removes a trailing '\r', so CRLF bodies render like LF ones.
        val mainLines = sig.main.split("\n").map { it.trimEnd() }
        mainLines.forEachIndexed { i, line ->
            when {
                line.isBlank() -> block.append("<div style=\"height:6px\"></div>")
                i == 0 -> block.append(
                    "<div style=\"font-size:15px;font-weight:bold;color:#202124;\">${inline(line)}</div>",
                )
                else -> block.append(
                    "<div style=\"font-size:13px;color:#3c4043;\">${inline(line)}</div>",
                )
            }
        }
        // Without a cid no picture is emitted, whatever place is configured.
        val img = cid?.let {
            "<img src=\"cid:$it\" alt=\"\" style=\"display:block;max-width:150px;max-height:90px;height:auto;border:0;\">"
        }
        // A picture with no configured place goes to the left.
        val place = sig.image?.place ?: PicturePlace.LEFT
        // LEFT places the picture beside a text column -> 2 cells; other places
        // are full-width rows -> 1.
        val cols = if (img != null && place == PicturePlace.LEFT) 2 else 1
        val t = StringBuilder()
        t.append("<table cellpadding=\"0\" cellspacing=\"0\" border=\"0\" ")
            .append("style=\"border-collapse:collapse;margin-top:16px;$ff line-height:1.45;\">")
        if (sig.header.isNotBlank()) {
            t.append(
                "<tr><td colspan=\"$cols\" style=\"padding-bottom:8px;font-size:13px;color:#3c4043;\">" +
                    "${lines(sig.header)}</td></tr>",
            )
        }
        if (img != null && place == PicturePlace.TOP) {
            t.append("<tr><td style=\"padding-bottom:8px;\">$img</td></tr>")
        }
        // The LEFT picture still gets its row when the main text is blank.
        if (sig.main.isNotBlank() || (img != null && place == PicturePlace.LEFT)) {
            t.append("<tr>")
            if (img != null && place == PicturePlace.LEFT) {
                // Portrait beside the text, separated by a thin accent rule.
                t.append(
                    "<td style=\"vertical-align:middle;padding-right:14px;border-right:2px solid #1a73e8;\">$img</td>",
                )
                t.append("<td style=\"vertical-align:middle;padding-left:14px;\">$block</td>")
            } else {
                t.append("<td style=\"vertical-align:top;\">$block</td>")
            }
            t.append("</tr>")
        }
        if (img != null && place == PicturePlace.BOTTOM) {
            t.append("<tr><td style=\"padding-top:8px;\">$img</td></tr>")
        }
        if (sig.footer.isNotBlank()) {
            t.append(
                "<tr><td colspan=\"$cols\" style=\"padding-top:10px;\">" +
                    "<div style=\"border-top:1px solid #dadce0;padding-top:8px;" +
                    "font-size:11px;color:#80868b;max-width:520px;\">${lines(sig.footer)}</div></td></tr>",
            )
        }
        t.append("</table>")
        return t.toString()
    }

    /** Escape a signature line and join its inner newlines with <br>. */
    private fun lines(s: String): String =
        s.split("\n").joinToString("<br>") { inline(it.trimEnd()) }

    private fun page(body: String): String =
        "<html><body style=\"font-family:sans-serif;font-size:14px;\">$body</body></html>"

    /**
     * Body HTML without the page wrapper: escape, then markdown. Lists are block
     * level, so a line-oriented pass is needed; inline spans are applied per
     * line. Consecutive bullets -> `<ul>`, consecutive numbered lines -> `<ol>`,
     * other lines joined by `<br>`.
     */
    private fun fragment(s: String): String {
        val out = StringBuilder()
        val lines = s.split("\n")
        var i = 0
        while (i < lines.size) {
            when {
                isBullet(lines[i]) -> {
                    out.append("<ul>")
                    while (i < lines.size && isBullet(lines[i])) {
                        out.append("<li>").append(inline(lines[i].substring(2))).append("</li>")
                        i++
                    }
                    out.append("</ul>")
                }
                isNumbered(lines[i]) -> {
                    out.append("<ol>")
                    while (i < lines.size && isNumbered(lines[i])) {
                        // NUMBERED guarantees ". " right after the digits, so the first occurrence
                        // is the marker. For example, "12. a. b" becomes "a. b".
                        out.append("<li>").append(inline(lines[i].substringAfter(". "))).append("</li>")
                        i++
                    }
                    out.append("</ol>")
                }
                else -> {
                    out.append(inline(lines[i]))
                    // `<br>` goes only between plain lines, never after the last one or after a
                    // list. For example, "a\n- b\nc" renders as "a<br><ul><li>b</li></ul>c".
                    if (i < lines.size - 1) out.append("<br>")
                    i++
                }
            }
        }
        return out.toString()
    }

    /**
     * De-markdown to clean human text: bullets become "•", markers are
     * stripped, links keep "text (url)".
     */
    fun toPlain(s: String): String =
        s.split("\n").joinToString("\n") { line ->
            val body = if (isBullet(line)) "• " + line.substring(2) else line
            // This uses the same order as inline(), with BOLD before ITALIC, so `**x**` loses both
            // stars instead of one pair. Link targets are held aside while the markers are stripped,
            // so markers inside a URL stay part of it.
            val urls = ArrayList<String>()
            body
                .replace(LINK) { urls.add(it.groupValues[2]); "${it.groupValues[1]} (\u0000${urls.size - 1}\u0000)" }
                .replace(BOLD, "$1")
                .replace(UNDERLINE, "$1")
                .replace(ITALIC, "$1")
                .replace(Regex("\u0000(\\d+)\u0000")) { urls.getOrNull(it.groupValues[1].toIntOrNull() ?: -1) ?: it.value }
        }

    /**
     * The text is escaped before any tag is inserted, and `&` goes first so the entities made by
     * the later replacements are not escaped again. Escaping `"` keeps a link target from closing
     * the href attribute that the LINK replacement builds.
     */
    private fun inline(raw: String): String {
        val t = raw
            .replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
            .replace("\"", "&quot;")
        // BOLD must run before ITALIC. Otherwise the single-star pattern would match inside
        // `**x**` and leave stray stars around an `<em>`.
        // Link targets are held aside while the emphasis patterns run, so markers inside a URL
        // stay part of the href.
        val hrefs = ArrayList<String>()
        return t
            .replace(LINK) { m ->
                hrefs.add(m.groupValues[2])
                "<a href=\"${hrefs.size - 1}\">${m.groupValues[1]}</a>"
            }
            .replace(BOLD, "<strong>$1</strong>")
            .replace(UNDERLINE, "<u>$1</u>")
            .replace(ITALIC, "<em>$1</em>")
            .replace(Regex("<a href=\"(\\d+)\">")) { "<a href=\"${hrefs[it.groupValues[1].toInt()]}\">" }
    }
}
