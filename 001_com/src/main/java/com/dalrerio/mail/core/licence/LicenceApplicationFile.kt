package com.dalrerio.mail.core.licence

import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.Random
import kotlinx.serialization.json.Json

/**
 * The applicant's side of the licence exchange: a licence application written out as text that can be sent by mail.
 *
 * The record is encoded as URL-safe Base64 JSON with a short SHA-256 checksum appended, and placed between
 * [BEGIN] and [END] fences. [find] reads it back and never throws: a missing record is [Read.None], a broken or
 * altered one is [Read.Damaged]. [readable] gives a plain-text summary of the same record for a person.
 */
object LicenceApplicationFile {

    /** Fences around the encoded record. */
    const val BEGIN = "-----BEGIN EAGLE MAIL APPLICATION-----"
    const val END = "-----END EAGLE MAIL APPLICATION-----"
    const val FORM = 1
    const val SUBJECT = "Eagle Mail licence application"

    /**
     * Unknown keys are ignored so that records carrying fields this class lacks still decode. Null
     * fields are left out of the output instead of being written as null.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
        explicitNulls = false
    }

    /** The fenced block: the encoded record and its checksum, wrapped at 64 characters. */
    fun write(app: LicenceApplication): String {
        val bytes = json.encodeToString(LicenceApplication.serializer(), app).toByteArray(Charsets.UTF_8)
        // The checksum covers the JSON bytes, not the Base64 text: 8 digest bytes give 16 hex
        // characters after the '.'.
        val body = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes) + "." + check(bytes)
        return buildString {
            appendLine(BEGIN)
            body.chunked(64).forEach { appendLine(it) }
            appendLine(END)
        }
    }

    fun fileName(app: LicenceApplication): String {
        // For example, "Acme & Co. Ltd" becomes "Acme-Co-Ltd". A name with no ASCII letters or
        // digits falls back to "client".
        val who = app.name.replace(Regex("[^A-Za-z0-9]+"), "-").trim('-').take(40).ifBlank { "client" }
        return "EagleMail-Application-$who.txt"
    }

    fun subject(app: LicenceApplication): String =
        "Eagle Mail licence application: ${app.name}" + if (app.isRenewal) " (renewal ${app.renewalOf})" else ""

    // ---------------------------------------------------------------------------
    // Reading an application out of a pasted-or-attached body
    // ---------------------------------------------------------------------------

    sealed class Read {
        data class Ok(val app: LicenceApplication) : Read()
        data object Damaged : Read()
        data object None : Read()
    }

    /**
     * Pull the fenced record out of a body. Everything between the fences other than letters, digits, '-', '_'
     * and '.' (line breaks, spaces, quoting) is dropped before decoding.
     */
    fun find(text: String): Read {
        val start = text.indexOf(BEGIN).takeIf { it >= 0 } ?: return Read.None
        // END is searched only after BEGIN. A start fence with no end fence is Damaged, not None.
        val stop = text.indexOf(END, start + BEGIN.length).takeIf { it >= 0 } ?: return Read.Damaged
        // Because of this filter, the 64-column line breaks from write() and any quote prefixes
        // added by a mail reply do not affect decoding.
        val inner = text.substring(start + BEGIN.length, stop)
            .filter { it.isLetterOrDigit() || it == '-' || it == '_' || it == '.' }
        return try {
            // The URL-safe Base64 alphabet has no '.', so a valid body splits into exactly two
            // parts. Any other count throws inside the try and reads as Damaged.
            val (body, sum) = inner.split('.').also { require(it.size == 2) }
            val bytes = Base64.getUrlDecoder().decode(body)
            // The checksum is compared in lowercase to match check(), so a checksum whose letters
            // were uppercased in transit still matches.
            if (check(bytes) != sum.lowercase()) return Read.Damaged
            Read.Ok(json.decodeFromString(LicenceApplication.serializer(), bytes.toString(Charsets.UTF_8)))
        } catch (e: Exception) {
            Read.Damaged
        }
    }

    /** Whether a subject looks like a licence application's; case-insensitive, with or without the product name. */
    fun looksLikeSubject(subject: String): Boolean =
        Regex("(?i)\\b(eagle\\s*mail\\s+)?licen[cs]e\\s+application\\b").containsMatchIn(subject)

    // ---------------------------------------------------------------------------
    // The plain record as JSON
    // ---------------------------------------------------------------------------

    /** The same record as bare JSON. */
    fun toJson(app: LicenceApplication): String = json.encodeToString(LicenceApplication.serializer(), app)

    /** Reads the span from the first '{' to the last '}' as a record; null if that fails. */
    fun fromJson(text: String): LicenceApplication? = runCatching {
        // With no '{', or with '}' before '{', substring throws and the result is null.
        val open = text.indexOf('{')
        val close = text.lastIndexOf('}')
        json.decodeFromString(LicenceApplication.serializer(), text.substring(open, close + 1))
    }.getOrNull()

    // ---------------------------------------------------------------------------
    // References
    // ---------------------------------------------------------------------------

    /**
     * A reference of the form `A-XXXXXX`, drawn from an alphabet without easily confused characters
     * (no I, L, O, 0 or 1).
     */
    fun newRef(random: Random = SecureRandom()): String {
        val alphabet = "ABCDEFGHJKMNPQRSTUVWXYZ23456789"
        // 31 symbols over 6 places give 887,503,681 possible references.
        val code = (1..6).map { alphabet[random.nextInt(alphabet.length)] }.joinToString("")
        return "A-$code"
    }

    /** The first 8 bytes of the SHA-256 digest, as lowercase hex. */
    private fun check(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(bytes).take(8).joinToString("") {
            // Kotlin bytes are signed, so the mask is needed: -1 becomes 255, "ff". Padding keeps
            // 0x0a as "0a", which keeps every checksum at 16 characters.
            it.toInt().and(0xFF).toString(16).padStart(2, '0')
        }

    // ---------------------------------------------------------------------------
    // The readable version
    // ---------------------------------------------------------------------------

    /** A plain-text summary of the application; blank fields are left out. */
    fun readable(app: LicenceApplication): String = buildString {
        appendLine("EAGLE MAIL LICENCE APPLICATION" + if (app.isRenewal) " (renewal or more seats for ${app.renewalOf})" else "")
        line("Reference", app.ref)
        appendLine()
        appendLine("APPLICANT")
        line("Legal name", app.legalName)
        line("Trading name", app.tradingName)
        line("Registration no.", app.registrationNo)
        line("Country", app.country)
        line("State", app.state)
        line("Billing address", app.billingAddress)
        line("GSTIN", app.gstin)
        line("VAT / tax no.", app.taxNo)
        appendLine()
        appendLine("CONTACT PERSON")
        line("Name", app.contactName)
        line("Position", app.contactPosition)
        line("Email", app.contactEmail)
        line("Phone", app.contactPhone)
        appendLine()
        appendLine("LICENCE WANTED")
        line("Who will use it", app.clientType.label)
        line("Plan", app.plan.label + if (app.network) " + Network add-on" else "")
        // Zero counts are left out rather than printed as 0.
        if (app.mailboxes > 0) line("Mailboxes", app.mailboxes.toString())
        if (app.devices > 0) line("Devices", app.devices.toString())
        line("Mail domains", app.domains.joinToString(", "))
        line("Mail addresses", app.addresses.joinToString(", "))
        line("Devices off the network", app.offDevices.joinToString(", "))
        app.offices.forEachIndexed { i, o ->
            line(
                "Office ${i + 1}",
                listOf(
                    o.name, o.city, o.domain,
                    "${o.mailboxes} mailboxes", "${o.devices} devices",
                    if (o.director) "Director's office" else "",
                ).filter { it.isNotBlank() }.joinToString(" | "),
            )
        }
        app.vessels.forEachIndexed { i, v ->
            line(
                "Vessel ${i + 1}",
                listOf(v.name, "IMO ${v.imo}", v.flag, v.domain, v.addresses.joinToString(", "), "${v.devices} devices")
                    .filter { it.isNotBlank() && it != "IMO " }.joinToString(" | "),
            )
        }
        // Only exactly 1 is singular, so 0 reads "0 years".
        line("Period", "${app.years} year" + if (app.years == 1) "" else "s")
        line("Start", app.startDate.ifBlank { "As soon as paid" })
        line("Payment method", app.paymentMethod)
        line("Purchase order", app.poNumber)
        line("Anything else", app.notes)
        appendLine()
        // All four declarations must be set for "all confirmed".
        appendLine("Declarations: " + if (app.declCorrect && app.declAuthorised && app.declTerms && app.declMailKeepsWorking) "all confirmed" else "not all confirmed")
    }

    private fun StringBuilder.line(k: String, v: String) {
        if (v.isNotBlank()) appendLine("$k: ${v.trim()}")
    }
}
