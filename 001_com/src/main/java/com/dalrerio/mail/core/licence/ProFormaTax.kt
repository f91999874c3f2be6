package com.dalrerio.mail.core.licence

import kotlinx.serialization.Serializable

/** One tax line of a pro-forma quote. */
@Serializable
data class ProFormaTax(val label: String, val ratePercent: Int, val amountMinor: Long)
