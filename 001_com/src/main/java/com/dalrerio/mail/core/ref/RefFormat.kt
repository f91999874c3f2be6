package com.dalrerio.mail.core.ref

import java.time.Instant
import java.time.ZoneOffset
import kotlinx.serialization.Serializable

/**
 * A project's **reference format**: how its ids are built.
 *
 * [render] mints an id, [matches] checks one, and [problems] explains what is wrong with a format.
 */
@Serializable
public data class RefFormat(
    /** Ordered parts. The running number is mandatory and appears exactly once. */
    public val parts: List<RefPart>,
    /** Written between parts. Must be `/`, `-` or `.`. */
    public val separator: Char = '/',
    /**
     * Whether a trailing [CheckChar] is appended to each id and verified when matching. Off by default.
     */
    public val checkChar: Boolean = false,
) {
    /**
     * Everything that is wrong with this format, phrased for the person fixing it. An empty list is
     * the only state in which [render] will run.
     */
    public fun problems(): List<String> = buildList {
        if (separator !in SEPARATORS) add("The separator must be one of / - .")

        val numbers = parts.filterIsInstance<RefPart.Number>()
        if (numbers.size != 1) add("The format needs exactly one running number")
        // The width check still runs on the first Number when there are several.
        val number = numbers.firstOrNull()
        if (number != null && number.digits !in 4..8) add("The running number must have 4 to 8 digits")

        // A duplicate part is always a mistake: two Departments cannot both mean anything.
        val kinds = parts.map { if (it is RefPart.Fixed) it else it::class }
        // Fixed parts compare by their text, so two different fixed texts are allowed. Every other
        // part counts by its class, so two Number parts of different widths still count as a
        // duplicate.
        if (kinds.size != kinds.toSet().size) add("Each part can be used only once")

        // Two-digit and four-digit year together is a formatting mistake, not a scheme.
        if (RefPart.Year2 in parts && RefPart.Year4 in parts) add("Use one year part, not both")

        parts.filterIsInstance<RefPart.Fixed>().forEach { fixed ->
            if (!CODE.matches(fixed.text)) {
                add("Fixed text \"${fixed.text}\" must be 1 to 12 capital letters or digits")
            }
        }
    }

    public val isValid: Boolean get() = problems().isEmpty()

    /**
     * The period an id created at [at] belongs to: `yyyyMM` with a year and month part, `yyyy` with
     * only a year part, otherwise `ALL`. Computed in UTC.
     */
    public fun period(at: Long): String {
        // Ids created near a month or year boundary fall into the UTC period, not the local one.
        val now = Instant.ofEpochMilli(at).atZone(ZoneOffset.UTC)
        val yearly = RefPart.Year2 in parts || RefPart.Year4 in parts
        return when {
            yearly && RefPart.Month in parts -> "%04d%02d".format(now.year, now.monthValue)
            yearly -> "%04d".format(now.year)
            else -> "ALL"
        }
    }

    /**
     * Renders the id for running number [n] created at [at] (UTC).
     *
     * [department] and [site] are cleaned, not trusted: they are trimmed, upper-cased and held to the
     * code alphabet before they are written into an id.
     */
    public fun render(n: Long, at: Long, department: String = "", site: String = ""): String {
        // The message lists every problem at once, not just the first.
        require(isValid) { problems().joinToString("; ") }
        val instant = Instant.ofEpochMilli(at).atZone(ZoneOffset.UTC)
        val body = parts.joinToString(separator.toString()) { part ->
            when (part) {
                is RefPart.Fixed -> part.text
                RefPart.Department -> clean(department, "department")
                RefPart.Site -> clean(site, "site")
                RefPart.Year2 -> "%02d".format(instant.year % 100)
                RefPart.Year4 -> "%04d".format(instant.year)
                RefPart.Month -> "%02d".format(instant.monthValue)
                is RefPart.Number -> {
                    val digits = n.toString()
                    // Zero and negatives are rejected. With 6 digits, 42 becomes "000042"; with 4
                    // digits, 12345 is refused rather than truncated.
                    require(n >= 1 && digits.length <= part.digits) { "Number $n does not fit ${part.digits} digits" }
                    digits.padStart(part.digits, '0')
                }
            }
        }
        // The check character is appended directly, with no separator before it.
        return if (checkChar) body + CheckChar.of(body) else body
    }

    /**
     * True when [id] is well-formed for this format and, if it carries one, its check character is
     * right.
     */
    public fun matches(id: String): Boolean {
        if (!pattern.matches(id)) return false
        if (!checkChar) return true
        // The full-string match already required a final check position, so id is non-empty here.
        return CheckChar.of(id.dropLast(1)) == id.last()
    }

    private fun clean(value: String, what: String): String {
        // Trimming happens before the check, so " ab1 " becomes "AB1", and a blank value fails the
        // 1 to 12 length.
        val normalised = value.trim().uppercase()
        require(CODE.matches(normalised)) { "The $what code must be 1 to 12 capital letters or digits" }
        return normalised
    }

    /**
     * The pattern is built once per instance, and construction does not check isValid.
     */
    public val pattern: Regex by lazy {
        val sep = Regex.escape(separator.toString())
        val body = parts.joinToString(sep) { part ->
            when (part) {
                is RefPart.Fixed -> Regex.escape(part.text)
                RefPart.Department, RefPart.Site -> "[A-Z0-9]{1,12}"
                RefPart.Year2 -> "\\d{2}"
                RefPart.Year4 -> "\\d{4}"
                RefPart.Month -> "(?:0[1-9]|1[0-2])"
                is RefPart.Number -> "\\d{${part.digits}}"
            }
        }
        // A check character is one uppercase letter or digit, so the last position widens to match.
        Regex(if (checkChar) "${body}[0-9A-Z]" else body)
    }

    public companion object {
        public val SEPARATORS: Set<Char> = setOf('/', '-', '.')
        private val CODE = Regex("[A-Z0-9]{1,12}")
    }
}
