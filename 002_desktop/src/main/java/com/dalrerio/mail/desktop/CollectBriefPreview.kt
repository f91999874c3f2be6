/*
 * Collects the brief data first, then puts BriefDesk's preview into confirm.
 */
package com.dalrerio.mail.desktop

import androidx.compose.runtime.MutableState

import com.dalrerio.mail.core.ai.AiGuard

internal suspend fun collectBriefPreview(confirm: MutableState<AiGuard.Preview?>) {
    BriefDesk.collect()
    confirm.value = BriefDesk.preview()
}
