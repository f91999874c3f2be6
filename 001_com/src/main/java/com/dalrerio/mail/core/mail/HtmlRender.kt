package com.dalrerio.mail.core.mail

/**
 * A small HTML → readable-text converter for the reader.
 *
 * It does not try to reproduce HTML fidelity. It does three things:
 *
 *  - removes *invisible* content — `<style>`, `<script>`, `<head>`, comments and
 *    similar elements — so none of it ends up in the text;
 *  - turns **images** into picture blocks and skips **tracking pixels**;
 *  - keeps light structure — block breaks, list bullets, quotes, horizontal rules.
 */
object HtmlRender {

    /** A run of text with just enough inline styling to be worth keeping. */
    data class Run(
        val text: String,
        val bold: Boolean = false,
        val italic: Boolean = false,
        val underline: Boolean = false,
        val link: String? = null
    )

    /** One block-level element. */
    sealed class Block {
        data class Para(
            val runs: List<Run>,
            val heading: Int = 0,        // 0 = body, 1..6 = h1..h6
            val bullet: String? = null,
            val quote: Boolean = false,
        ) : Block() {
            val text: String get() = runs.joinToString("") { it.text }
        }

        data class Picture(val src: String, val alt: String) : Block() {
            /** Content id of an embedded image, or null when the source is not a `cid:` reference. */
            val cid: String? get() = if (src.startsWith("cid:", true)) src.substring(4).trim('<', '>') else null
            /** Whether the image is fetched over http(s). */
            val remote: Boolean get() = src.startsWith("http://", true) || src.startsWith("https://", true)
        }

        data object Rule : Block()
    }

    private val URL = Regex("""(?i)\b(https?://[^\s<>"']+[^\s<>"'.,;:!?)\]]|www\.[a-z0-9-]+(\.[a-z0-9-]+)+[^\s<>"']*[^\s<>"'.,;:!?)\]])""")
    private val ENTITY = Regex("""&(#x[0-9a-fA-F]+|#[0-9]+|[a-zA-Z]+);""")

    private val NAMED = mapOf(
        "nbsp" to " ", "lt" to "<", "gt" to ">", "quot" to "\"", "apos" to "'", "amp" to "&",
        "copy" to "©", "reg" to "®", "trade" to "™", "hellip" to "…",
        "mdash" to "—", "ndash" to "–", "rsquo" to "’", "lsquo" to "‘",
        "rdquo" to "”", "ldquo" to "“", "bull" to "•", "middot" to "·",
        "euro" to "€", "pound" to "£", "deg" to "°", "times" to "×",
        "zwnj" to "", "shy" to ""
    )

    /** Plain text arrives as paragraphs, with `>` lines read as quotes. */
    fun fromPlain(text: String): List<Block> =
        text.replace("\r\n", "\n").split("\n").map { line ->
            val quote = line.startsWith(">")
            // Both ">" and spaces are trimmed, so "> > hi" becomes "hi" at a single quote level.
            val body = if (quote) line.trimStart('>', ' ') else line
            Block.Para(linkify(listOf(Run(body))), quote = quote)
        }

    /** Link bare URLs in runs that do not already carry a link. */
    private fun linkify(runs: List<Run>): List<Run> = runs.flatMap { r ->
        if (r.link != null || !URL.containsMatchIn(r.text)) return@flatMap listOf(r)
        buildList {
            var at = 0
            for (m in URL.findAll(r.text)) {
                if (m.range.first > at) add(r.copy(text = r.text.substring(at, m.range.first)))
                add(r.copy(text = m.value, link = safeLink(m.value)))
                // The match range is inclusive, so the next slice starts one past its last
                // character.
                at = m.range.last + 1
            }
            if (at < r.text.length) add(r.copy(text = r.text.substring(at)))
        }
    }

    /** Parse an HTML body into blocks. */
    fun parse(html: String): List<Block> {
        val src = html
            // Drop comments.
            .replace(Regex("""(?is)<!--.*?-->"""), " ")
            // `style`, `script`, `head` etc. are invisible, and they are allowed to
            // wrap their content onto new lines — strip the whole element, never its
            // tags, or the CSS spills into the text.
            .replace(
                Regex("""(?is)<(style|script|head|title|noscript|template|svg|form|select|button|object|iframe)\b[^>]*>.*?</\1\s*>"""),
                " "
            )

        val out = mutableListOf<Block>()
        var runs = mutableListOf<Run>()
        var bold = 0; var italic = 0; var underline = 0
        var heading = 0; var quote = 0
        val links = ArrayDeque<String?>()
        val lists = ArrayDeque<Pair<Boolean, Int>>() // ordered?, counter
        var bullet: String? = null
        var lastSpace = true // drop leading whitespace at each block

        fun flush() {
            val text = runs.filter { it.text.isNotEmpty() }
            if (text.any { it.text.isNotBlank() }) {
                // Strip leading blanks from the first run and trailing from the last.
                val first = text.indexOfFirst { it.text.isNotBlank() }
                val trimmed = text.mapIndexed { i, r ->
                    if (i == first) r.copy(text = r.text.trimStart()) else r
                }.toMutableList()
                val last = trimmed.indexOfLast { it.text.isNotBlank() }
                // A non-blank run is guaranteed here by the check above, so `last` is never -1.
                trimmed[last] = trimmed[last].copy(text = trimmed[last].text.trimEnd())
                out += Block.Para(
                    linkify(trimmed.filter { it.text.isNotEmpty() }),
                    heading = heading,
                    bullet = bullet,
                    quote = quote > 0
                )
            }
            // Heading and quote depth survive a flush; they are reset only by their own tags.
            runs = mutableListOf(); bullet = null; lastSpace = true
        }

        fun addText(raw: String) {
            // HTML collapses whitespace.
            val t = decode(raw.replace(Regex("""[ \t\r\n\f]+"""), " "))
            val cleaned = if (lastSpace) t.trimStart() else t
            if (cleaned.isEmpty()) return
            // The trailing-space flag carries across inline tags, so "a <b> b</b>" keeps a single
            // space.
            lastSpace = cleaned.endsWith(" ")
            runs += Run(cleaned,
                bold = bold > 0, italic = italic > 0, underline = underline > 0,
                link = links.lastOrNull())
        }

        var i = 0
        while (i < src.length) {
            val lt = src.indexOf('<', i)
            if (lt < 0) { addText(src.substring(i)); break }
            if (lt > i) addText(src.substring(i, lt))

            val gt = src.indexOf('>', lt)
            // A "<" with no closing ">" is kept as literal text to the end.
            if (gt < 0) { addText(src.substring(lt)); break }

            val tag = src.substring(lt + 1, gt)
            i = gt + 1

            val closing = tag.startsWith("/")
            // Only letters and digits after an optional "/" form the name: "<br/>" gives "br", and
            // "<!DOCTYPE" gives "", which matches nothing.
            val name = tag.trimStart('/').takeWhile { it.isLetterOrDigit() }.lowercase()

            when (name) {
                "br" -> flush()
                "p", "div", "tr", "table", "center", "header", "footer", "section", "article", "pre", "dd", "dt" -> flush()
                "li" -> {
                    flush()
                    if (!closing) {
                        // An `li` with no open list counts as unordered. Each `li` bumps the
                        // innermost counter, so the third item of an `ol` gets "3.".
                        val (ordered, n) = lists.removeLastOrNull() ?: (false to 0)
                        val next = n + 1
                        lists.addLast(ordered to next)
                        bullet = if (ordered) "$next." else "•"
                    }
                }
                "td", "th" -> {
                    // Separate table cells on the same line with a spacer.
                    if (!closing && runs.any { it.text.isNotBlank() }) {
                        // Marking a space lets the next cell's leading whitespace be dropped.
                        runs += Run("   "); lastSpace = true
                    }
                }
                "ol", "ul" -> {
                    flush()
                    if (closing) lists.removeLastOrNull() else lists.addLast((name == "ol") to 0)
                }
                "h1", "h2", "h3", "h4", "h5", "h6" -> {
                    // "h3" gives heading level 3; any closing heading resets it to 0.
                    flush(); heading = if (closing) 0 else name[1].digitToInt()
                }
                "blockquote" -> { flush(); quote += if (closing) -1 else 1 }
                "b", "strong" -> bold += if (closing) -1 else 1
                "i", "em", "cite" -> italic += if (closing) -1 else 1
                "u", "ins" -> underline += if (closing) -1 else 1
                "a" -> {
                    // An `a` whose href is refused pushes null, so its text stays unlinked but the
                    // stack stays balanced with the closing tag.
                    if (closing) links.removeLastOrNull()
                    else links.addLast(safeLink(attr(tag, "href")))
                }
                "img" -> {
                    val src = (attr(tag, "src") ?: "").trim()
                    val w = attr(tag, "width")?.toIntOrNull()
                    val h = attr(tag, "height")?.toIntOrNull()
                    // Tracking pixels are 1x1 or 0x0.
                    val pixel = w != null && w <= 2 && h != null && h <= 2
                    if (src.isNotEmpty() && !pixel) {
                        flush()
                        out += Block.Picture(src, decode(attr(tag, "alt") ?: ""))
                    }
                }
                "hr" -> { flush(); out += Block.Rule }
            }

            // Keep nesting honest no matter how broken the markup is.
            bold = bold.coerceAtLeast(0); italic = italic.coerceAtLeast(0)
            underline = underline.coerceAtLeast(0); quote = quote.coerceAtLeast(0)
        }
        flush()
        return out
    }

    /**
     * Only links we are willing to act on: http(s), mailto, and bare `www.` hosts.
     */
    fun safeLink(href: String?): String? {
        // Entities are decoded before the scheme check, so an encoded "https" is accepted and any
        // other encoded scheme is still refused.
        val h = decode(href?.trim() ?: return null)
        return when {
            h.startsWith("https://", true) -> h
            h.startsWith("http://", true) -> h
            h.startsWith("mailto:", true) -> h
            h.startsWith("www.", true) -> "https://$h"
            else -> null
        }
    }

    private fun attr(tag: String, name: String): String? {
        // Group 2 is a double-quoted value, 3 single-quoted and 4 unquoted. An empty quoted value
        // falls through to the other, also empty, groups and yields "".
        val m = Regex("""(?is)\b$name\s*=\s*("([^"]*)"|'([^']*)'|([^\s>]+))""").find(tag) ?: return null
        return m.groupValues[2].ifEmpty { m.groupValues[3] }.ifEmpty { m.groupValues[4] }
    }

    fun decode(s: String): String = ENTITY.replace(s) { m ->
        val e = m.groupValues[1]
        when {
            e.startsWith("#x", true) ->
                e.substring(2).toIntOrNull(16)?.let { runCatching { String(Character.toChars(it)) }.getOrNull() } ?: m.value
            e.startsWith("#") ->
                e.substring(1).toIntOrNull()?.let { runCatching { String(Character.toChars(it)) }.getOrNull() } ?: m.value
            else -> NAMED[e.lowercase()] ?: m.value
        }
    }
}
