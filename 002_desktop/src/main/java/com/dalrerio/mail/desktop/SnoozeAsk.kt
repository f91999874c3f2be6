package com.dalrerio.mail.desktop

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Active snooze prompt; null when no mail is being snoozed. */
object SnoozeAsk { var acts by mutableStateOf<RowActions?>(null) }
