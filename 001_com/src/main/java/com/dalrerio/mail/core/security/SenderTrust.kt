package com.dalrerio.mail.core.security

import com.dalrerio.mail.core.organise.MailIndex
import com.dalrerio.mail.core.text.Words
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Sender trust, stated plainly. When a message is opened, the card says
 * what is known about the sender:
 *
 *  - KNOWN: you have mail history with this address (received from or
 *    sent to). Context lines show it.
 *  - NEW: no history at all at this address, though the organisation may
 *    be one you already deal with, or it is a free mail address.
 *  - CAUTION: something specific argues against it. There are screening
 *    hits, the address imitates an organisation you deal with but is not
 *    the same, or it did not pass the sender's own authentication.
 *
 * Screening hits are passed in by the caller after screening has run.
 * Pure logic, the shell only draws it.
 */
object SenderTrust {

    enum class Level(val label: String) {
        KNOWN("Known sender"),
        NEW("First contact"),
        CAUTION("Check this sender")
    }

    data class Card(
        val address: String,
        val org: String,
        val level: Level,
        /** The bold headline, plain English. */
        val headline: String,
        /** Context lines, shown in order. */
        val lines: List<String>
    )

    data class Input(
        /** The sender's address. */
        val address: String,
        /** The date of the message being opened, ms. */
        val at: Long,
        val history: MailIndex.History,
        /** The payee record for this org, with any current bank details. */
        val payee: PayeeBook.Payee?,
        /** Addresses you deal with. */
        val known: Set<String>,
        /** Screening hits for this sender, null if it has not been screened. */
        val screeningHits: Int?,
        /** The From domain did not pass the message's own authentication. */
        val authFailed: Boolean = false,
        /** The message is about a payment. */
        val payment: Boolean = false
    )

    /**
     * A new formatter per call, since SimpleDateFormat is not thread-safe; uses the default time
     * zone.
     */
    private fun day(ms: Long) = SimpleDateFormat("d MMM yyyy", Locale.UK).format(Date(ms))

    fun card(i: Input): Card {
        /**
         * Trimmed and lowercased so the org and known-address checks ignore case and stray spaces.
         */
        val addr = i.address.trim().lowercase()
        val org = OrgDomain.of(addr)
        val h = i.history
        val free = OrgDomain.isFreeMail(addr)
        /**
         * Empty org domains are dropped so an address without one cannot match another.
         */
        val knownOrgs = i.known.map(OrgDomain::of).filter { it.isNotEmpty() }.toSet()
        // Lookalike: not a free address, the org is unknown to you, but it
        // imitates one you deal with.
        val lookalike = if (!free && org !in knownOrgs)
            /**
             * Lookalikes are only checked for an unknown company domain; the payment flag is
             * passed on to the imitation test.
             */
            knownOrgs.firstOrNull { it != org && PaymentShield.imitates(org, it, i.payment) }
        else null

        val lines = mutableListOf<String>()
        val cautions = mutableListOf<String>()
        val cautionCauses = mutableListOf<String>()

        // History.
        if (h.fromCount > 0) {
            lines += "First wrote to you on ${day(h.firstFrom)}; " +
                "${h.fromCount} ${if (h.fromCount == 1) "mail" else "mails"} from this address before this one."
        } else {
            lines += "No earlier mail from this address."
        }
        if (h.sentTo > 0) {
            lines += "You have written to them ${h.sentTo} ${if (h.sentTo == 1) "time" else "times"}, " +
                "first on ${day(h.firstSent)}."
        }
        // Mail from others at the same organisation.
        if (!free && h.orgMails > h.fromCount) {
            lines += "$org: ${Words.n(h.orgMails, "mail")} from " +
                "${h.orgPeople} ${if (h.orgPeople == 1) "person" else "people"}."
        }
        if (free) lines += "A free mail address ($org), not a company domain."

        // Payment context.
        val payee = i.payee
        if (payee != null && payee.details.any { it.retired == 0L }) {
            // Details with retired == 0 are current; the most recently seen phone-confirmed one is
            // named.
            val confirmed = payee.details
                .filter { it.retired == 0L && it.confirmedBy.isNotBlank() }
                .maxByOrNull { it.lastSeen }
            lines += if (confirmed != null)
                "Bank details on record; last confirmed by phone by ${confirmed.confirmedBy} (${day(confirmed.lastSeen)})."
            else
                "Bank details on record from earlier mail (${day(payee.details.filter { it.retired == 0L }.minOf { it.firstSeen })}), " +
                    "not yet confirmed by phone."
        } else if (i.payment) {
            lines += "No bank details on record for $org."
        }

        // Grounds for suspicion.
        i.screeningHits?.let {
            if (it != 0) {
                cautions += "Screening: $it possible ${if (it == 1) "match" else "matches"}. See the sanctions card."
                cautionCauses += "a screening match"
            } else lines += "Screening: no match."
        }
        if (lookalike != null) {
            cautions += "The address looks like $lookalike, which you deal with, but it is not the same."
            cautionCauses += "looks like $lookalike"
        }
        if (i.authFailed) {
            cautions += "The sender's own domain did not confirm this mail (it may be forged)."
            cautionCauses += "not confirmed by its domain"
        }

        /**
         * Any caution outranks history, so a long-known address with a screening hit is still
         * CAUTION.
         */
        val level = when {
            cautions.isNotEmpty() -> Level.CAUTION
            h.fromCount == 0 && h.sentTo == 0 -> Level.NEW
            else -> Level.KNOWN
        }
        val headline = when (level) {
            // Zero counts as "never", so MAX_VALUE keeps it from winning minOf and the earlier
            // real date is used.
            Level.KNOWN -> "Known sender since " +
                day(minOf(h.firstFrom.takeIf { it > 0 } ?: Long.MAX_VALUE,
                    h.firstSent.takeIf { it > 0 } ?: Long.MAX_VALUE))
            Level.NEW -> "First contact" +
                when {
                    free -> " from a free mail address"
                    h.orgMails > 0 -> ", but $org is known"
                    else -> ""
                }
            // The headline names the causes found.
            Level.CAUTION -> "Check this sender: " + cautionCauses.joinToString(", ")
        }
        /**
         * Cautions go before the context lines so the reasons for doubt are read first.
         */
        return Card(addr, org, level, headline, cautions + lines)
    }
}
