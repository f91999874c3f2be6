package com.dalrerio.mail.core.ref

/**
 * An entry in the reference-number book: binds a reference number to the Message-ID of the
 * letter it was used with.
 */
data class Correspondence(
    val id: String,
    val at: Long,
    val ref: String,
    val direction: Direction,
    val account: String,
    val counterpart: String,      // addressee (OUT) | sender (IN)
    val subject: String,
    val messageId: String,
    val parentRef: String,        // the reference to which it answers ("" if not determined)
    val status: String,
    val note: String,
    val by: String
) { enum class Direction { OUT, IN } }
