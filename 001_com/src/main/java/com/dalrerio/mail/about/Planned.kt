package com.dalrerio.mail.about

/**
 * One planned feature on the roadmap.
 */
data class Planned(
    val title: String,
    val detail: String,
)
