package com.dalrerio.mail.core.plan

/*
 * Fixed labels shown in the app, named once so nothing spells its own.
 */
object UiLabels {

    /** The console title, named after the profile's main admin. */
    fun console(p: Profile): String = "${p.mainAdmin}'s console"

    const val NEW_MAIL = "New mail"
    const val ALL_INBOXES = "All inboxes"
    const val FLAGGED = "Flagged"
    const val DELETED = "Deleted"
    const val TASKS = "Tasks"
    const val ASK_AI = "Ask AI"
    const val SHARED_DESK = "Shared desk"
    const val PRICING = "Plans and pricing"
    const val ABOUT = "About and updates"

    /* Business-tier words. */
    const val MARINE = "Noon reports and SOF"
    /**
     * These are fixed strings like the rest. Nothing here checks the plan, so callers decide when
     * business-tier words appear.
     */
    const val REGISTER = "Correspondence register"
    const val FLEET = "Fleet dashboard"
}
