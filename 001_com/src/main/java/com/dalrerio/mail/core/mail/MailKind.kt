/*
 * Sorts a message summary into at most one category by matching its sender name, sender address
 * and subject against fixed domain lists and case-insensitive regexes. `of` runs the tests in a
 * fixed priority, so a message that fits several categories gets the first match.
 * `looksLikeStatement` separately flags bank mail whose subject names a statement but not a
 * one-time code. The patterns are compiled once in the companion and shared by every call.
 */
package com.dalrerio.mail.core.mail

import kotlin.text.Regex

/** Categories a message is sorted into by its sender and subject. */
enum class MailKind(val label: String) {
    BANK("Bank"),
    BILLS("Bills"),
    SHOPPING("Shopping"),
    TRAVEL("Travel"),
    SOCIAL("Social"),
    CODES("Codes");

    companion object {
        /**
         * Matched as plain substrings of everything after the first '@', so a short entry like
         * "pnb" matches any domain containing those letters. An address with no '@' gives an empty
         * domain, which matches no entry.
         */
        private val BANK_DOMAINS = listOf(
            "hdfcbank", "icicibank", "sbi.co.in", "onlinesbi", "sbicard", "axisbank",
            "kotak", "yesbank", "idfcfirstbank", "indusind", "aubank", "rblbank",
            "federalbank", "bankofbaroda", "bobcard", "pnb", "canarabank", "unionbankofindia",
            "bankofindia", "centralbank", "iob.in", "ucobank", "idbibank", "bandhanbank",
            "southindianbank", "kvb", "cityunionbank", "dbs.com", "hsbc", "sc.com",
            "standardchartered", "citi", "americanexpress", "aexp", "onecard", "slicepay",
            "paytmbank", "airtelbank", "jupiter.money", "fi.money", "equitasbank", "ujjivan",
            "barclays", "chase.com", "wellsfargo", "bankofamerica", "capitalone",
            "emiratesnbd", "adcb"
        )
        private val BANK_WORDS = Regex(
            "(?i)\\b(bank|credit card|debit card|card statement|e-?statement|net ?banking|" +
                "upi|neft|imps|rtgs|account statement)\\b")
        private val STATEMENT = Regex(
            "(?i)\\b(statement|e-?statement|card bill|card summary|account summary)\\b")
        private val BILLS_RE = Regex(
            "(?i)\\b(bill|invoice|receipt|recharge|electricity|broadband|postpaid|renewal|" +
                "premium due|payment due|subscription)\\b")
        /**
         * Only the first group is word-bounded; the store names after it match anywhere in the
         * text, including inside longer words.
         */
        private val SHOPPING_RE = Regex(
            "(?i)\\b(order|shipped|dispatched|delivered|out for delivery|cart|refund|return)\\b" +
                "|amazon|flipkart|myntra|ajio|meesho|nykaa|swiggy|zomato|bigbasket|blinkit|zepto")
        private val TRAVEL_RE = Regex(
            "(?i)\\b(booking|booked|flight|pnr|e-?ticket|boarding|itinerary|hotel|check-?in|" +
                "train)\\b|irctc|makemytrip|goibibo|cleartrip|indigo|airindia|akasaair|vistara|" +
                "uber|olacabs|rapido|redbus|airbnb|booking\\.com|agoda")
        /**
         * No word boundaries, so any substring of the sender text counts as a match.
         */
        private val SOCIAL_RE = Regex(
            "(?i)facebook|facebookmail|instagram|linkedin|twitter|whatsapp|youtube|quora|reddit|" +
                "pinterest|snapchat|telegram")
        private val CODES_RE = Regex(
            "(?i)\\b(otp|one[- ]?time (password|code)|verification code|security code|" +
                "login code|passcode)\\b")

        /** True when the sender's domain contains a known bank name, or the sender's
         *  display name contains a banking word. */
        fun isBank(m: MessageSummary): Boolean {
            val dom = m.fromAddress.substringAfter('@', "")
            return BANK_DOMAINS.any { dom.contains(it) } || BANK_WORDS.containsMatchIn(m.from)
        }

        /**
         * Example: "Your card statement" from a bank sender gives true, while "Statement OTP 1234"
         * gives false because the code pattern also matches.
         */
        fun looksLikeStatement(m: MessageSummary): Boolean = isBank(m) && STATEMENT.containsMatchIn(m.subject) && !CODES_RE.containsMatchIn(m.subject)

        /** Checked in order: Codes, Bank, Social, Travel, Shopping, Bills;
         *  null = no kind. */
        fun of(m: MessageSummary): MailKind? {
            // The space keeps the display name and address from running together, so a word can't
            // straddle both.
            val from = m.from + " " + m.fromAddress
            return when {
                // Codes win first, so an OTP mail from a bank is classed CODES, not BANK.
                CODES_RE.containsMatchIn(m.subject) -> CODES
                isBank(m) -> BANK
                SOCIAL_RE.containsMatchIn(from) -> SOCIAL
                TRAVEL_RE.containsMatchIn(from) || TRAVEL_RE.containsMatchIn(m.subject) -> TRAVEL
                SHOPPING_RE.containsMatchIn(from) || SHOPPING_RE.containsMatchIn(m.subject) -> SHOPPING
                // Bills tests only the subject, unlike travel and shopping, which test the sender
                // too.
                BILLS_RE.containsMatchIn(m.subject) -> BILLS
                else -> null
            }
        }
    }
}
