package com.dalrerio.mail.desktop

import com.dalrerio.mail.core.errors.EagleError
import com.dalrerio.mail.core.licence.CompanyLicence
import com.dalrerio.mail.core.licence.DeviceCodes
import com.dalrerio.mail.core.licence.Entitlement
import com.dalrerio.mail.core.licence.LicenceKeys
import com.dalrerio.mail.core.licence.RevokeList
import com.dalrerio.mail.core.licence.SeatBook
import com.dalrerio.mail.core.licence.SeatDesk
import com.dalrerio.mail.core.licence.SeatLease
import com.dalrerio.mail.core.licence.SeatReply
import com.dalrerio.mail.core.licence.TimeGuard
import com.dalrerio.mail.core.net.Wire
import com.dalrerio.mail.core.plan.PlanTier
import com.dalrerio.mail.core.plan.Trial
import com.dalrerio.mail.core.text.Words
import com.dalrerio.mail.core.time.Clock
import com.sun.jna.platform.win32.Advapi32Util
import com.sun.jna.platform.win32.WinReg
import java.io.File
import java.security.PublicKey
import java.security.SecureRandom
import kotlin.math.abs
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * The licence, as this PC sees it: the verified licence file, a seat lease
 * from a Master, a kept refusal, and a kept record of the latest time this PC
 * has seen. Every Entitlement is decided here.
 */
object LicenceState {

    /**
     * This PC's own device code, derived from the Windows MachineGuid.
     * Off Windows, a random code is kept in device-code.txt instead.
     */
    val deviceCode: String by lazy {
        windowsMachineCode() ?: run {
            // A blank or missing file falls through to a fresh code, which is then kept.
            val kept = codeFile.takeIf { it.exists() }?.readText()?.trim()
                ?.takeIf { it.isNotEmpty() }
            kept ?: run {
                val r = SecureRandom()
                // Twelve picks from the 32-letter alphabet, so nextInt(32) reaches every letter;
                // that gives 32^12, about 2^60, codes.
                val code = DeviceCodes.normalise((1..12).map { "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"[r.nextInt(32)] }
                    .joinToString(""))
                codeFile.writeText(code)
                code
            }
        }
    }

    private val codeFile get() = File(AppData.dir, "device-code.txt")

    private fun windowsMachineCode(): String? {
        // A missing os.name counts as not Windows.
        if ((System.getProperty("os.name") ?: "").startsWith("Windows").not()) return null
        return runCatching {
            val guid = Advapi32Util.registryGetStringValue(
                WinReg.HKEY_LOCAL_MACHINE,
                "SOFTWARE\\Microsoft\\Cryptography",
                "MachineGuid",
            )
            // Lowercased so the same GUID in either case gives the same code. Any registry failure
            // yields null and falls back to the kept file.
            DeviceCodes.fromSeed("eagle-mail-device|" + guid.lowercase())
        }.getOrNull()
    }

    /** True when this build carries trusted licence keys. */
    val keysPresent: Boolean get() = LicenceKeys.trusted.isNotEmpty()

    // What this PC keeps about its licencing, beside its settings.
    private val licenceFile get() = File(AppData.dir, "licence.txt")
    private val leaseFile get() = File(AppData.dir, "seat-lease.json")
    private val refusedFile get() = File(AppData.dir, "seat-refused.json")
    private val stateFile get() = File(AppData.dir, "licence-state.json")
    private val revokedFile get() = File(AppData.dir, "revoked.txt")

    // Reads and writes the kept JSON files; unknown keys are ignored.
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }

    /**
     * Bumped on every change to the licence state; a change also invalidates
     * the cached entitlement.
     */
    val version = kotlinx.coroutines.flow.MutableStateFlow(0)

    @kotlinx.serialization.Serializable
    private data class Kept(
        val lastSeen: Long = 0,
        val highestSeq: Map<String, Int> = emptyMap(),
        val leaseMaster: String = "",
        val revokedHeard: Set<String> = emptySet(),
    )

    @kotlinx.serialization.Serializable
    private data class KeptRefusal(val since: Long, val licenceText: String, val reason: String)

    @kotlinx.serialization.Serializable
    private data class KeptLease(
        val lease: String,
        val sig: String,
        val master: String,
    )

    @Volatile private var keptCache: Kept? = null
    private fun kept(): Kept {
        keptCache?.let { return it }
        // A missing file, a null read or a bad decode all give the default Kept, with lastSeen 0
        // and nothing heard.
        val k = runCatching { json.decodeFromString<Kept>(AppData.cipher.readText(stateFile)!!) }
            .getOrDefault(Kept())
        keptCache = k
        return k
    }
    private fun keep(k: Kept) {
        keptCache = k
        // A failed write is swallowed; the cache still holds the new value for the rest of this
        // run.
        runCatching { AppData.cipher.writeText(stateFile, json.encodeToString(k)) }
    }

    /** The kept clock guard: time only moves forward, across restarts. */
    val time = TimeGuard(Clock.SYSTEM, { kept().lastSeen }, { keep(kept().copy(lastSeen = it)) })

    /**
     * The set of licence ids this build must refuse: the newer of the bundled
     * and the kept revoke list, plus any ids heard from a Master's lease.
     */
    fun revoked(): Set<String> {
        val bundled = LicenceState::class.java.getResourceAsStream("/revoked.txt")
            ?.use { it.readBytes().toString(Charsets.UTF_8) }
        // The newest of the bundled and kept lists, as judged against the trusted keys.
        val newest = listOfNotNull(bundled, AppData.cipher.readText(revokedFile))
            .fold(null as String?) { a, b -> RevokeList.newer(a, b, LicenceKeys.trusted) }
        // A newest list that fails to read against the trusted keys leaves only the ids heard from
        // a Master.
        val ids = newest?.let { RevokeList.read(it, LicenceKeys.trusted)?.ids?.toSet() } ?: emptySet()
        // Ids heard from a Master stay refused.
        return ids + kept().revokedHeard
    }

    /** Keeps a revoke list only if it is newer than the kept one. */
    fun takeRevokeList(text: String): Boolean {
        val current = AppData.cipher.readText(revokedFile)
        val newer = RevokeList.newer(current, text, LicenceKeys.trusted) ?: return false
        // The same text as the kept list changes nothing, so the version is not bumped.
        if (newer == current) return false
        AppData.cipher.writeText(revokedFile, newer)
        version.value++
        return true
    }

    fun held(): CompanyLicence.Verified? {
        val text = AppData.cipher.readText(licenceFile) ?: return null
        val v = CompanyLicence.read(text, LicenceKeys.trusted) ?: return null
        // Also refused when the licence lists its own id among its revoked ids.
        if (v.body.licence in revoked() || v.body.revoked.contains(v.body.licence)) return null
        // Refuses a file older than the highest sequence ever kept for its licence, so a replaced
        // file cannot be put back. An equal sequence passes.
        if (v.body.seq < (kept().highestSeq[v.body.licence] ?: 0)) return null
        return v
    }

    private fun lease(): Pair<SeatLease, CompanyLicence.Body>? {
        val k = runCatching { json.decodeFromString<KeptLease>(AppData.cipher.readText(leaseFile)!!) }
            .getOrNull() ?: return null
        // The kept key is Base64 X.509; any decode or key error means no lease.
        val master = runCatching { publicKeyOf(k.master) }.getOrNull() ?: return null
        val l = SeatLease.open(k.lease, k.sig, master) ?: return null
        val body = CompanyLicence.read(l.licenceText, LicenceKeys.trusted)?.body ?: return null
        // A lease whose carried licence text differs from it in id or sequence is ignored.
        if (body.licence != l.licence || body.seq != l.seq) return null
        // A lease can never resurrect a licence anyone has revoked.
        if (body.licence in revoked()) return null
        return l to body
    }

    private fun refusal(): Pair<Long, CompanyLicence.Body>? {
        val k = runCatching { json.decodeFromString<KeptRefusal>(AppData.cipher.readText(refusedFile)!!) }
            .getOrNull() ?: return null
        val body = CompanyLicence.read(k.licenceText, LicenceKeys.trusted)?.body ?: return null
        return k.since to body
    }

    @Volatile private var cached: Triple<Int, Long, Entitlement>? = null

    /** The entitlement at a moment, cached for ten seconds per version. */
    fun entitlement(now: Long = time.now()): Entitlement {
        // Reuses the cached result only for the same version and a moment within ten seconds
        // either side. For example, a result cached at 100_000 serves 95_001 through 109_999, and
        // 110_000 recomputes it.
        cached?.let { (v, t, e) -> if (v == version.value && abs(now - t) < 10_000) return e }
        val e = compute(now)
        cached = Triple(version.value, now, e)
        return e
    }

    private fun compute(now: Long): Entitlement =
        if (isOwner()) Entitlement(Entitlement.Standing.HOLDER, PlanTier.FULL, null, null)
        else {
            val held = held()
            val lease = lease()
            val refusal = refusal()
            // The tier this PC has chosen, never below Fleet.
            val chosen = PlanTier.of(AppData.setup.current()["plan"].orEmpty())
            Entitlement.decide(
                now,
                held?.body,
                lease?.first, lease?.second,
                refusal?.first ?: 0, refusal?.second,
                AppData.trialDaysLeft(now),
                maxOf(chosen, PlanTier.FLEET),
            )
        }

    /** Whether this PC is the owner's own instance. */
    fun isOwner(): Boolean = runCatching { OwnerConsole.keyLoaded }.getOrDefault(false)

    /** The licence in force or in a grace period; null otherwise. */
    fun current(): CompanyLicence.Body? {
        val e = entitlement()
        // Null whenever the standing is neither licensed nor one of the two grace standings, even
        // if a licence is attached.
        return (e.licence.takeIf {
            e.licensed || e.standing == Entitlement.Standing.END_GRACE || e.standing == Entitlement.Standing.LEASE_GRACE
        })
    }

    /** The licence this PC holds or once held, for a real name to show. */
    fun any(): CompanyLicence.Body? = held()?.body ?: lease()?.second

    /** Whether a signed licence file is loaded on this PC. */
    val isHolder: Boolean get() = held() != null

    /**
     * Which of this PC's mailboxes are NOT covered by the held licence.
     * Empty when no licence file is held.
     */
    fun outsideMailboxes(): List<String> {
        // Bound addresses outside the licence are listed; with no held licence nothing is.
        val body = held()?.body ?: return emptyList()
        return Accounts.all().map { it.email }.filterNot(body.bind::covers)
    }

    /**
     * Load a signed licence. A file that fails any check throws, and nothing
     * is kept. Returns the verified terms.
     */
    fun load(text: String): CompanyLicence.Body {
        if (!keysPresent) throw EagleError("LIC-001", "no licence key in this build")
        val k = kept()
        val v = CompanyLicence.read(text, LicenceKeys.trusted)
            ?: throw EagleError("LIC-001")
        // The dated check against the highest sequence seen and the revoke list,
        // then the binding to this PC's mailboxes.
        val verified = CompanyLicence.check(text, LicenceKeys.trusted, time.now(),
            k.highestSeq[v.body.licence] ?: 0, revoked())
        val body = verified.body
        CompanyLicence.checkBinding(body, Accounts.all().map { it.email })
        // Only a licence that names this device, a single seat or a Hub plan passes.
        if (!body.isNamed(deviceCode) && body.seats > 1 && !body.spec.hubIncluded) {
            // A shared licence for several devices needs a plan that includes the Hub.
            throw EagleError("LIC-009", "${body.licence} lists its devices")
        }
        // Written only after every check has passed; any throw above leaves the kept licence and
        // sequence untouched.
        AppData.cipher.writeText(licenceFile, verified.text)
        // The kept sequence only grows. With 7 kept, loading 5 keeps 7.
        keep(k.copy(highestSeq = k.highestSeq + (body.licence to maxOf(body.seq, k.highestSeq[body.licence] ?: 0))))
        // Only a shared licence that does not name this device keeps a seat register.
        if (!body.isNamed(deviceCode) && body.seats > 1) {
            seats.licenceLoaded(body)
            // Hand the register to the Hub, if one is running.
            runCatching { Net.hub?.pushSeats() }
        }
        // A licence loaded here replaces any kept refusal.
        refusedFile.delete()
        AppData.setup.change("licence", "plan", body.plan, "Licence ${body.licence} file ${body.seq} loaded (${body.customer}, ${body.seats} seats)")
        version.value++
        return body
    }

    fun remove() {
        licenceFile.delete()
        // Only the licence file goes. The kept highest sequence stays, so an older file for the
        // same licence is still refused after removal.
        AppData.setup.change("licence", "plan", "", "Licence removed from this PC")
        version.value++
    }

    /**
     * Whether this install may offer the Hub: always for the owner's own
     * instance and during a trial; otherwise only on a licence whose plan
     * includes the Hub and that has not lapsed.
     */
    fun hubAllowed(): Boolean {
        val e = entitlement()
        if (isOwner() || e.standing == Entitlement.Standing.TRIAL) return true
        // A licence without a spec counts as no Hub.
        val fleet = e.licence?.spec?.hubIncluded == true
        return fleet && e.standing != Entitlement.Standing.LAPSED
    }

    /** A reason to warn, if anything is wrong. Null when all is quiet.
     *  The entitlement's banner comes first; then a trial near its end; otherwise a clock that was set back. */
    fun warning(now: Long = time.now()): String? = entitlement(now).banner
        ?: AppData.trialDaysLeft(now).takeIf { entitlement(now).standing == Entitlement.Standing.TRIAL && it <= Trial.remindFrom(AppData.trialDays) }
            ?.let { "The trial ends in ${Words.n(it, "day")}. Ask for a licence under Settings › Licence to keep every feature." }
        ?: if (time.rolledBack())
            "This PC's clock is behind. Set the date and time right: licence dates use the latest time seen."
        else null

    // ------------------------------------------------------------------
    // Per-machine seating on a shared licence.
    // ------------------------------------------------------------------

    private fun publicKeyOf(b64: String): PublicKey =
        java.security.KeyFactory.getInstance("EC")
            .generatePublic(java.security.spec.X509EncodedKeySpec(java.util.Base64.getDecoder().decode(b64)))

    /** The seat register, kept in seats.json beside the settings. */
    val seats: SeatBook by lazy { SeatBook(File(AppData.dir, "seats.json")) }

    /** Answers another device's seat ask from this PC's register. */
    fun seatReply(device: String, ask: Wire.SeatAsk): SeatReply {
        // Only a held shared licence, one that does not name this device, runs the register.
        val mine = held()?.takeIf { !it.body.isNamed(deviceCode) && it.body.seats > 1 }
        val reply = SeatDesk.reply(
            seats,
            mine,
            revoked(),
            device,
            ask.name,
            ask.user,
            ask.otherMaster,
            time.now(),
        )
        // A new lease changes what this PC records, so the cached entitlement must be dropped.
        if (reply is SeatReply.Lease) {
            version.value++
        }
        return reply
    }

    /** This PC's seat ask for its Master; null when it holds a licence file itself. */
    fun seatAsk(): Wire.SeatAsk? {
        // A PC holding its own licence file never asks a Master for a seat.
        if (isHolder) return null // a holder needs no seat
        val lease = lease()
        val name = System.getenv("COMPUTERNAME") ?: "Eagle Mail PC"
        // The highest sequence kept for the leased licence, if a lease is held.
        val since = lease?.second?.let { kept().highestSeq[it.licence] } ?: 0
        return Wire.SeatAsk(name, AppData.user, since, kept().leaseMaster)
    }

    /** This PC's lease arrived from its Master: keep it. */
    fun onSeat(leaseJson: String, sig: String, master: java.security.PublicKey) {
        val k = kept()
        // Opened here only to learn its licence for the kept-sequence lookup; SeatDesk.open below
        // makes the full dated check.
        val lease = SeatLease.open(leaseJson, sig, master) ?: return
        val (opened, body) = SeatDesk.open(leaseJson, sig, master, LicenceKeys.trusted, time.now(),
            k.highestSeq[lease.licence] ?: 0, revoked()) ?: return
        // Feeds the lease's issue time to the clock guard, so the latest time seen is never behind
        // a lease that was accepted.
        time.saw(opened.issued)
        // The lease, its signature and the Master's key, so it is checked again on every read.
        AppData.cipher.writeText(leaseFile,
            json.encodeToString(KeptLease(leaseJson, sig, java.util.Base64.getEncoder().encodeToString(master.encoded))))
        // Copies from a fresh kept() rather than k, because time.saw above may have written a new
        // lastSeen that copying k would drop.
        keep(kept().copy(
            highestSeq = k.highestSeq + (body.licence to maxOf(body.seq, k.highestSeq[body.licence] ?: 0)),
            leaseMaster = opened.master,
            revokedHeard = kept().revokedHeard + opened.revoked,
        ))
        refusedFile.delete()
        if (opened.revoked.isNotEmpty()) {
            runCatching {
                AppData.records.append("SEC", AppData.user, mapOf(
                    "event" to "Revoked licences heard from the Master",
                    "what" to opened.revoked.joinToString(),
                ))
            }
        }
        version.value++
    }

    /** A refusal from a current Master: this licence may not configure this PC. */
    fun onSeatRefused(reason: String, licenceText: String) {
        // A kept refusal that is missing or will not decode counts as none, so its time starts
        // again from now.
        val old = runCatching { json.decodeFromString<KeptRefusal>(AppData.cipher.readText(refusedFile)!!) }
            .getOrNull()
        // Keep the EARLIEST refusal time: a new reason does not restart it.
        AppData.cipher.writeText(refusedFile,
            json.encodeToString(KeptRefusal(old?.since ?: time.now(), licenceText, reason)))
        version.value++
    }

    /** The reason of the kept refusal, if one is kept. */
    fun refusedReason(): String? =
        runCatching { json.decodeFromString<KeptRefusal>(AppData.cipher.readText(refusedFile)!!).reason }
            .getOrNull()

}
