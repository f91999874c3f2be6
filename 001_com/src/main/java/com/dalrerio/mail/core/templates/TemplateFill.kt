package com.dalrerio.mail.core.templates

import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Fills template fields.
 *
 * Anything that is already known, from the sign-up profile or filled in
 * automatically, is not asked about. Only the remaining fields are offered for entry.
 */
object TemplateFill {

    /** "{field}": a letter, then up to 30 letters/digits/underscores. */
    private val FIELD = Regex("\\{([A-Za-z][A-Za-z0-9_]{0,30})\\}")

    /** Filled automatically; profile fields among them are still asked for when unknown. */
    val AUTOMATIC = setOf("name", "ref", "me", "company", "date", "vessel", "imo", "flag", "callsign", "master")

    /** How a field reads in the form. */
    private val LABELS = mapOf(
        "ETA" to "ETA (date and time)",
        "port" to "Port",
        "vessel" to "Vessel",
        "imo" to "IMO number",
        "callsign" to "Call sign",
        "master" to "Master's name",
    )

    /** Fields that may still be asked for when the profile does not already hold them. */
    private val FROM_PROFILE = setOf("vessel", "imo", "flag", "callsign", "master")

    /** Day, full English month name, four-digit year. */
    private val DATE: DateTimeFormatter =
        DateTimeFormatter.ofPattern("d MMMM yyyy", Locale.ENGLISH)

    /**
     * What the sign-up profile already knows, keyed like a template field, so
     * those lines are never asked about. Only trimmed, non-empty values are kept.
     */
    fun fromSetup(setup: Map<String, String>): Map<String, String> = buildMap {
        // Keys are tried in order and the first trimmed, non-empty value wins. When none has one,
        // the field is left out and so counts as unknown.
        fun take(field: String, vararg keys: String) {
            val v = keys.asSequence()
                .mapNotNull { setup[it]?.trim() }
                .firstOrNull { it.isNotEmpty() }
            if (v != null) put(field, v)
        }
        take("vessel", "vessel")
        take("imo", "imo")
        take("flag", "flag")
        // The profile key "callSign" maps to the template field "callsign".
        take("callsign", "callSign")
        take("master", "masterName")
        // A vessel's company is its manager; otherwise the profile name is the company.
        if (setup["profile"] == "VESSEL") take("company", "manager") else take("company", "name")
        // Personal and small-business profiles also sign as the profile name.
        if (setup["profile"] == "PERSONAL" || setup["profile"] == "SMALL_BUSINESS") {
            take("me", "name")
        }
    }

    /**
     * Fields without a set label show their own name with a capital first letter, so "flag" reads
     * "Flag".
     */
    fun label(field: String): String =
        LABELS[field] ?: field.replaceFirstChar { it.uppercase() }

    /** The fields a template needs, in order of first use, no duplicates. */
    fun allFields(t: Template): List<String> =
        FIELD.findAll("${t.subject}\n${t.body}")
            .map { it.groupValues[1] }
            .distinct()
            .toList()

    /**
     * The fields still to be asked for, given what the app already knows. Drops
     * automatic fields, except a profile field that is not already filled.
     */
    fun fields(t: Template, known: Map<String, String>): List<String> =
        allFields(t).filter { f ->
            f !in AUTOMATIC || (f in FROM_PROFILE && known[f].isNullOrBlank())
        }

    /**
     * Substitutes the fields into [text]. An unfilled {name} becomes "Sir/Madam",
     * an unfilled {me} or {company} becomes empty, and any other unfilled field
     * becomes "[its label]".
     *
     * @param values one entry per field.
     * @param today  the date used when [values] holds no "date"; defaults to now.
     */
    fun fill(text: String, values: Map<String, String>, today: LocalDate = LocalDate.now()): String {
        val date = values["date"]?.takeIf { it.isNotBlank() } ?: today.format(DATE)
        // The date entry added on the right replaces any blank "date" the caller passed in.
        val all = values + ("date" to date)
        val filled = text.replace(FIELD) { m ->
            val f = m.groupValues[1]
            // Values are trimmed first, so a value of only spaces counts as unfilled and gets the
            // fallback below.
            val v = all[f]?.trim()
            when {
                // A given value always comes first, so "Sir/Madam" only stands in for a missing
                // {name}.
                !v.isNullOrEmpty() -> v
                f == "name" -> "Sir/Madam"
                f == "company" -> ""
                f == "me" -> ""
                else -> "[${label(f).lowercase()}]"
            }
        }
        // Empty fields can leave runs of blank lines; collapse them and trim the end.
        return filled.replace(Regex("\n{3,}"), "\n\n").trimEnd()
    }
}
