package com.dalrerio.mail.core.update

import java.security.MessageDigest
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * Android-APK metadata, read from the `android` object of a [Release].
 *
 * A build counts as newer ([newerThan]) only when:
 *   - build > installed build
 *   - the URL is https://
 *   - sha256 has the 64-character length of a hex SHA-256
 */
@Serializable
data class AndroidApk(
    val version: String,
    /** integer build ordinal, compared to the installed build */
    val build: Int,
    /** URL of the .apk asset */
    val url: String,
    /** hex SHA-256 of the APK file */
    val sha256: String,
    /** declared download size in MB */
    val sizeMb: Int = 0,
    val notes: String = "",
) {

    /**
     * @return true only when [build] > [installedBuild] AND the URL is https:// AND
     *   the sha256 field is 64 characters long.
     */
    fun newerThan(installedBuild: Int): Boolean =
        build > installedBuild
            && url.startsWith("https://")
            && sha256.length == 64   // canonical hex SHA-256 length

    companion object {
        /**
         * ignoreUnknownKeys lets the update file carry fields that Release does not declare
         * without failing the parse.
         */
        private val json = Json { ignoreUnknownKeys = true }

        /**
         * Parses [updateFile] as a [Release] and returns its `android` entry,
         * or null when parsing fails.
         */
        fun from(updateFile: String): AndroidApk? =
            try {
                json.decodeFromString<Release>(updateFile).android
            } catch (_: Throwable) {
                // Catching Throwable turns any failure, such as malformed JSON or a missing
                // required field, into null, so callers must treat null as no usable update.
                null
            }

        // Lowercase hex of the digest's result.
        fun sha256Hex(d: MessageDigest): String =
            d.digest().joinToString("") { "%02x".format(it) }
    }
}
