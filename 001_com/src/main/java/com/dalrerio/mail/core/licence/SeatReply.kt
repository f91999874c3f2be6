package com.dalrerio.mail.core.licence

/** What a seat request came back as — always one or the other. */
sealed class SeatReply {
    /** A seat was leased. */
    data class Lease(val lease: SeatLease) : SeatReply()

    /** No seat, and here's why. */
    data class Refused(val reason: String, val licenceText: String = "") : SeatReply()
}
