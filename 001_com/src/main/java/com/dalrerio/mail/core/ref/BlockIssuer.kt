package com.dalrerio.mail.core.ref

import kotlinx.serialization.Serializable

/**
 * Issues number blocks per (series, period); successive blocks for the same key never overlap.
 */
class BlockIssuer(state: State = State()) {

    var state: State = state
        private set

    /** Reserve the next [size]-wide block for a (series, period) under [device]. */
    @Synchronized
    fun issue(seriesId: String, period: String, device: String, size: Int = DEFAULT_BLOCK): NumberBlock {
        require(size in 1..1000)
        val key = "$seriesId|$period"
        // An unseen key starts at 1; next holds one past the last issued number, so two size-50
        // blocks give 1..50 then 51..100.
        val first = state.next[key] ?: 1L
        val block = NumberBlock(seriesId, period, first, first + size - 1, device)
        // @Synchronized keeps reading and advancing next atomic per instance.
        state = state.copy(
            next = state.next + (key to block.last + 1),
            issued = state.issued + block,
        )
        return block
    }

    @Serializable
    data class State(
        val next: Map<String, Long> = emptyMap(),
        val issued: List<NumberBlock> = emptyList(),
    )

    companion object {
        const val DEFAULT_BLOCK = 50
    }
}
