package com.dalrerio.mail.desktop

import com.dalrerio.mail.core.plan.Terms

/**
 * The three tabs of the marine workspace. Labels come from [Terms].
 */
internal enum class MarineTab {
    NOON, SOF, CLAUSES;

    /**
     * Labels are read from the given Terms, not stored in the enum.
     */
    fun label(w: Terms): String = when (this) {
        NOON -> w.dailyReports
        SOF -> w.timeLogs
        CLAUSES -> w.compare
    }
}
