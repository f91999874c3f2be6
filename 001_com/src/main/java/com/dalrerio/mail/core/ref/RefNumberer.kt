/*
 * Hands out sequential reference numbers per series and period from number blocks issued to this
 * device. It tracks the last used number of each block in an immutable State that is replaced on
 * every change. Blocks come in through addBlock, take and next consume them lowest-first, and
 * closePastPeriods records the leftover numbers of ended periods as voided. remaining and
 * needsBlock tell the caller when another block is due.
 */
package com.dalrerio.mail.core.ref

import com.dalrerio.mail.core.errors.EagleError
import com.dalrerio.mail.core.time.Clock
import kotlinx.serialization.Serializable

/** Issues reference numbers from locally held number blocks. */
class RefNumberer(
    private val device: String,
    private val clock: Clock = Clock.SYSTEM,
    state: State = State(),
    private val lowWater: Long = 10,
) {
    @Serializable
    data class Voided(val seriesId: String, val period: String, val number: Long, val reason: String, val at: Long)

    @Serializable
    data class State(
        val blocks: List<NumberBlock> = emptyList(),
        val used: Map<String, Long> = emptyMap(), // blockKey -> last used number
        val voided: List<Voided> = emptyList(),
    )

    var state: State = state
        private set

    /**
     * Identifies a block by series, period and first number, the same three fields addBlock
     * compares to reject duplicates.
     */
    private fun key(b: NumberBlock) = "${b.seriesId}|${b.period}|${b.first}"
    /**
     * An untouched block reports first - 1, so a block 100..149 counts 50 remaining before any
     * take.
     */
    private fun lastUsed(b: NumberBlock) = state.used[key(b)] ?: (b.first - 1)

    @Synchronized
    fun addBlock(block: NumberBlock) {
        require(block.device == device) { "Block is for ${block.device}, not $device" }
        // Re-adding a known block is ignored, so its used count is kept rather than reset.
        if (state.blocks.any { it.seriesId == block.seriesId && it.period == block.period && it.first == block.first }) return
        state = state.copy(blocks = state.blocks + block)
    }

    fun remaining(seriesId: String, period: String): Long =
        state.blocks.filter { it.seriesId == seriesId && it.period == period }
            .sumOf { it.last - lastUsed(it) }

    /**
     * With the default lowWater of 10, this turns true once 10 or fewer numbers are left across
     * that period's blocks.
     */
    fun needsBlock(seriesId: String, period: String) = remaining(seriesId, period) <= lowWater

    /** Takes the next number for the series' current period, from the lowest usable block. */
    @Synchronized
    fun take(series: RefSeries): Long = takeIn(series, series.format.period(clock.now()))

    @Synchronized
    private fun takeIn(series: RefSeries, period: String): Long {
        val block = state.blocks
            .filter { it.seriesId == series.id && it.period == period && lastUsed(it) < it.last }
            .minByOrNull { it.first }
            ?: throw EagleError("REF-001", "series=${series.id} period=$period device=$device")
        // For block 100..149 with 104 last used, this yields 105, which is then stored as the
        // block's last used.
        val next = lastUsed(block) + 1
        state = state.copy(used = state.used + (key(block) to next))
        return next
    }

    fun next(series: RefSeries, department: String = "", site: String = ""): String {
        val now = clock.now()
        // The same instant picks the period and feeds render, so the text matches the period the
        // number came from.
        val n = takeIn(series, series.format.period(now))
        return series.format.render(n, now, department, site)
    }

    /** Voids the unused remainder of blocks whose period has ended and drops those blocks. */
    @Synchronized
    fun closePastPeriods(series: RefSeries) {
        val current = series.format.period(clock.now())
        val past = state.blocks.filter { it.seriesId == series.id && it.period != current }
        if (past.isEmpty()) return
        val voids = past.flatMap { b ->
            ((lastUsed(b) + 1)..b.last).map { Voided(b.seriesId, b.period, it, "Period ended", clock.now()) }
        }
        state = state.copy(
            blocks = state.blocks - past.toSet(),
            used = state.used - past.map { key(it) }.toSet(),
            voided = state.voided + voids,
        )
    }
}
