/*
 * Pairs an entry id with a reason string and a byUser flag, which defaults to false.
 */
package com.dalrerio.mail.core.organise

data class FileLink(
    val entryId: String,
    val why: String,
    val byUser: Boolean = false,
)
