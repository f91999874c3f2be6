package com.dalrerio.mail.core.mail

import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.net.URLDecoder

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * One-click unsubscribe, with no browser needed for the common case.
 *
 *  - **Web form** (`https` + one-click): we POST the
 *    `List-Unsubscribe=One-Click` body and the sender's server does the rest.
 *    No page opens.
 *  - **Email** (`mailto:`): we send the unsubscribe message ourselves.
 *
 * Only when a sender gives us no machine-readable way in do we fall back to
 * opening their unsubscribe page, and even then only a clean `https` link.
 */
object Unsubscribe {

    /** What happened, as far as this screen needs to know. */
    sealed interface Result {
        /** The sender's own server handled it in the background. */
        data object Done : Result

        /** No one-step option exists — here's their page to finish in a browser. */
        data class OpenPage(val url: String) : Result
    }

    /**
     * Unsubscribes from the list [peek] came from.
     *
     * @throws IllegalStateException when the sender offered no usable way in.
     */
    suspend fun run(account: Account, password: String, peek: MailPeek): Result {
        val link = peek.unsubscribe
            ?: error("This sender gives no way to unsubscribe.")

        return when {
            // The one-click POST needs both https and the sender's one-click endorsement, and this
            // branch must stay above the plain https fallback. Otherwise endorsed links would only
            // open a page.
            link.startsWith("https://", ignoreCase = true) && peek.oneClick -> {
                oneClick(link)
                Result.Done
            }

            link.startsWith("mailto:", ignoreCase = true) -> {
                val (address, subject) = parseMailto(link)
                MailEngine.send(
                    account, password, to = address,
                    subject = subject.ifBlank { "unsubscribe" },
                    body = "unsubscribe",
                )
                Result.Done
            }

            // A plain web link with no one-click endorsement: hand the page back to open.
            link.startsWith("https://", ignoreCase = true) -> Result.OpenPage(link)

            else -> error("This sender's unsubscribe link isn't safe to use.")
        }
    }

    /** POST `List-Unsubscribe=One-Click` — the sender does the rest. */
    private suspend fun oneClick(url: String) = withContext(Dispatchers.IO) {
        val connection = URL(url).openConnection() as HttpURLConnection
        try {
            connection.apply {
                requestMethod = "POST"
                connectTimeout = 15_000
                readTimeout = 15_000
                // Redirects are not followed, so the POST body goes only to the host the sender
                // named.
                instanceFollowRedirects = false
                doOutput = true
                setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
            }
            connection.outputStream.use { it.write("List-Unsubscribe=One-Click".toByteArray()) }
            val code = connection.responseCode
            // A 3xx counts as success because redirects are not followed and the server has
            // already accepted the POST.
            if (code !in 200..399) {
                error("The sender's server refused (error $code).")
            }
        } finally {
            // This runs on failure too, including the thrown refusal, so the connection is never
            // left open.
            connection.disconnect()
        }
    }

    /** `mailto:list@example.com?subject=unsubscribe` → that address and subject. */
    internal fun parseMailto(link: String): Pair<String, String> {
        val uri = URI(link)
        // The scheme-specific part still holds any query, so only the part before '?' is the
        // address.
        val address = uri.schemeSpecificPart.substringBefore('?')
        // A `mailto:` URI is opaque and has no parsed query, so the raw text after '?' is used
        // instead.
        val query = uri.rawQuery ?: link.substringAfter('?', "")
        // Only the first `subject=` pair counts. With none, the subject is empty and the caller
        // sends "unsubscribe".
        val subject = query.split('&')
            .firstOrNull { it.startsWith("subject=", ignoreCase = true) }
            ?.substringAfter('=')
            ?.let { URLDecoder.decode(it, "UTF-8") }
            .orEmpty()
        if (address.isBlank() || !address.contains('@')) {
            error("This sender's unsubscribe address is broken.")
        }
        return address to subject
    }
}
