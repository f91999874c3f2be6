package com.dalrerio.mail.core.ai

import com.anthropic.models.messages.MessageCreateParams
import com.anthropic.models.messages.OutputConfig

/** One Claude text call with the guard prepended to the system prompt. */
fun textCall(
    apiKey: String, model: AiModel, what: String,
    system: String, user: String, maxTokens: Long,
): String = ClaudeCalls.call(apiKey, what) { client ->
    MessageCreateParams.builder()
        .model(model.id)
        .maxTokens(maxTokens)
        .system("${AiAssistant.GUARD}\n\n$system")
        .outputConfig(OutputConfig.builder().effort(OutputConfig.Effort.LOW).build())
        .addUserMessage(user)
        .let { ClaudeCalls.withFallback(it, model).build() }
        .let { ClaudeCalls.text(ClaudeCalls.create(client, it), what) }
}
