package com.dalrerio.mail.desktop

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.dalrerio.mail.core.plan.ProfileExtras
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The "profile desk": the desktop's view of the profile records through [ProfileExtras]. It
 * covers certificate expiry follow-ups, a one-line certificate banner and date parsing and
 * formatting. Any failure while reading resolves to an empty or neutral answer.
 */
object ProfileDesk {

    /** The shared extras view over the app's records store. */
    val extras: ProfileExtras by lazy { ProfileExtras(AppData.records) }

    /** Bumped after a mutation so a screen re-reads. */
    var version by mutableStateOf(0)

    /** The date layouts accepted for a certificate expiry, tried in this order. */
    private val formats = listOf("yyyy-MM-dd", "d MMM yyyy", "d/M/yyyy", "d.M.yyyy")

    /**
     * True when the app is set up and at least one registered item is of a kind that carries an
     * expiry date. Any failure while reading means "no".
     */
    val hasCertificates: Boolean
        get() = try {
            // Checked first so an app that is not set up never lists its records.
            if (!AppData.isSetUp()) false else extras.all().any { it.kind.hasExpiry }
        } catch (_: Throwable) {
            false
        }

    /**
     * The first follow-up line within 30 days of [now], or `null` when there is none. Any
     * Throwable resolves to `null` (no banner).
     */
    fun banner(now: Long = System.currentTimeMillis()): String? = try {
        // Only the first follow-up in the 30-day window is shown; an empty list gives null, the
        // same as a failure.
        extras.followUps(now, 30, ::certificateShipName).firstOrNull()?.text
    } catch (_: Throwable) {
        null
    }

    /**
     * Parse an entered certificate expiry date to an epoch-ms instant, or `null` when no layout
     * recognises it. Parsing is strict and pinned to `Locale.ENGLISH` so the default locale does
     * not change how a date is read.
     */
    fun parseDate(s: String): Long? {
        for (f in formats) {
            val ms = try {
                // A fresh formatter is made for each attempt, as SimpleDateFormat keeps parse
                // state. Strict mode rejects "2026-02-30" rather than rolling it to 2 March.
                SimpleDateFormat(f, Locale.ENGLISH).apply { isLenient = false }.parse(s.trim())?.time
            } catch (_: Throwable) {
                null
            }
            // The first layout that reads the text wins, so "2/6/2026" is day 2 of month 6.
            if (ms != null) return ms
        }
        return null
    }

    /** Format an epoch-ms instant as a short display date (e.g. "2 Jun 2026"), or "" for "no date". */
    fun dateText(at: Long): String =
        if (at <= 0L) "" else SimpleDateFormat("d MMM yyyy", Locale.ENGLISH).format(Date(at))
}
