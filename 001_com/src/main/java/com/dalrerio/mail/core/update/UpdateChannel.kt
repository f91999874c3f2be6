package com.dalrerio.mail.core.update

/**
 * The update file's address for a channel.
 */
object UpdateChannel {
    /** The usual channel. */
    const val USUAL = "latest.json"

    /** The early channel. */
    const val EARLY = "beta.json"

    /**
     * For the early channel, replaces the ending /latest.json with
     * beta.json; otherwise the address comes back unchanged.
     */
    fun url(base: String, early: Boolean): String =
        if (early && base.endsWith("/latest.json"))
            /**
             * Only the file name changes and the slash stays, so …/x/latest.json becomes
             * …/x/beta.json.
             */
            base.removeSuffix("latest.json") + EARLY
        else base
}
