package com.dalrerio.mail.core.sanctions

/** What we hold locally for one list, for display and for update-checking. */
data class ListInfo(
    val source: ListSource,
    val updated: Long,
    val count: Int,
    val etag: String,
    val modified: String,
)
