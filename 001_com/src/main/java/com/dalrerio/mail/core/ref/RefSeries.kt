package com.dalrerio.mail.core.ref

import kotlinx.serialization.Serializable

/** A named reference series with its format, optionally incoming. */
@Serializable
data class RefSeries(
    val id: String,
    val name: String,
    val format: RefFormat,
    val incoming: Boolean = false,
)
