package com.dalrerio.mail.core.ai

import com.dalrerio.mail.core.mail.MailPeek

/**
 * Spots OTP / one-time-code mail.
 *
 * Deliberately conservative: only fires when one-time-code wording appears together with a short
 * numeric token, or the wording is in the subject itself, so a normal mail ending with an order
 * number is not mistaken for one.
 */
object Otp {
    private val WORDS = Regex(
        "(?i)\\b(otp|one[- ]?time (password|passcode|code|pin)|verification code|verify code|security code|" +
        "login code|log-in code|sign[- ]?in code|passcode|2fa code|authentication code|confirmation code|" +
        "access code|your code is)\\b")
    /** A code-shaped token — 4–8 digits, not part of a bigger number, a decimal, a date or a dashed
     *  reference. */
    private val CODE = Regex("(?<![\\d.,/-])\\d{4,8}(?![\\d.,/-])")

    /** True when the subject and the start of the snippet carry one-time-code wording and either a
     *  code-shaped token or that wording in the subject. */
    fun looksLikeOtp(p: MailPeek): Boolean {
        // Only the first 400 characters of the snippet are checked. The space keeps digits ending
        // the subject from joining digits starting the snippet into one longer token.
        val head = "${p.summary.subject} ${p.snippet.take(400)}"
        // Wording in the subject alone is enough, even with no code-shaped token anywhere.
        return WORDS.containsMatchIn(head) && (CODE.containsMatchIn(head) || WORDS.containsMatchIn(p.summary.subject))
    }
}
