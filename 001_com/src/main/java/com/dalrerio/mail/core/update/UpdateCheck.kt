package com.dalrerio.mail.core.update

import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration
import kotlinx.serialization.json.Json

/**
 * Asks whether a newer version is available by reading a JSON release file over HTTPS.
 *
 * No Android imports. Network and parse failures come back as [Result.Failed]
 * instead of being thrown.
 */
class UpdateCheck(
    private val url: String,
    private val current: String,
    /** Permits plain HTTP, but only to 127.0.0.1. */
    private val allowLoopbackHttp: Boolean = false,
) {
    /**
     * Extra fields in the release file are ignored, so newer files still decode here.
     */
    private val json = Json { ignoreUnknownKeys = true }
    /**
     * Built only on first network use, so checks answered from cache never create a client.
     */
    private val http: HttpClient by lazy {
        HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(20))
            .followRedirects(HttpClient.Redirect.NORMAL).build()
    }

    sealed class Result {
        data object UpToDate : Result()
        data class Available(val release: Release, val required: Boolean) : Result()
        data class Failed(val message: String) : Result()
    }

    /**
     * Check once. Unless [force] is set, at most once per 24 h. Returns the result
     * and the new state to persist.
     *
     * Caching the release itself means a check within the same day needs no network.
     */
    fun check(state: UpdateState, now: Long, force: Boolean = false): Pair<Result, UpdateState> {
        // DAY is in milliseconds, so now and lastCheck must be too. A lastCheck of 0 means never
        // checked, which forces a fetch.
        if (!force && state.lastCheck > 0 && now - state.lastCheck < DAY) {
            return judge(state.latest) to state
        }
        val uri = runCatching { URI(url) }.getOrNull()
        val httpsReady = uri?.scheme == "https" ||
            (allowLoopbackHttp && uri?.scheme == "http" && uri.host == "127.0.0.1")
        if (uri == null || !httpsReady) {
            // An unset or mistyped URL degrades to "updates off".
            return Result.Failed("Updates are not set up in this build.") to state
        }
        val req = HttpRequest.newBuilder(uri).timeout(Duration.ofSeconds(30))
            // A 304 replays the cached release, so only ask for one when something was cached.
            .apply { if (state.etag.isNotBlank() && state.latest != null) header("If-None-Match", state.etag) }
            .GET().build()
        val res = try {
            http.send(req, HttpResponse.BodyHandlers.ofString())
        } catch (_: Throwable) {
            return Result.Failed("Can't reach the update server. Mail is not affected.") to state
        }
        return when (res.statusCode()) {
            // Stamping lastCheck makes the cached answer last another day.
            304 -> judge(state.latest) to state.copy(lastCheck = now)
            200 -> {
                val release = runCatching {
                    json.decodeFromString(Release.serializer(), res.body())
                }.getOrNull()?.takeIf {
                    // A release with a non-https download URL or a blank version counts as
                    // unreadable.
                    it.url.startsWith("https://") && it.version.isNotBlank()
                }
                // An unreadable file still stamps lastCheck, so it is not refetched within the
                // day.
                if (release == null) Result.Failed("The update file could not be read.") to state.copy(lastCheck = now)
                else judge(release) to UpdateState(
                    etag = res.headers().firstValue("etag").orElse(""),
                    lastCheck = now,
                    latest = release,
                )
            }
            else -> Result.Failed("The update server answered ${res.statusCode()}.") to state
        }
    }

    companion object {
        private const val DAY = 86_400_000L

        /**
         * "1.2.10" > "1.2.9": numbers compare numerically, not as text. Anything
         * non-numeric counts as 0 rather than crashing.
         */
        fun compare(a: String, b: String): Int {
            // "v1.2-rc" becomes [1, 2, 0]. Missing parts count as 0, so "1.2" equals "1.2.0".
            val x = a.trim().removePrefix("v").split('.', '-').map { it.toIntOrNull() ?: 0 }
            val y = b.trim().removePrefix("v").split('.', '-').map { it.toIntOrNull() ?: 0 }
            for (i in 0 until maxOf(x.size, y.size)) {
                val c = (x.getOrElse(i) { 0 }).compareTo(y.getOrElse(i) { 0 })
                if (c != 0) return c
            }
            return 0
        }

        /**
         * Whether [bytes] hash to the SHA-256 the release promised. A release without
         * a hash never matches.
         */
        fun matches(bytes: ByteArray, r: Release): Boolean {
            if (r.sha256.isNotBlank()) {
                val digest = java.security.MessageDigest.getInstance("SHA-256").digest(bytes)
                if (digest.joinToString("") { "%02x".format(it) }
                        .equals(r.sha256, ignoreCase = true)) return true
            }
            return false
        }

        /**
         * Which version the running process actually is.
         *
         * - Nothing staged ([runningStaged] is null): the baked [appVersion].
         * - Staged: the non-blank [launcherBase], else the non-blank [stagedBase],
         *   else [appVersion].
         */
        fun packageBase(
            runningStaged: String?,
            launcherBase: String?,
            stagedBase: String?,
            appVersion: String,
        ): String {
            if (runningStaged == null) return appVersion // not swapped: the baked version is real
            return launcherBase?.takeIf { it.isNotBlank() }
                ?: stagedBase?.takeIf { it.isNotBlank() }
                ?: appVersion // nothing usable: fall back to the baked version
        }
    }

    private fun judge(r: Release?): Result = when {
        // required is true only when the release names a minimum above the running version, e.g.
        // running "1.1", minimum "1.2".
        r == null || compare(r.version, current) <= 0 -> Result.UpToDate
        else -> Result.Available(r, required = r.minimum.isNotBlank() && compare(current, r.minimum) < 0)
    }
}
