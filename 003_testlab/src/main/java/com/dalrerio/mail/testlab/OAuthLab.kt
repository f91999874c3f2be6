package com.dalrerio.mail.testlab

import com.dalrerio.mail.core.mail.OAuthProvider
import com.dalrerio.mail.core.mail.Tls
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URI
import java.net.URLDecoder
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.security.MessageDigest
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap

/**
 * Local OAuth 2.0 + OIDC provider on 127.0.0.1: an authorization endpoint
 * (auto-approving consent, PKCE challenge required) and a token endpoint
 * (authorization_code with S256 verification, refresh_token) whose
 * `id_token` carries the account's email. The returned [OAuthProvider]
 * points at it, with strict enforcement:
 *   - exact redirect_uri matching;
 *   - PKCE required on /authorize and verified (S256) on /token;
 *   - authorization codes are one-time-use (replay ⇒ invalid_grant).
 * [issued] counts tokens handed out, [revoked] holds refresh tokens that
 * must be refused, [userCancels] forces access_denied.
 */
class OAuthLab(val email: String = "master@outlook.example") : AutoCloseable {
    /**
     * Read on each /authorize request, so a test can flip it between sign-in attempts.
     */
    @Volatile var userCancels = false
    val revoked = ConcurrentHashMap.newKeySet<String>()
    @Volatile var issued = 0
    private val codes = ConcurrentHashMap<String, Pair<String, String>>() // code → (challenge, redirect)
    /**
     * Port 0 makes the OS pick a free ephemeral port; base reads the bound port back.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    init {
        server.createContext("/authorize") { ex ->
            val q = query(ex.requestURI.rawQuery)
            // getValue throws when redirect_uri is absent, so the request fails without a
            // redirect.
            val redirect = q.getValue("redirect_uri")
            val target = when {
                // A missing state is rendered as the text "null".
                userCancels -> "$redirect?error=access_denied&state=${q["state"]}"
                else -> {
                    // nanoTime keeps codes distinct across calls.
                    val code = "code-${System.nanoTime()}"
                    codes[code] = q.getValue("code_challenge") to redirect
                    "$redirect?code=$code&state=${q["state"]}"
                }
            }
            ex.responseHeaders.add("location", target)
            // -1 means no response body; the client only needs the location header.
            ex.sendResponseHeaders(302, -1)
            ex.close()
        }
        server.createContext("/token") { ex ->
            val form = query(ex.requestBody.readBytes().toString(Charsets.UTF_8))
            val (status, body) = when (form["grant_type"]) {
                "authorization_code" -> {
                    // One-time use + PKCE S256 + exact redirect_uri — or nothing.
                    val challenge = form["code"]?.let { codes.remove(it) }
                    val ok = challenge != null && challenge.second == form["redirect_uri"] &&
                        form["client_id"] == CLIENT_ID && s256(form["code_verifier"] ?: "") == challenge.first
                    if (ok) 200 to tokens(withRefresh = true) else 400 to """{"error":"invalid_grant"}"""
                }
                "refresh_token" -> {
                    val rt = form["refresh_token"]
                    // Any non-blank refresh token not in revoked is accepted, and no new refresh
                    // token is returned.
                    if (rt != null && rt !in revoked && rt.isNotBlank()) 200 to tokens(withRefresh = false)
                    else 400 to """{"error":"invalid_grant"}"""
                }
                else -> 400 to """{"error":"unsupported_grant_type"}"""
            }
            val bytes = body.toByteArray()
            ex.responseHeaders.add("content-type", "application/json")
            ex.sendResponseHeaders(status, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        server.start()
    }

    private val base get() = "http://127.0.0.1:${server.address.port}"

    val provider: OAuthProvider get() = OAuthProvider(
        name = "Lab", authorizeUrl = "$base/authorize", tokenUrl = "$base/token",
        clientId = CLIENT_ID, scopes = listOf("mail", "offline_access"),
        imapHost = "127.0.0.1", imapPort = 0, imapTls = Tls.SSL,
        smtpHost = "127.0.0.1", smtpPort = 0, smtpTls = Tls.SSL,
    )

    /**
     * The "browser" of tests: requests the authorize URL, then follows its
     * redirect to the callback on a background thread, like a user's browser
     * would.
     */
    fun browser(url: String) {
        // Redirects are not followed, so the callback URL can be read from the first response.
        val client = HttpClient.newBuilder()
            .followRedirects(HttpClient.Redirect.NEVER).build()
        val first = client.send(
            HttpRequest.newBuilder(URI(url)).build(),
            HttpResponse.BodyHandlers.discarding())
        // Throws if /authorize answered without a redirect.
        val callbackUrl = first.headers().firstValue("location").orElseThrow()
        // The callback goes out on its own thread, so this call returns before the callback is
        // handled; its errors are swallowed.
        Thread { runCatching { client.send(HttpRequest.newBuilder(URI(callbackUrl)).build(), HttpResponse.BodyHandlers.discarding()) } }.start()
    }

    private fun tokens(withRefresh: Boolean): String {
        issued++
        // id_token payload carries the account's identity — exactly what a
        // real OIDC provider would put there.
        val b64 = Base64.getUrlEncoder().withoutPadding()
        val payload = b64.encodeToString("""{"email":"$email"}""".toByteArray())
        val idToken = "e30.$payload.sig"
        return """{"access_token":"access-$issued","expires_in":3600,"id_token":"$idToken"""" +
            (if (withRefresh) ""","refresh_token":"refresh-$issued"""" else "") + "}"
    }

    private fun s256(verifier: String): String =
        Base64.getUrlEncoder().withoutPadding()
            .encodeToString(MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray()))

    /**
     * Pairs without '=' are dropped; with a repeated key, the last value wins.
     */
    private fun query(raw: String?) = (raw ?: "").split('&').filter { '=' in it }
        .associate { URLDecoder.decode(it.substringBefore('='), Charsets.UTF_8) to URLDecoder.decode(it.substringAfter('='), Charsets.UTF_8) }

    companion object {
        const val CLIENT_ID = "lab-client"
    }

    override fun close() = server.stop(0)
}
