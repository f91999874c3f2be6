package com.dalrerio.mail.core.security

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * Who has asked us to pay, and where. Entries are keyed by the canonical organisation
 * ([OrgDomain]), so different sending addresses of one organisation are the same payee.
 *
 * Each details entry keeps when we first and last saw it. When details change the old ones are
 * *retired*, not deleted.
 */
class PayeeBook(
    private val load: () -> ByteArray? = { null },
    private val save: (ByteArray) -> Unit = {},
) {
    @Serializable
    data class Known(
        val kind: BankDetails.Kind,
        val value: String,
        val firstSeen: Long,
        val lastSeen: Long,
        /** How these details were confirmed; blank when they were only learned from mail. */
        val confirmedBy: String = "",
        /** Set when these details were *replaced*; zero while they are current. */
        val retired: Long = 0L,
    )

    @Serializable
    data class Payee(
        val org: String,
        val details: List<Known> = emptyList(),
        /** Every address we have seen this organisation send from — *observed*, never enforced. */
        val addresses: Set<String> = emptySet(),
        val firstMail: Long = 0L,
    ) {
        fun current(kind: BankDetails.Kind): List<Known> =
            details.filter { it.kind == kind && it.retired == 0L }
    }

    @Serializable private data class Snapshot(val payees: List<Payee> = emptyList())

    // Default values, such as blank confirmedBy and zero retired, are left out of the stored JSON.
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = false }

    private val byOrg = LinkedHashMap<String, Payee>()

    init {
        // Any failure to load or decode the snapshot leaves the book empty instead of failing
        // construction.
        val snap = runCatching { load()?.let { json.decodeFromString<Snapshot>(it.decodeToString()) } }
            .getOrNull()
        snap?.payees?.forEach { byOrg[it.org] = it }
    }

    @Synchronized fun all(): List<Payee> = byOrg.values.sortedBy { it.org }

    @Synchronized fun payee(addressOrDomain: String): Payee? = byOrg[OrgDomain.of(addressOrDomain)]

    @Synchronized fun orgs(): Set<String> = byOrg.keys.toSet()

    /**
     * Fold details found in mail from [from] into the book. New details are added; details that
     * match nothing we hold are *new information*, not a conflict — the book does not judge, it
     * records, and [changed] is what notices.
     */
    @Synchronized fun learn(from: String, found: List<BankDetails.Found>, at: Long) {
        val org = OrgDomain.of(from)
        if (org.isEmpty()) return
        val payee = byOrg[org] ?: Payee(org = org, firstMail = at)
        var details = payee.details
        for (f in found) {
            // This also matches retired entries, so seeing a retired value again only moves its
            // lastSeen and does not make it current.
            val same = details.indexOfFirst { it.kind == f.kind && it.value == f.value }
            details = if (same >= 0) {
                details.toMutableList().also {
                    // maxOf stops late-processed older mail from moving lastSeen backwards.
                    it[same] = it[same].copy(lastSeen = maxOf(it[same].lastSeen, at))
                }
            } else {
                details + Known(f.kind, f.value, firstSeen = at, lastSeen = at)
            }
        }
        byOrg[org] = payee.copy(
            details = details,
            addresses = payee.addresses + from.lowercase(),
            firstMail = if (payee.firstMail == 0L) at else minOf(payee.firstMail, at),
        )
        // Every change writes the whole book at once.
        flush()
    }

    /**
     * [found] is what one email just told us to pay.
     * Returns the subset that does not match any details we currently hold for [from] — and only
     * when we *already hold* details of that kind, because a first invoice is not a change, it is
     * onboarding. Empty when nothing about a *known* payee has moved.
     */
    @Synchronized fun changed(from: String, found: List<BankDetails.Found>): List<BankDetails.Found> {
        val payee = byOrg[OrgDomain.of(from)] ?: return emptyList()
        return found.filter { f ->
            val current = payee.current(f.kind)
            // Only current entries count, so a retired value reappearing is reported as changed.
            current.isNotEmpty() && current.none { it.value == f.value }
        }
    }

    /**
     * Accept the new details: retire what you held for the same kinds, then hold these.
     * The new entries record [confirmedBy].
     */
    @Synchronized fun accept(from: String, found: List<BankDetails.Found>, at: Long, confirmedBy: String) {
        val org = OrgDomain.of(from)
        val payee = byOrg[org] ?: Payee(org = org, firstMail = at)
        val kinds = found.map { it.kind }.toSet()
        // These are the incoming kind and value pairs. A current entry matching one is left
        // current.
        val retiring = found.map { it.kind to it.value }.toSet()
        // Only kinds named in found are touched. For example, holding current account A and
        // accepting B retires A at `at` and adds B, while other kinds stay current.
        val kept = payee.details.map { d ->
            if (d.kind in kinds && d.retired == 0L && (d.kind to d.value) !in retiring) d.copy(retired = at) else d
        }
        // A value already current is not duplicated. A retired value that comes back gets a fresh
        // entry rather than being revived.
        val adding = found
            .filter { f -> kept.none { it.kind == f.kind && it.value == f.value && it.retired == 0L } }
            .map { Known(it.kind, it.value, firstSeen = at, lastSeen = at, confirmedBy = confirmedBy) }
        byOrg[org] = payee.copy(details = kept + adding, addresses = payee.addresses + from.lowercase())
        flush()
    }

    @Synchronized fun flush() {
        save(json.encodeToString(Snapshot(byOrg.values.toList())).encodeToByteArray())
    }
}
