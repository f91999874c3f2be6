package com.dalrerio.mail.core.net

import kotlinx.serialization.Serializable

/**
 * The handover package: a person's mails and notes, passed on to someone else, together with counts of
 * what was left out of it.
 */
@Serializable
data class HandoverPack(
    /** Login id of the person handing over. */
    val loginId: String,
    val fromName: String,
    /** Creation time. */
    val madeAt: Long,
    /** The personal note. */
    val notes: String,
    /** The mails included in the package. */
    val mails: List<NetMail>,
    /** How many mails were left out of the package. */
    val leftOut: Int = 0,
    /** How many of the left-out mails have files. */
    val filesLeftOut: Int = 0,
    /** The device the package was made on. */
    val device: String = "",
) {
    /** Summary of the package without the mails themselves; notes are cut to 2000 characters. */
    val info: HandoverPackInfo
        get() = HandoverPackInfo(
            loginId = loginId,
            fromName = fromName,
            madeAt = madeAt,
            mails = mails.size,
            leftOut = leftOut,
            filesLeftOut = filesLeftOut,
            notes = notes.take(2000),
            device = device,
        )
}
