package com.dalrerio.mail.desktop

import com.dalrerio.mail.core.plan.ExpiryWarnings
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.serialization.json.Json

/**
 * Turns the expiry data the scattered pieces already hold — the seller
 * licence, the admin's passkeys, the PC's network certificate, the
 * Windows signing certificate — into one answer for "what ends soon?".
 *
 * Here we gather the keys, remember how far we have warned per key so
 * each step fires once, and offer a draft to put the renewal in motion.
 *
 * Like the rest of the device state this file is ciphered, and each
 * change bumps [version].
 */
object KeyExpiry {

    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }

    /**
     * A missing file makes readText give null, so the `!!` throws; that, or unreadable JSON, falls
     * back to default prefs instead of failing startup.
     */
    @Volatile var prefs: KeyExpiryPrefs = runCatching {
        json.decodeFromString(KeyExpiryPrefs.serializer(), AppData.cipher.readText(file)!!)
    }.getOrElse { KeyExpiryPrefs() }
        private set

    val version = MutableStateFlow(0)

    private val file get() = File(AppData.dir, "key-expiry.json")

    /**
     * Synchronized so two concurrent edits can't both start from the same prefs and lose one
     * change.
     */
    fun update(f: (KeyExpiryPrefs) -> KeyExpiryPrefs): Int = synchronized(this) {
        prefs = f(prefs)
        // A failed write is dropped: prefs and version still change in memory for this session.
        runCatching { AppData.cipher.writeText(file, json.encodeToString(KeyExpiryPrefs.serializer(), prefs)) }
        // Returns the version before the bump.
        version.value++
    }

    /** Every key the app holds that could have an end. */
    fun keys(): List<ExpiryWarnings.Key> {
        val out = mutableListOf<ExpiryWarnings.Key>()
        val schedule = prefs.schedule

        LicenceState.any()?.let {
            if (!it.perpetual) out += ExpiryWarnings.Key("licence", "licence", it.until, schedule, "seller")
        }

        for (account in Accounts.all()) {
            val access = account.access ?: continue
            out += ExpiryWarnings.Key(
                "passkey:${account.id}",
                "passkey for ${account.email}",
                access.expiresAt,
                schedule,
                "admin",
            )
        }

        // The PC's pairing certificate only exists when a network provided one.
        if (Net.mode != Net.Mode.NONE) {
            // If the certificate can't be read, the key is left out rather than failing the whole
            // list.
            runCatching { Net.deviceIdentity.certificate.notAfter.time }.getOrNull()?.let { end ->
                out += ExpiryWarnings.Key("device-cert", "network certificate of this PC", end, schedule, "admin")
            }
        }

        // The installer's Windows signing certificate follows its own fixed steps.
        if (prefs.signingEnds > 0) {
            // Uses the fixed code-signing steps, not the user's schedule; a signingEnds of 0 means
            // no date is set.
            out += ExpiryWarnings.Key(
                "code-signing",
                "Windows signing certificate",
                prefs.signingEnds,
                ExpiryWarnings.CODE_SIGNING,
                "owner",
            )
        }
        return out
    }

    /**
     * Evaluate every key and return the steps that are newly due, in the
     * app's own voice. Marks them warned so a step fires once. Also records
     * them in the record chain.
     */
    fun check(now: Long = System.currentTimeMillis()): List<ExpiryWarnings.Warning> {
        val due = ExpiryWarnings.check(keys(), now, prefs.lastWarned)
        if (due.isEmpty()) return due

        // Marked warned before recording or alerting, so a failing alert can't make the step fire
        // again on the next check.
        update { p ->
            val warned = p.lastWarned.toMutableMap()
            due.forEach { warned[it.key.id] = it.step }
            p.copy(lastWarned = warned)
        }
        due.forEach { alert ->
            runCatching {
                AppData.records.append(
                    "KX", "Eagle Mail",
                    mapOf(
                        "key" to alert.key.what,
                        "code" to alert.code,
                        "step" to alert.step.toString(),
                        "ends" to alert.key.expiresAt.toString(),
                        "text" to alert.text,
                    ),
                )
            }
            // Quiet mode only hides the popup; the step is still marked and recorded.
            if (!Robot.quiet) {
                Alerts.show(
                    "Eagle Mail: ${if (alert.ended) "a key has ended" else "a key ends soon"}",
                    alert.text,
                    Alerts.Go(Section.LICENCE),
                )
            }
        }
        return due
    }

    /** The line for the banner at the top of the app, or null when nothing is near. */
    fun banner(now: Long = System.currentTimeMillis()): String? {
        // The banner window is the largest schedule step, or 30 days when the schedule is empty.
        val soon = ExpiryWarnings.endingSoon(keys(), now, prefs.schedule.maxOrNull() ?: 30)
            .firstOrNull() ?: return null
        if (now >= soon.expiresAt) return "Your ${soon.what} ended on ${date(soon.expiresAt)}."
        return ExpiryWarnings.text(soon.what, soon.expiresAt, now)
    }

    /** A draft to start the renewal of the given key. */
    fun renewalDraft(k: ExpiryWarnings.Key): Draft = when {
        k.id == "licence" -> LicenceScreens.requestDraft()

        k.id.startsWith("passkey:") -> {
            // The account may be gone by now; its fields then become empty strings in the draft.
            val account = Accounts.all().firstOrNull { "passkey:${it.id}" == k.id }
            val issuer = account?.access?.issuedBy.orEmpty()
            Draft(
                to = if (issuer.contains('@')) issuer else "",
                subject = "Passkey renewal for ${account?.email.orEmpty()}",
                body = "Hello,\n\nPlease renew the passkey for the mailbox ${account?.email.orEmpty()} on this PC. " +
                    "It ends on ${date(k.expiresAt)}.\n" +
                    "Passkey ID: ${account?.access?.passId.orEmpty()}\n" +
                    "Device code: ${LicenceState.deviceCode}\n\n" +
                    "Thank you.",
            )
        }

        // No recipient is filled in here. The device line falls back to the device code when the
        // address is blank.
        k.id == "device-cert" -> Draft(
            subject = "Network certificate of this PC ends ${date(k.expiresAt)}",
            body = "Hello,\n\nThe network certificate of this PC ends on ${date(k.expiresAt)}. " +
                "Please send a new pairing invitation so the PC can join the network again with a fresh certificate.\n" +
                "Device: ${Net.address.ifBlank { LicenceState.deviceCode }}\n\nThank you.",
        )

        else -> Draft(
            to = "info@vendor.example",
            subject = "Windows signing certificate ends ${date(k.expiresAt)}",
            // No password, keystore path, or digest, ever.
            body = "Reminder: the installer's Windows signing certificate ends on ${date(k.expiresAt)}. " +
                "Start the renewal with the signing provider now; it takes weeks.",
        )
    }

    /**
     * Built per call because SimpleDateFormat is not thread-safe. English keeps month names fixed,
     * and the default time zone applies.
     */
    fun date(at: Long): String = SimpleDateFormat("d MMM yyyy", Locale.ENGLISH).format(Date(at))
}
