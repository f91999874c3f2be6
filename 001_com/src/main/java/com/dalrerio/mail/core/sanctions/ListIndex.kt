package com.dalrerio.mail.core.sanctions

/** The query surface of the sanctions list used by the screening engine. */
interface ListIndex {

    /** Listed entries looked up by name tokens, at most [limit]. */
    fun byTokens(tokens: List<String>, limit: Int = 400): List<Listed>

    /** Listed entries looked up by IMO number. */
    fun byImo(imo: String): List<Listed>

    /** Listed entries looked up by domain. */
    fun byDomain(domain: String): List<Listed>
}
