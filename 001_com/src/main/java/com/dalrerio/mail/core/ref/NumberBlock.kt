package com.dalrerio.mail.core.ref

import kotlinx.serialization.Serializable

/**
 * A range of numbers [first]..[last] of a series for a period, allocated to a device.
 */
@Serializable data class NumberBlock(
    val seriesId: String,
    val period: String,
    val first: Long,
    val last: Long,
    val device: String
) {
    /**
     * Both ends count, so 1..100 has size 100.
     */
    val size: Long get() = last - first + 1
    /**
     * Numbers start at 1, and a block always holds at least one.
     */
    init { require(first in 1..last) { "Bad block $first..$last" } }
}
