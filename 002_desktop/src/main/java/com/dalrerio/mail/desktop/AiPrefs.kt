package com.dalrerio.mail.desktop

import com.dalrerio.mail.core.ai.AiModel
import com.dalrerio.mail.core.ai.AiSource
import kotlinx.serialization.Serializable

/** Persisted AI settings: on/off, which accounts are in, the model,
 *  running token/cost ledger, and the monthly soft cap. */
@Serializable data class AiPrefs(
    val consented: Boolean = false,
    val model: AiModel = AiModel.FAST,
    val accounts: Set<String> = emptySet(),
    val month: String = "",
    val tokens: Long = 0,
    val costUsd: Double = 0.0,
    val triageAi: Boolean = true,
    // null = not set explicitly
    val autoNotes: Boolean? = null,
    val autoBrief: Boolean = false,
    val monthlyCapUsd: Double = 5.0,
    val assistantModel: AiModel = AiModel.BETTER,
    val lastBrief: Long = 0L,
    val source: AiSource = AiSource.CLAUDE,
)
