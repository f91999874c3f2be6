package com.dalrerio.mail.core.plan

/**
 * A kind of organisation to set up, with the departments it starts from.
 */
data class OrgKind(
    val id: String,
    val label: String,
    val examples: String,
    val mainAdmin: String,
    val departments: List<Dept>,
) {
    /**
     * Only mailbox may be omitted; every other field must be given.
     */
    data class Dept(
        val code: String,
        val name: String,
        val head: String,
        val staff: String,
        val mailbox: String = "",
    )
}
