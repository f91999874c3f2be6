package com.dalrerio.mail.core.licence

/**
 * A licence type that fits a client, with the plan a client of that type normally needs and the
 * reason in plain words.
 */
data class LicenceFit(
    val type: ClientType,
    val plan: AppPlan,
    /** The kind of client, in the words an issuer picks it by. */
    val title: String,
    /** Why this plan fits this type. */
    val why: String,
)
