package com.dalrerio.mail.core.net

/** Status values for an outside mail. */
object OutsideStates {
    /**
     * Values are inlined into callers at compile time; changing one requires recompiling them.
     */
    const val WAITING = "waiting"
    const val SENT = "sent"
    const val RETURNED = "returned"
    const val FAILED = "failed"
}
