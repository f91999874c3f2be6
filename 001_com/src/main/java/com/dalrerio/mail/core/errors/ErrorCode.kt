package com.dalrerio.mail.core.errors

import com.dalrerio.mail.core.plan.Profile

/**
 * One entry in the catalogue. Invalid data cannot be constructed: the code string must match [FORMAT],
 * its prefix must name an [ErrorArea], and every entry must carry a message, a cause, and at least one fix step.
 */
data class ErrorCode(
    val code: String,
    val severity: Severity,
    val message: String,
    val cause: String,
    val fixSteps: List<String>,
    val symptoms: List<String> = emptyList(),
    val checks: List<String> = emptyList(),
    /** Related diagnostic check ids, such as [Checks.PORT_7420]. */
    val seeAlso: List<String> = emptyList(),
) {
    /**
     * Also runs for every copy, so a rendered text that ends up blank throws here.
     */
    init {
        require(FORMAT.matches(code)) { "Bad error code format: $code" }
        // valueOf throws for an unknown prefix.
        require(runCatching { ErrorArea.valueOf(code.substringBefore('-')) }.isSuccess) {
            "Unknown area in $code"
        }
        // Whitespace-only text counts as missing; symptoms and checks may stay empty.
        require(message.isNotBlank() && cause.isNotBlank() && fixSteps.isNotEmpty()) {
            "$code needs a message, a cause and fix steps"
        }
    }

    /** Which diagnostics belong to this failure: explicit, or the area's usual set when unspecified. */
    val checkIds: List<String>
        get() = checks.ifEmpty { Checks.usualFor(area) }

    /** The area named by the code's prefix. */
    val area: ErrorArea
        get() = ErrorArea.valueOf(code.substringBefore('-'))

    /**
     * The same failure in another profile's vocabulary: same code, severity and checks, with the
     * text rendered using that profile's words.
     */
    fun forProfile(profile: Profile): ErrorCode = render(GuideWords.of(profile))

    /** Fill every `{key}` in the text with the given words, returning a copy. */
    fun render(words: Map<String, String>): ErrorCode = copy(
        message = substitute(words, message),
        cause = substitute(words, cause),
        fixSteps = fixSteps.map { substitute(words, it) },
        symptoms = symptoms.map { substitute(words, it) },
    )

    /**
     * Replacements run one key at a time in the map's iteration order, so a value that itself
     * contains a {key} may be filled by a later entry; placeholders with no entry stay as written.
     */
    private fun substitute(words: Map<String, String>, s: String): String =
        words.entries.fold(s) { acc, (key, value) -> acc.replace("{$key}", value) }

    companion object {
        /**
         * The whole code must match, for example "AB-001"; the area is the prefix before the
         * hyphen.
         */
        val FORMAT = Regex("[A-Z]{2,3}-\\d{3}")
    }
}
