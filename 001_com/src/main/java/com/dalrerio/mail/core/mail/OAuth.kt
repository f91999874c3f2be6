package com.dalrerio.mail.core.mail

import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URL
import java.net.URLDecoder
import java.net.URLEncoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

// OAuth 2.0 authorization-code flow with PKCE, finished over a loopback redirect.
// The browser is opened through an injected callback; building the request, checking
// the answer and exchanging the code are shared by every caller.
object OAuth {

    private val json = Json { ignoreUnknownKeys = true }
    private val random = SecureRandom()

    // --- the whole sign-in ---

    /**
     * Listens on loopback, opens the browser at the provider's sign-in page and waits
     * up to [waitMs] for the redirect to come back, then exchanges its code for tokens.
     */
    fun signIn(
        p: OAuthProvider,
        openBrowser: (url: String) -> Unit,
        waitMs: Long = 5 * 60_000L,
        now: () -> Long = { System.currentTimeMillis() },
        loginHint: String = "",
    ): OAuthTokens {
        // The check comes before binding, so no socket is opened for an unavailable provider.
        if (!p.available) throw OAuthException("${p.name} sign-in is not set up in this build.")
        val received = CompletableFuture<Map<String, String>>()

        // IPv4 loopback on a free port, and IPv6 loopback on the same port when that binds.
        val server = ServerSocket().apply {
            try { bind(InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0)) } catch (e: Exception) { close(); throw e }
        }
        val server6 = try {
            // This is the same port as IPv4, so a redirect reaching either loopback address is
            // caught. If it fails to bind, only IPv4 listens.
            ServerSocket().apply { try { bind(InetSocketAddress(InetAddress.getByName("::1"), server.localPort)) } catch (e: Exception) { close(); throw e } }
        } catch (e: Throwable) {
            null
        }
        val sockets = listOfNotNull(server, server6)
        try {
            val pending = start(p, "http://${p.redirectHost}:${server.localPort}/", loginHint)
            for (s in sockets) {
                Thread({
                    // Closing the sockets in the finally block makes accept() throw, which ends
                    // each thread.
                    while (!received.isDone && !s.isClosed) {
                        val conn = try { s.accept() } catch (e: Throwable) { break }
                        // A connection that cannot be answered must not take the listener down with it.
                        try { answer(conn, pending.state, received) } catch (e: Throwable) {}
                    }
                }, "eaglemail-signin").apply { isDaemon = true }.start()
            }

            openBrowser(pending.url)
            val answer = try {
                // A timeout and an interrupt are both reported as a timeout.
                received.get(waitMs, TimeUnit.MILLISECONDS)
            } catch (e: Throwable) {
                throw OAuthException("Sign-in timed out. Try again and finish it in the browser.")
            }
            return complete(p, pending, answer, now)
        } finally {
            sockets.forEach { try { it.close() } catch (e: Throwable) {} }
        }
    }

    // --- the halves of the flow, usable on their own ---

    /**
     * Builds the sign-in URL for the system browser. The redirect is kept in the
     * result and sent again when exchanging the code.
     */
    fun start(p: OAuthProvider, redirect: String, loginHint: String = ""): OAuthPending {
        if (!p.available) throw OAuthException("${p.name} sign-in is not set up in this build.")
        val verifier = token(48)
        // The 32-byte SHA-256 digest encodes to 43 characters without padding, as S256 requires.
        val challenge = b64(MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray(Charsets.US_ASCII)))
        val state = token(24)
        val url = p.authorizeUrl + "?" + form(
            mapOf(
                "client_id" to p.clientId,
                "response_type" to "code",
                "redirect_uri" to redirect,
                "scope" to p.scopes.joinToString(" "),
                "state" to state,
                "code_challenge" to challenge,
                "code_challenge_method" to "S256",
            ) + p.extraAuthParams +
                if (loginHint.isNotBlank()) mapOf("login_hint" to loginHint.trim()) else emptyMap(),
        )
        return OAuthPending(url, redirect, state, verifier)
    }

    /**
     * Checks the provider's answer against [pending] and exchanges its code for tokens.
     * An answer with another state never reaches the token endpoint.
     */
    fun complete(p: OAuthProvider, pending: OAuthPending, q: Map<String, String>, now: () -> Long = { System.currentTimeMillis() }): OAuthTokens {
        // State is compared before the error is read, so an error answer with a missing or foreign
        // state is reported as a state mismatch. The state is never empty, so an answer without
        // one never matches.
        if (q["state"] != pending.state) throw OAuthException("This sign-in answer is not for Eagle Mail's last sign-in. Try again.")
        q["error"]?.let { throw OAuthException(if (it == "access_denied") "Sign-in was cancelled." else "${p.name} refused the sign-in ($it).") }
        val code = q["code"] ?: throw OAuthException("${p.name} did not return a sign-in code.")
        return exchange(
            p, mapOf(
                "grant_type" to "authorization_code", "code" to code,
                "redirect_uri" to pending.redirect, "code_verifier" to pending.verifier,
            ), old = null, now = now,
        )
    }

    /** The query parameters of a redirect URI handed back by the browser. */
    fun answerOf(redirectUri: String): Map<String, String> =
        query(redirectUri.substringAfter('?', "").substringBefore('#'))

    // Answers one request on the loopback listener with a short page, then closes the connection.
    private fun answer(s: Socket, state: String, received: CompletableFuture<Map<String, String>>) {
        s.use { conn ->
            conn.soTimeout = 10_000
            val request = conn.getInputStream().bufferedReader(Charsets.US_ASCII).readLine().orEmpty()
            // A request line such as "GET /?code=x&state=y HTTP/1.1" yields its target as the
            // second space-separated part. An empty or closed connection gives an empty map.
            val q = query(request.split(" ").getOrNull(1)?.substringAfter('?', "") ?: "")
            val ok = q["state"] == state && q["code"] != null
            val body = (
                "<!doctype html><meta charset=utf-8><title>Eagle Mail</title>" +
                "<p style='font:16px sans-serif;margin:40px'>" +
                (if (ok) "Signed in. You can close this tab and go back to Eagle Mail."
                 else "Sign-in did not finish. Go back to Eagle Mail and try again.") +
                "</p>"
            ).toByteArray(Charsets.UTF_8)
            conn.getOutputStream().apply {
                write(
                    ("HTTP/1.1 200 OK\r\ncontent-type: text/html; charset=utf-8\r\n" +
                     "content-length: ${body.size}\r\nconnection: close\r\n\r\n").toByteArray(Charsets.US_ASCII),
                )
                write(body)
                flush()
            }
            // Only a request carrying this sign-in's state completes it.
            if (q["state"] == state) received.complete(q)
        }
    }

    /**
     * New tokens for a signed-in account. The old refresh token and address are kept
     * when the provider does not send new ones.
     */
    fun refresh(p: OAuthProvider, t: OAuthTokens, now: () -> Long = { System.currentTimeMillis() }): OAuthTokens =
        exchange(
            p, mapOf("grant_type" to "refresh_token", "refresh_token" to t.refreshToken),
            old = t, now = now,
        )

    /** Returns usable tokens, refreshing only when close to expiry. */
    fun fresh(p: OAuthProvider, t: OAuthTokens, now: () -> Long = { System.currentTimeMillis() }): OAuthTokens =
        if (t.expiresAt - now() > 60_000) t else refresh(p, t, now)

    private fun exchange(provider: OAuthProvider, params: Map<String, String>, old: OAuthTokens?, now: () -> Long): OAuthTokens {
        // A failed request is reported as a reachability problem.
        val (status, text) = try {
            // client_id and scope are added after params, so they replace any same-named entries.
            post(provider.tokenUrl, form(params + ("client_id" to provider.clientId) + ("scope" to provider.scopes.joinToString(" "))))
        } catch (e: Throwable) {
            throw OAuthException("Can't reach ${provider.name} to sign in. Check the internet connection.")
        }
        val t = try { json.parseToJsonElement(text).jsonObject } catch (e: Throwable) { null }
        // Any status other than 200 fails, even if the body parses. An error body still supplies
        // its "error" code.
        if (status != 200 || t == null)
            throw OAuthException(
                if (t?.get("error")?.jsonPrimitive?.content == "invalid_grant")
                    "${provider.name} sign-in has expired or was withdrawn. Sign in again."
                else "${provider.name} did not accept the sign-in (${t?.get("error")?.jsonPrimitive?.content ?: status})." )

        val access = t.content("access_token") ?: throw OAuthException("${provider.name} did not return an access token.")
        val refresh = t.content("refresh_token") ?: old?.refreshToken
            ?: throw OAuthException("${provider.name} did not allow staying signed in.")
        return OAuthTokens(
            accessToken = access,
            refreshToken = refresh,
            expiresAt = now() + (t.content("expires_in")?.toLongOrNull() ?: 3600) * 1000,
            email = t.content("id_token")?.let(::emailFromIdToken) ?: old?.email ?: "",
        )
    }

    // Reads the address out of the ID token's payload; the signature is not checked.
    internal fun emailFromIdToken(idToken: String): String? = runCatching {
        val claims = json.parseToJsonElement(
            String(Base64.getUrlDecoder().decode(idToken.split(".")[1]), Charsets.UTF_8),
        ).jsonObject
        // The first of these claims that holds an '@' wins.
        for (k in listOf("email", "preferred_username", "upn")) {
            val a = claims[k]?.jsonPrimitive?.content ?: continue
            if ('@' in a) return a
        }
        null
    }.getOrNull()

    // Returns (status, body); failures are thrown to the caller.
    private fun post(url: String, body: String): Pair<Int, String> {
        val c = URL(url).openConnection() as HttpURLConnection
        try {
            c.requestMethod = "POST"
            // Redirects are not followed, so the form body is only ever sent to the token URL.
            c.instanceFollowRedirects = false
            c.connectTimeout = 20_000
            c.readTimeout = 30_000
            c.doOutput = true
            c.setRequestProperty("content-type", "application/x-www-form-urlencoded")
            c.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            val status = c.responseCode
            // A missing error stream yields an empty body, which then fails JSON parsing.
            val text = (if (status < 400) c.inputStream else c.errorStream)?.use { String(it.readBytes(), Charsets.UTF_8) }.orEmpty()
            return status to text
        } finally {
            c.disconnect()
        }
    }

    /**
     * 48 random bytes encode to 64 characters and 24 bytes to 32. PKCE verifiers must be 43 to 128
     * characters long.
     */
    private fun token(bytes: Int) = ByteArray(bytes).also { random.nextBytes(it) }.let(::b64)

    private fun b64(b: ByteArray) = Base64.getUrlEncoder().withoutPadding().encodeToString(b)

    private fun form(m: Map<String, String>) = m.entries.joinToString("&") { (k, v) -> "${enc(k)}=${enc(v)}" }

    /**
     * Spaces become '+', so the space-joined scopes are sent as "a+b".
     */
    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")

    /**
     * Pieces without '=' are dropped, and a repeated key keeps its last value. "a=b=c" gives key
     * "a" with value "b=c".
     */
    private fun query(raw: String) = raw.split("&").filter { '=' in it }.associate { it.substringBefore('=').dec() to it.substringAfter('=').dec() }

    private fun String.dec() = URLDecoder.decode(this, "UTF-8")

    private fun JsonObject.content(k: String) = this[k]?.jsonPrimitive?.content
}
