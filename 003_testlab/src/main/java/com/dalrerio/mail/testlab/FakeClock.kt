package com.dalrerio.mail.testlab

import com.dalrerio.mail.core.time.Clock
import java.time.Instant

/**
 * Deterministic clock for tests — nothing ever times off the wall clock.
 *
 * [advanceMinutes]/[advanceHours]/[advanceDays] let a test move time forward
 * by a fixed amount.
 */
class FakeClock(start: Long = Instant.parse("2026-10-23T09:35:00Z").toEpochMilli()) : Clock {

    /**
     * Volatile makes a time set on one thread visible to reads on another.
     */
    @Volatile
    private var time = start

    /**
     * Time moves only when a test calls set or one of the advance methods.
     */
    override fun now(): Long = time

    fun set(at: Instant) { time = at.toEpochMilli() }

    fun advanceMinutes(n: Long) { time += n * 60_000L }

    fun advanceHours(n: Long) { time += n * 3_600_000L }

    fun advanceDays(n: Long) { time += n * 86_400_000L }
}
