package com.dalrerio.mail.desktop

import com.dalrerio.mail.core.errors.SupportRegister
import com.dalrerio.mail.core.licence.CompanyLicence
import com.dalrerio.mail.core.licence.LicenceDesk
import com.dalrerio.mail.core.licence.LicenceRegister
import com.dalrerio.mail.core.organise.MailIndex

import java.io.File
import java.util.Base64
import java.util.Hashtable

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.serialization.json.Json

import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters

/**
 * The owner console: the licence register, the signing key (held in the vault) and the licence desk,
 * shown only when turned on and the key is loaded.
 */
object OwnerConsole {

    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }
    private const val KEY = "owner-licence-key-v2"

    private val file get() = File(AppData.dir, "owner.json")

    @Volatile
    var prefs: OwnerPrefs = runCatching {
        // Any failure here (no file, nothing decrypted, bad JSON) falls back to default prefs.
        // Unknown keys in the file are skipped, not fatal.
        json.decodeFromString(OwnerPrefs.serializer(), AppData.cipher.readText(file)!!)
    }.getOrDefault(OwnerPrefs())
        private set

    /** Bumped on every change the console's views should redraw for. */
    val version = kotlinx.coroutines.flow.MutableStateFlow(0)

    private const val DAY = 24L * 60 * 60 * 1000

    /** The register, filed in local records like any other data. */
    val register: LicenceRegister by lazy {
        LicenceRegister(AppData.records, { prefs.startAfter })
    }

    /** The report inbox. */
    val support: com.dalrerio.mail.core.errors.SupportRegister by lazy {
        com.dalrerio.mail.core.errors.SupportRegister(AppData.records)
    }

    /** The licence desk. Its key is fetched on use; the key never lives as a field here. */
    val desk: LicenceDesk by lazy {
        // Passing ::key means the vault is read on every use, so forgetKey takes effect at once.
        LicenceDesk(register, ::key, { AppData.user })
    }

    /** Whether the signing key is loaded. The desk is useless until it is. */
    val keyLoaded: Boolean get() = Accounts.vault.get(KEY) != null

    /** The star shows only when the desk is turned on AND its key is here. */
    val shown: Boolean get() = prefs.enabled && keyLoaded

    private fun key(): Ed25519PrivateKeyParameters {
        val b64 = Accounts.vault.get(KEY) ?: error("Load the licence signing key first")
        return CompanyLicence.privateKeyFromDer(Base64.getDecoder().decode(b64))
    }

    /** Change the prefs, save them (best effort) and bump [version]. Returns the version before the bump. */
    fun update(f: OwnerPrefs.() -> OwnerPrefs): Int {
        // The read, change, save and bump run under one lock so two updates cannot overwrite each
        // other. Postfix ++ yields the old value, which is what is returned.
        return synchronized(this) {
            prefs = f(prefs)
            // A failed save is ignored: the new prefs still hold in memory, so the file may lag
            // behind them.
            runCatching { AppData.cipher.writeText(file, json.encodeToString(OwnerPrefs.serializer(), prefs)) }
            version.value++
        }
    }

    /**
     * Check the signing key and keep it in the vault. Doing it turns the desk on too.
     */
    fun loadKey(bytes: ByteArray) {
        // This runs first: if it throws, nothing is stored and the desk is not turned on.
        LicenceDesk.checkKey(bytes) // refuse anything that is not a valid key
        Accounts.vault.put(KEY, Base64.getEncoder().encodeToString(bytes))
        update { copy(enabled = true) }
        // The star appears only once the desk has a key, so tell the guard now.
        LicenceState.version.value = LicenceState.version.value + 1
        // Note the event in the audit trail.
        runCatching { AppData.records.append("SEC", AppData.user, mapOf("event" to "Licence signing key loaded into the owner console")) }
    }

    /** Remove the key from this machine. */
    fun forgetKey() {
        Accounts.vault.remove(KEY)
        // Prefs are left alone: the desk stays enabled but is hidden, since shown also needs the
        // key.
        version.value = version.value + 1
        LicenceState.version.value = LicenceState.version.value + 1 // the star has gone: tell the guard now
        runCatching { AppData.records.append("SEC", AppData.user, mapOf("event" to "Licence signing key removed from this PC")) }
    }

    /* Thin wrappers: the desk does the work. */

    /** What stops an order becoming a licence. */
    fun problems(o: LicenceDesk.Order, now: Long = System.currentTimeMillis(), licenceId: String = ""): List<String> =
        desk.problems(o, now, licenceId)

    fun issue(o: LicenceDesk.Order) = desk.issue(o)
    fun next(l: LicenceRegister.Licence, type: LicenceRegister.LineType, money: LicenceRegister.Money, change: (CompanyLicence.Body) -> CompanyLicence.Body) =
        desk.next(l, type, money, change)

    fun renew(l: LicenceRegister.Licence, days: Int, seats: Int, money: LicenceRegister.Money) =
        desk.renew(l, days, seats, money)

    fun fileAgain(l: LicenceRegister.Licence) = desk.fileAgain(l)

    /** Revoke this licence, noting the reason and what replaces it. */
    fun revoke(l: LicenceRegister.Licence, reason: String, replacedBy: String) {
        desk.revoke(l, reason, replacedBy)
        version.value = version.value + 1
    }

    /** The revocation list. */
    fun revokeList(): String = desk.revokeList()

    /** Where this domain's mail is delivered: its MX hosts, sorted. Empty if the lookup fails. */
    fun mailServers(domain: String): List<String> = runCatching {
        val env = Hashtable<String, String>()
        env[javax.naming.Context.INITIAL_CONTEXT_FACTORY] = "com.sun.jndi.dns.DnsContextFactory"
        val ctx = javax.naming.directory.InitialDirContext(env)
        val attrs = try { ctx.getAttributes(domain.trim(), arrayOf("MX")) } finally { ctx.close() }
        val mx = attrs.get("MX") ?: return emptyList()
        (0 until mx.size()).map { i -> mx.get(i).toString().substringAfter(' ').trimEnd('.') }.sorted()
    }.getOrDefault(emptyList())

    /**
     * File the report mails found by subject. Returns how many new reports were filed.
     */
    fun scanReports(): Int {
        val before = support.all().size
        // Reports already in the mail index, found by subject.
        runCatching {
            Organiser.index.search("Eagle Mail report:", MailIndex.Filter(folder = null), 500)
                .forEach { support.receive(it.fromAddress.ifBlank { it.from }, it.subject, "") }
        }
        // Reports downloaded this session, which may not be indexed yet.
        Net.messages.value.filter { it.incoming && it.mail.subject.startsWith("Eagle Mail report:") }
            .forEach { support.receive(it.mail.from, it.mail.subject, it.mail.body) }
        // Counted as growth of the register, so reports that receive does not add are not counted.
        val n = support.all().size - before
        // The register reads startAfter through the lambda it was built with, so this takes effect
        // without rebuilding it.
        update { copy(startAfter = System.currentTimeMillis()) }
        return n
    }
}
