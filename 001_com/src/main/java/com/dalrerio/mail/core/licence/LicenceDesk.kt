package com.dalrerio.mail.core.licence

import com.dalrerio.mail.core.errors.EagleError
import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters

/**
 * Issues, extends, changes and revokes company licences. Each act
 * builds a body, checks it with the register for clashes, signs it
 * with the private key, and records one line in the register.
 */
@Suppress("LongParameterList")
class LicenceDesk(
    val register: LicenceRegister,
    private val key: () -> Ed25519PrivateKeyParameters,
    private val user: () -> String,
) {

    data class Issued(val licence: LicenceRegister.Licence, val text: String)

    /** What the desk is asked to issue for a customer. */
    data class Order(
        val customer: LicenceRegister.Customer,
        val plan: String,
        val seats: Int,
        val bind: CompanyLicence.Binding,
        val named: List<CompanyLicence.NamedDevice>,
        val days: Int,
        val note: String,
        val money: LicenceRegister.Money,
        val fromDomain: Boolean,
        /** The vessel's own name, when the order opens a new one. */
        val vesselName: String = "",
    )

    private fun kid(): String = LicenceKeys.current ?: error("This build has no licence key yet")

    /** Whether an order may be issued: nothing if so, a
     *  sentence per reason if not. */
    fun problems(o: Order, now: Long = System.currentTimeMillis(), licenceId: String = ""): List<String> {
        val out = mutableListOf<String>()
        /**
         * A domain binding needs the request to have come from a mailbox on that domain.
         */
        if (o.bind.domains.isNotEmpty() && !o.fromDomain) {
            out += "Tick that the request came from a mailbox on ${o.bind.domains.joinToString()}: that is what shows the domain is theirs."
        }
        // The register's clash check for this customer and binding.
        register.clash(o.customer.id, o.bind, now)?.let { out += it }
        // And the licence body itself is checked on a probe copy.
        val probe = body(o, licenceId.ifBlank { "EM-000000" }, "EMC-000000", now)
        out += CompanyLicence.problems(probe)
        return out
    }

    private fun body(o: Order, id: String, customerId: String, now: Long): CompanyLicence.Body =
        CompanyLicence.Body(
            kid = LicenceKeys.current ?: "K2",
            licence = id,
            seq = 1,
            customerId = customerId,
            customer = o.customer.name.trim(),
            contact = o.customer.email.trim(),
            plan = o.plan,
            seats = o.seats,
            bind = o.bind,
            named = o.named,
            from = now,
            until = if (o.days <= 0) 0L else now + o.days * 86_400_000L,
            issued = now,
            revoked = register.revokedIds().toList(),
            note = o.note.trim(),
        )

    /** Writes the file for a first block. */
    fun issue(o: Order): Issued {
        // The same checks as on screen, enforced here as well.
        problems(o).firstOrNull()?.let { throw IllegalArgumentException(it) }
        // Taken before any register write, so a failing key stops the issue before a customer is
        // added or a licence drafted; so is the build's key id, which throws when it has none.
        val k = key()
        val kid = kid()
        // A customer without an id is added to the register first.
        val customer = if (o.customer.id.isNotBlank()) o.customer
                       else register.addCustomer(o.customer, user())
        val now = System.currentTimeMillis()
        val id = register.draft(customer.id, user())
        // body() falls back to K2; the issued file carries the build's current key id.
        val b = body(o, id, customer.id, now).copy(kid = kid)
        val text = CompanyLicence.issue(k, b)
        // A bound vessel not yet in the register is added to it.
        if (b.bind.imo.isNotBlank() && register.vessel(b.bind.imo) == null) {
            register.addVessel(b.bind.imo,
                o.vesselName.ifBlank { customer.name }, "", customer.name, customer.name, user())
        }
        val level = register.recordIssue(b, text, LicenceRegister.LineType.NEW,
            o.money, "file", customer.email, user())
        return Issued(level, text)
    }

    /** The shared road under topup, renewal and the change: take
     *  the current body, apply the change, stamp the next sequence,
     *  sign and record the line. */
    fun next(
        l: LicenceRegister.Licence,
        type: LicenceRegister.LineType,
        money: LicenceRegister.Money,
        change: (CompanyLicence.Body) -> CompanyLicence.Body,
    ): Issued {
        val current = l.body ?: throw IllegalArgumentException("${l.id} was never issued")
        require(l.active) { "${l.id} is ${l.status}" }
        val now = System.currentTimeMillis()
        // Applied after the change, so no change can alter the licence id, customer or sequence: a
        // body at seq 3 is always signed as seq 4, with the revoked ids re-read from the register.
        val next = change(current).copy(
            kid = kid(),
            licence = current.licence,
            seq = current.seq + 1,
            customerId = current.customerId,
            issued = now,
            revoked = register.revokedIds().toList(),
        )
        // Runs after the change, so it compares the new seats with the current ones; only a topup
        // is held to this, and a renewal may lower seats.
        require(!(type == LicenceRegister.LineType.TOPUP && next.seats < current.seats)) {
            "Seats go down only at renewal."
        }
        // The clash check is repeated for the new binding, since a change may alter it.
        register.clash(current.customerId, next.bind, now)?.let { throw IllegalArgumentException(it) }
        val text = CompanyLicence.issue(key(), next)
        val level = register.recordIssue(next, text, type, money,
            "file", customerEmail(current), user())
        return Issued(level, text)
    }

    /** Renewal: runs on from the current end, or from now when the
     *  licence is perpetual or has lapsed, and sets the seats. */
    fun renew(l: LicenceRegister.Licence, days: Int, seats: Int, money: LicenceRegister.Money) =
        next(l, LicenceRegister.LineType.RENEWAL, money) { b ->
            val from = if (b.perpetual || b.until < System.currentTimeMillis()) {
                System.currentTimeMillis()
            } else b.until
            // Days of zero or less give until 0, as in body(). The Long factor keeps large counts
            // from overflowing: 365 days add 31,536,000,000 ms.
            b.copy(seats = seats, from = from, until = if (days <= 0) 0L else from + days * 86_400_000L)
        }

    /** Adds the asked devices as named devices; seats grow to cover
     *  them, plus the hub when it is included. */
    fun listDevices(l: LicenceRegister.Licence, asked: List<SeatRequests.Request>, money: LicenceRegister.Money) =
        next(l, LicenceRegister.LineType.CHANGE, money) { b ->
            val list = b.named + asked.map { CompanyLicence.NamedDevice(it.code, it.label) }
            // Seats only grow. With 3 seats, 2 named, 2 asked and the hub included, seats become
            // max(3, 2 + 2 + 1) = 5.
            b.copy(seats = maxOf(b.seats, b.named.size + asked.size + if (b.spec.hubIncluded) 1 else 0),
                named = list)
        }

    /** A fresh file for the current body, signed again. */
    fun fileAgain(l: LicenceRegister.Licence): String =
        CompanyLicence.issue(key(), l.body ?: throw IllegalArgumentException("${l.id} was never issued"))

    fun revoke(l: LicenceRegister.Licence, reason: String, replacedBy: String = ""): LicenceRegister.Licence =
        register.revoke(l.id, reason, replacedBy, user())

    /** The signed list of revoked licence ids. */
    fun revokeList(): String =
        RevokeList.issue(key(), kid(), System.currentTimeMillis(), register.revokedIds())

    /**
     * Falls back to the contact in the body when the register no longer has the customer.
     */
    private fun customerEmail(b: CompanyLicence.Body): String =
        register.customer(b.customerId)?.email ?: b.contact

    companion object {
        /** Opens the key file and proves it matches this build's
         *  public key before it is used for a signature. */
        fun checkKey(der: ByteArray): Ed25519PrivateKeyParameters {
            // Any failure to read the key surfaces as LIC-001.
            val k = runCatching { CompanyLicence.privateKeyFromDer(der) }.getOrElse {
                throw EagleError("LIC-001", "not an Eagle Mail licence key")
            }
            val trusted = LicenceKeys.trusted[LicenceKeys.current ?: ""]
                ?: throw EagleError("LIC-001", "this build has no licence key")
            if (!CompanyLicence.matches(k, trusted)) {
                throw EagleError("LIC-001", "the private key does not match this build's public key")
            }
            return k
        }
    }
}
