/*
 * Models a serializable pro-forma invoice and renders its total as a currency-prefixed amount. The
 * label and totalText getters are derived from stored fields on each read. money splits minor
 * units into a whole part and a two-digit fraction, then groups the whole part the Indian way for
 * INR and with Western commas otherwise.
 */
package com.dalrerio.mail.core.licence

import java.util.Locale
import kotlinx.serialization.Serializable

/**
 * A single pro-forma invoice. All monetary fields are integer minor-units.
 */
@Serializable
data class ProForma(
    val number: String,
    val revision: Int = 0,
    val issued: Long,
    val validUntil: Long,
    val currency: String,
    val seller: SellerProfile,
    val buyerName: String,
    val buyerAddress: String,
    val buyerCountry: String,
    val buyerState: String,
    val buyerGstin: String,
    val buyerEmail: String,
    val clientRef: String,
    val poNumber: String,
    val lines: List<ProFormaLine>,
    val subtotalMinor: Long,
    val taxes: List<ProFormaTax>,
    val totalMinor: Long,
    val notes: List<String>,
) {
    /** The number, with a "-R<revision>" suffix once revised. */
    val label: String get() = number + if (revision > 0) "-R$revision" else ""
    val totalText: String get() = money(currency, totalMinor)

    companion object {
        /** Indian-grouped formatter (12,34,567.89) for INR; Western grouping otherwise. */
        fun money(currency: String, minor: Long): String {
            val whole = minor / 100
            // The fraction is zero-padded, so 5 minor units becomes "05" and prints as "0.05".
            val frac = (minor % 100).toString().padStart(2, '0')
            val s = if (currency == "INR") indian(whole) else western(whole)
            return "$currency $s.$frac"
        }

        private fun western(n: Long): String =
            String.format(Locale.ENGLISH, "%,d", n)

        private fun indian(n: Long): String {
            val s = n.toString()
            if (s.length <= 3) return s
            val last3 = s.takeLast(3)
            // Groups the digits before the last three in pairs from the right, so for 1234567 the
            // prefix "1234" becomes "12,34" and the result is "12,34,567".
            val rest = s.dropLast(3).reversed().chunked(2).joinToString(",").reversed()
            return "$rest,$last3"
        }
    }
}
