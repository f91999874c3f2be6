package com.dalrerio.mail.desktop

import com.dalrerio.mail.core.ack.AckRegister
import com.dalrerio.mail.core.errors.EagleError
import com.dalrerio.mail.core.errors.ErrorCatalogue
import com.dalrerio.mail.core.ref.BlockIssuer
import com.dalrerio.mail.core.ref.CorrespondenceRegister
import com.dalrerio.mail.core.ref.RefFormat
import com.dalrerio.mail.core.ref.RefNumberer
import com.dalrerio.mail.core.ref.RefPart
import com.dalrerio.mail.core.ref.RefSeries
import java.io.File
import kotlinx.serialization.json.Json

/** The numbering engine's desktop home. */
object Refs {
    private val json = Json { ignoreUnknownKeys = true }
    private val issuerFile get() = File(AppData.dir, "ref-issuer.json")
    private val numbererFile get() = File(AppData.dir, "ref-numberer.json")
    private const val DEVICE = "THIS-PC"
    private const val RF = "RF"

    /**
     * The "short" setting wins over "code"; blank values are skipped, and "EM" is used when
     * neither is set.
     */
    val shortCode: String
        get() {
            val c = AppData.setup.current()
            return listOf("short", "code")
                .firstNotNullOfOrNull { c[it]?.takeIf(String::isNotBlank) }
                ?.uppercase() ?: "EM"
        }

    fun defaultFormat(): RefFormat = RefFormat(listOf(
        RefPart.Fixed(shortCode), RefPart.Year2, RefPart.Number(6),
    ))

    /** Every register's format, saved or default. */
    fun allSeries(): List<RefSeries> {
        // Entries whose format is missing or cannot be decoded are dropped; with none left, only
        // the default format is used.
        val saved = AppData.records.register(RF).mapNotNull { entry ->
            entry.data["format"]
                ?.let { runCatching { json.decodeFromString(RefFormat.serializer(), it) }.getOrNull() }
        }.ifEmpty { listOf(defaultFormat()) }
        // Ids follow the order of the saved entries, so the latest saved format gets the highest
        // MAIN number.
        val mains = saved.mapIndexed { i, f -> RefSeries("MAIN-${i + 1}", "Main", f) }
        // The incoming counter: separate numbers for things
        // that arrive, so they never use up your sending number.
        return mains + incoming
    }

    val incoming: RefSeries get() = RefSeries("IN-1", "Incoming", RefFormat(listOf(
        RefPart.Fixed(shortCode), RefPart.Fixed("IN"), RefPart.Year2, RefPart.Number(6),
    )))

    /** The top register. */
    val series: RefSeries get() = allSeries().last { it.id.startsWith("MAIN-") }

    fun saveFormat(format: RefFormat, by: String) {
        require(format.isValid) { format.problems().joinToString("; ") }
        // Saving the current top format again adds no new register entry.
        if (format == series.format) return
        AppData.records.append(RF, by, mapOf(
            "format" to json.encodeToString(RefFormat.serializer(), format),
            "example" to format.render(1, System.currentTimeMillis(), "OPS", "SITE"),
        ))
    }

    val acks: AckRegister get() = AckDesk.register
    val register: CorrespondenceRegister by lazy { CorrespondenceRegister(AppData.records) }

    fun nextIncoming(): String = next(series = incoming)

    /** A block that came back from the hub — hand it to the one who is waiting. */
    fun blockArrived(b: com.dalrerio.mail.core.ref.NumberBlock) {
        // A block nobody is waiting for is dropped.
        pendingBlocks["${b.seriesId}|${b.period}"]?.complete(b)
    }
    private val pendingBlocks =
        java.util.concurrent.ConcurrentHashMap<String, java.util.concurrent.CompletableFuture<com.dalrerio.mail.core.ref.NumberBlock>>()
    private const val HUB_MASTER = "master"

    /** Where a fresh block comes from: the hub on the master (else the
     *  local issuer), the master on a member (waiting up to 8 seconds),
     *  the local issuer when alone. */
    private fun blockFor(seriesId: String, period: String, issuer: BlockIssuer): com.dalrerio.mail.core.ref.NumberBlock =
        when (Net.mode) {
            Net.Mode.NONE -> issuer.issue(seriesId, period, DEVICE)
            // Falls back to the local issuer when there is no hub or it issues nothing.
            Net.Mode.MASTER -> Net.hub?.issueBlock(HUB_MASTER, seriesId, period)
                ?: issuer.issue(seriesId, period, DEVICE)
            Net.Mode.MEMBER -> {
                val key = "$seriesId|$period"
                // The future is in place before the request goes out, so an early reply still
                // finds its waiter. The key must match the one built in blockArrived.
                val waiting = pendingBlocks.getOrPut(key) { java.util.concurrent.CompletableFuture() }
                try {
                    if (!Net.askBlock(seriesId, period))
                        throw EagleError(ErrorCatalogue.find("REF-001")!!, detail = "offline, no block from the hub")
                    waiting.get(8, java.util.concurrent.TimeUnit.SECONDS)
                } catch (e: java.util.concurrent.TimeoutException) {
                    throw EagleError(ErrorCatalogue.find("REF-001")!!, detail = "the hub did not answer in time")
                } finally {
                    // Removed in every outcome, so a later request never gets an old future.
                    pendingBlocks.remove(key)
                }
            }
        }

    // The node's own login as ref device, or the fallback name when there is none.
    private val deviceName get() = Net.myLogin.ifEmpty { DEVICE }

    /** Synchronized, so rapid mints never collide. */
    @Synchronized
    fun next(department: String = "GEN", site: String = shortCode, series: RefSeries = this.series): String {
        // State is reloaded on every call. A missing or unreadable file starts from empty state.
        val issuer = BlockIssuer(load(issuerFile, BlockIssuer.State.serializer()) ?: BlockIssuer.State())
        val now = System.currentTimeMillis()
        val numberer = RefNumberer(deviceName, { now }, state = load(numbererFile, RefNumberer.State.serializer()) ?: RefNumberer.State())
        // Past periods are closed before the current period is worked out.
        numberer.closePastPeriods(series)
        val period = series.format.period(now)
        if (numberer.needsBlock(series.id, period)) {
            // Top up lazily — if no block can be had now,
            // keep going with what is left.
            runCatching { numberer.addBlock(blockFor(series.id, period, issuer)) }
                .onFailure { if (numberer.remaining(series.id, period) <= 0) throw it }
        }
        val ref = numberer.next(series, department, site)
        // State is saved only after a ref is minted. If a write throws, the ref is not returned.
        AppData.cipher.writeText(issuerFile, json.encodeToString(BlockIssuer.State.serializer(), issuer.state))
        AppData.cipher.writeText(numbererFile, json.encodeToString(RefNumberer.State.serializer(), numberer.state))
        return ref
    }

    /**
     * Null when the file gives no text or its JSON does not decode.
     */
    private fun <T> load(f: File, s: kotlinx.serialization.KSerializer<T>): T? =
        AppData.cipher.readText(f)?.let { runCatching { json.decodeFromString(s, it) }.getOrNull() }
}
