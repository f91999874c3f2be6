package com.dalrerio.mail.core.plan

/**
 * The gates the setup wizard checks before it runs a sealed backup.
 */
object SetupBackup {

    /** Minimum passphrase length. */
    const val MIN = 12

    /**
     * Problems by field key ("passphrase", "again", "place"), checked together so the user sees
     * every fix at once. Empty means the gate passes.
     */
    fun problems(
        passphrase: String,
        again: String,
        place: String,
        placeWritable: Boolean,
    ): Map<String, String> = buildMap {
        // The place is checked on its own, so a place problem and a passphrase problem can both
        // appear.
        if (place.isBlank()) put("place", "Choose a USB stick or folder for backups")
        else if (!placeWritable) put("place", "Eagle Mail can't write to this folder")

        // At most one passphrase problem is reported, first match wins. A mismatch shows under
        // "again" only once the passphrase itself passes.
        when {
            passphrase.length < MIN ->
                put("passphrase", "At least 12 characters; a short sentence is easiest to remember")
            // For example "aaaabbbbcccc" is long enough but has only 3 distinct characters.
            passphrase.toSet().size < 5 || passphrase.isBlank() ->
                put("passphrase", "Use a passphrase with more variety")
            passphrase != again ->
                put("again", "The two passphrases are not the same")
        }
    }
}
