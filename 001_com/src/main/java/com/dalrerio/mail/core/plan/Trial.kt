package com.dalrerio.mail.core.plan

/*
 * Trial length, decided once here so nothing else keeps its own number.
 * Personal sign-ups from SHORT_TRIALS_FROM on get a fortnight; everyone else
 * gets a month.
 */
object Trial {
    const val PERSONAL_DAYS = 14L
    const val BUSINESS_DAYS = 30L

    /** Personal sign-ups starting at or after this instant (epoch millis) get the shorter trial. */
    const val SHORT_TRIALS_FROM = 1_792_886_400_000L

    /** Length of the trial for a sign-up on this product at this moment. */
    fun days(business: Boolean?, startedAt: Long): Long = when {
        // A null flag, as from a null profile, falls to the month. Only a definite personal
        // sign-up at or after the cutover gets fourteen days.
        business == false && startedAt >= SHORT_TRIALS_FROM -> PERSONAL_DAYS
        else -> BUSINESS_DAYS
    }

    /** The same question, asked by product instead of by flag. */
    fun days(profile: Profile?, startedAt: Long): Long =
        days(business = profile?.let { it != Profile.PERSONAL }, startedAt = startedAt)

    /**
     * How many days out the trial reminder fires: month-long trials warn at
     * ten days, shorter ones at five.
     */
    fun remindFrom(total: Long): Long = when (total) {
        // Lengths other than the two named ones still get a reminder: thirty days or more warn at
        // ten, anything shorter at five.
        BUSINESS_DAYS -> 10L
        PERSONAL_DAYS -> 5L
        else -> if (total >= BUSINESS_DAYS) 10L else 5L
    }
}
