package com.dalrerio.mail.core.licence

import java.security.PublicKey
import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters

/**
 * Desk's end of the seat exchange.
 *
 * The Master answers a seat request one of two ways — a signed
 * [SeatLease], or a refusal with a reason.
 *
 * Nothing here reads the network. The caller sends bytes and hands
 * back whatever came back.
 */
object SeatDesk {

    /**
     * The Master's answer.
     *
     * Given the Master's licence and the seat book, decide what
     * Desk deserves to hear. No signing, no network.
     *
     * @param held the Verified licence currently on Master's PC,
     *             or null if Master's PC has no licence.
     * @param revoked Master's live revocation list.
     * @param otherMaster non-blank if Master saw another Master on the LAN
     *                    holding the same licence number. A differing
     *                    one is noted in the seat book.
     */
    fun reply(
        book: SeatBook,
        held: CompanyLicence.Verified?,
        revoked: Collection<String>,
        device: String,
        name: String,
        user: String,
        otherMaster: String,
        now: Long,
    ): SeatReply {
        // This refusal comes before the seat book is touched, so no note is recorded and no
        // licence text goes back.
        if (held == null) {
            return SeatReply.Refused(
                "The Master's PC has no company licence loaded."
            )
        }
        val body = held.body
        val me = book.masterId()

        // A blank id or this Master's own id is ignored. The note is written before the expiry
        // check, so it is kept even when the seat is refused.
        if (otherMaster.isNotBlank() && otherMaster != me)
            book.note("Second Master seen: $otherMaster also runs ${body.licence}", device)

        // A licence past its grace window does not rent a single seat.
        // A perpetual one never lapses.
        if (!body.perpetual && now > body.graceEnd)
            // Strictly past graceEnd: when now equals graceEnd, seats are still rented.
            return SeatReply.Refused("The company licence ${body.licence} has ended.", held.text)

        return when (val a = book.ask(body, device, name, user)) {
            is SeatBook.Answer.Granted ->
                SeatReply.Lease(
                    SeatLease(
                        licence = body.licence,
                        seq = body.seq,
                        master = me,
                        device = device,
                        deviceName = name,
                        issued = now,
                        leaseUntil = a.seat.leaseUntil,
                        licenceText = held.text,
                        revoked = revoked.toList(),
                        over = a.seat.over,
                    )
                )
            is SeatBook.Answer.Refused ->
                SeatReply.Refused(a.reason, held.text)
        }
    }

    /**
     * Desk opens the Master's reply.
     *
     * Verifies the lease against the Master's key, then checks the
     * licence it carries. The Master's word is not taken on faith;
     * Desk re-checks here.
     */
    fun open(
        leaseJson: String,
        sig: String,
        master: PublicKey,
        trusted: Map<String, Ed25519PublicKeyParameters>,
        now: Long,
        highestSeq: Int = 0,
        revoked: Set<String> = emptySet(),
    ): Pair<SeatLease, CompanyLicence.Body>? {
        // Null means the signature did not verify against the Master's key, and nothing in the
        // lease is read.
        val lease = SeatLease.open(leaseJson, sig, master) ?: return null

        // Check the licence text inside the lease, adding the lease's own revocations.
        val v = runCatching {
            // Desk's own revocations and the lease's list both apply. Any exception from check
            // becomes null, so open returns null on every failure.
            CompanyLicence.check(lease.licenceText, trusted, now, highestSeq, revoked + lease.revoked)
        }.getOrElse { return null }

        // The lease's licence and seq must match the licence text it carries, so a lease signed
        // for one licence cannot be paired with a different licence text.
        if (lease.licence != v.body.licence) return null
        if (lease.seq != v.body.seq) return null
        return lease to v.body
    }
}
