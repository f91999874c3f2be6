package com.dalrerio.mail.core.ai

/** One turn of the assistant: text to show, an action awaiting approval, or both. */
data class AssistantStep(val text: String?, val pending: PendingAction?)
