/*
 * Builds and checks twelve-symbol codes, written as three dash-joined groups of four; fromSeed
 * hashes a seed with SHA-256, and valid accepts only input that normalises to that full form.
 */
package com.dalrerio.mail.core.licence

import java.security.MessageDigest

object DeviceCodes {
    const val ALPHABET = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"   // unambiguous, 32 symbols

    fun normalise(typed: String): String = typed.uppercase()
        .filter { it in ALPHABET }.take(12).chunked(4).joinToString("-")

    /**
     * Twelve symbols plus two dashes make 14, so shorter input fails.
     */
    fun valid(typed: String): Boolean = normalise(typed).length == 14

    /** A short readable code derived from a seed. */
    fun fromSeed(seed: String): String {
        val d = MessageDigest.getInstance("SHA-256").digest(seed.toByteArray())
        // Each of the first 12 digest bytes, read as 0..255, picks a symbol by modulo 32.
        val code = (0 until 12).map { ALPHABET[(d[it].toInt() and 0xFF) % ALPHABET.length] }.joinToString("")
        return normalise(code)
    }
}
