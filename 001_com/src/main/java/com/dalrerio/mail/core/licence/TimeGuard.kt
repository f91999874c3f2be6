package com.dalrerio.mail.core.licence

import com.dalrerio.mail.core.time.Clock

/**
 * A crude clock-rewind detector. It persists the highest time it has seen, so a wall
 * clock stepped backwards cannot return licence time to the past.
 */
class TimeGuard(
    private val clock: Clock,
    /** Millis; the highest time stored so far. */
    private val load: () -> Long,
    private val save: (Long) -> Unit,
) {
    /** The time the licence may trust: never before anything previously observed. */
    fun now(): Long {
        val own = clock.now()
        val last = load()
        // The stored floor can lag the wall clock by up to a minute. maxOf below still returns the
        // later of the two.
        if (own > last + ONE_MINUTE) save(own)   // movement is worth a write, second-by-second is not
        // With a floor of 10:00 and the clock set back to 09:00, this returns 10:00.
        return maxOf(own, last)                  // a rewound wall can never return time to the past
    }

    /** Fold time seen elsewhere into the floor. Future-bounded. */
    fun saw(at: Long) {
        // Accepts only times that are newer than the floor and at most two days ahead of the local
        // clock.
        if (at <= load() || at > clock.now() + TWO_DAYS) return   // not newer, or too far in the future
        save(at)
    }

    /** True when the wall clock is more than a day behind the stored floor. */
    fun rolledBack(): Boolean = clock.now() < load() - ONE_DAY

    private companion object {
        const val ONE_MINUTE = 60_000L
        const val TWO_DAYS = 172_800_000L
        const val ONE_DAY = 86_400_000L
    }
}
