package com.dalrerio.mail.vessel

/** Fixed list of job positions. */
object Positions {
    /**
     * Read-only list; callers get entries in the order written.
     */
    val ALL = listOf(
        "Site supervisor", "Site engineer", "Manager",
        "Store keeper", "Safety officer", "Accounts", "Office",
    )
}
