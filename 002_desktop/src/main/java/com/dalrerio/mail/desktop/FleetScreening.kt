package com.dalrerio.mail.desktop

import com.dalrerio.mail.core.ai.FleetReader
import com.dalrerio.mail.core.mail.MailEngine
import com.dalrerio.mail.core.mail.MailQuery
import com.dalrerio.mail.core.net.FleetBoard
import com.dalrerio.mail.core.plan.SetupPages
import com.dalrerio.mail.vessel.FleetChecks
import com.dalrerio.mail.vessel.FleetMerge
import com.dalrerio.mail.vessel.FleetResult
import com.dalrerio.mail.vessel.ReportKind
import com.dalrerio.mail.vessel.ScreenFlag

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

/**
 * Fleet screening — desktop glue. The operator names a ship and its
 * Master's mail address once; refreshing pulls the newest report from that
 * address on every account and hands it to the Claude pass
 * ([FleetReader]), merged with the offline [FleetChecks].
 *
 * The ship↔Master-address map persists encrypted.
 */
object FleetScreening {
    private val json = Json { ignoreUnknownKeys = true }
    private val file get() = File(AppData.dir, "fleet-senders.json")

    /** Ship key → Master e-mail map: office board entries, overridden by saved ones. */
    fun senders(): Map<String, String> = buildMap {
        // Office board first: each reporting ship's Master address.
        Fleet.state.statuses.mapValues {
            it.value.values["masterEmail"].orEmpty()
        }.filterValues { it.isNotBlank() }.let { putAll(it) }
        // Operator-set pairs (and the sender half of site rows) win.
        putAll(AppData.cipher.readText(file)?.let {
            // A missing, undecryptable or malformed file falls back to an empty map rather than
            // failing; the same applies in every read below.
            runCatching {
                json.decodeFromString(
                    MapSerializer(String.serializer(), String.serializer()), it,
                )
            }.getOrNull()
        }.orEmpty().filterKeys { !it.startsWith(NAME) })
    }

    /** The screening list: `name:`-keyed site rows. */
    fun namedSites(): List<SetupPages.VesselLine> =
        (AppData.cipher.readText(file)?.let {
            runCatching {
                json.decodeFromString(
                    MapSerializer(String.serializer(), String.serializer()), it,
                )
            }.getOrNull()
        } ?: emptyMap()).filterKeys { it.startsWith(NAME) }
            .map { (k, v) ->
                SetupPages.VesselLine(v, k.removePrefix(NAME), "")
            }

    /** Add a site: the name files under its code; an optional
     *  Master address maps to that same code. */
    fun addSite(name: String, email: String): String {
        val code = FleetBoard.siteCode(name)
        // An empty code saves nothing, and the empty string returned lets the caller see that.
        if (code.isEmpty()) return code
        val saved = (AppData.cipher.readText(file)?.let {
            runCatching {
                json.decodeFromString(
                    MapSerializer(String.serializer(), String.serializer()), it,
                )
            }.getOrNull()
        } ?: emptyMap())
        // The address row uses the bare code, the name row the prefixed code. Later pairs win on
        // +, so re-adding a site replaces both rows, but a blank email keeps any address already
        // saved.
        val updated = saved +
            (NAME + code to name.trim()) +
            (if (email.isBlank()) emptyMap() else mapOf(code to email.trim()))
        AppData.cipher.writeText(
            file,
            json.encodeToString(
                MapSerializer(String.serializer(), String.serializer()), updated,
            ),
        )
        return code
    }

    fun removeSite(code: String) {
        val saved = (AppData.cipher.readText(file)?.let {
            runCatching {
                json.decodeFromString(
                    MapSerializer(String.serializer(), String.serializer()), it,
                )
            }.getOrNull()
        } ?: emptyMap())
        // Drops both the name row and the address row for the code.
        val updated = saved - (NAME + code) - code
        AppData.cipher.writeText(
            file,
            json.encodeToString(
                MapSerializer(String.serializer(), String.serializer()), updated,
            ),
        )
    }

    fun setSender(imo: String, email: String) {
        val saved = (AppData.cipher.readText(file)?.let {
            runCatching {
                json.decodeFromString(
                    MapSerializer(String.serializer(), String.serializer()), it,
                )
            }.getOrNull()
        } ?: emptyMap())
        // A blank email deletes the saved override, so an office board address for that ship shows
        // again.
        val updated = if (email.isBlank()) saved - imo else saved + (imo to email.trim())
        AppData.cipher.writeText(
            file,
            json.encodeToString(
                MapSerializer(String.serializer(), String.serializer()), updated,
            ),
        )
    }

    /**
     * The newest report text from [from] in the last [days], searched
     * on every account. Null if none found or the text is blank.
     */
    suspend fun latest(from: String, days: Long): String? =
        withContext(Dispatchers.IO) {
            // Days to milliseconds, e.g. 7 days = 604,800,000 ms.
            val since = System.currentTimeMillis() - days * 86_400_000L
            // Accounts with no stored password are skipped, and a failed search counts as no hit;
            // at most 10 messages are fetched per account.
            val hit = Accounts.all().mapNotNull { acct ->
                val pw = Accounts.password(acct.id) ?: return@mapNotNull null
                val hits = runCatching {
                    MailEngine.search(acct, pw, MailQuery(from = from, after = since), 10)
                }.getOrDefault(emptyList())
                    // Pin the exact sender address locally.
                    .filter {
                        it.fromAddress.equals(from.trim(), ignoreCase = true)
                    }
                    .maxByOrNull { it.date } ?: return@mapNotNull null
                Triple(acct, pw, hits)
            }
                .maxByOrNull { it.third.date }
                ?: return@withContext null
            val (acct, pw, m) = hit
            val doc = runCatching {
                MailEngine.reportText(acct, pw, m.uid, m.folder)
            }.getOrNull()
            doc?.text?.takeIf { it.isNotBlank() }
        }

    /** Reads the reports and merges their flags with the offline checks and [extra]. */
    fun screen(
        kind: ReportKind,
        reports: List<FleetReader.Report>,
        extra: List<ScreenFlag>,
    ): FleetResult {
        // Throws before any network call when no key is set.
        val key = Ai.apiKey()
            ?: error("Add your Claude API key in Settings › AI first.")
        // One timestamp serves both the offline checks and the stored result.
        val now = System.currentTimeMillis()
        val results = FleetReader.screen(key, kind, reports)
        val flags = FleetMerge.merge(
            results.flags,
            FleetChecks.check(kind, results.entries, now) + extra,
        )
        return FleetResult(kind, now, results.entries, flags, results.summary)
    }

    /**
     * One stored map holds two kinds of row: "name:<code>" keys give a site name and bare keys
     * give a Master address. So a ship key that itself starts with this prefix never appears in
     * senders().
     */
    private const val NAME = "name:"
}
