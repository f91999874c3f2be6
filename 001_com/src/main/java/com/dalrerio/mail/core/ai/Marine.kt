/*
 * Builds one-shot Claude requests whose reply must match a JSON schema. objectSchema makes a
 * closed object schema that lists its properties and required fields and forbids any others.
 * jsonCall puts AiAssistant.GUARD, a blank line and then the caller's system prompt together, sets
 * low effort and the schema as output format, and passes the builder through
 * ClaudeCalls.withFallback with the model before building. The request is sent by
 * ClaudeCalls.create inside ClaudeCalls.call with the key and label, and ClaudeCalls.text pulls
 * out the reply text.
 */
package com.dalrerio.mail.core.ai

import com.anthropic.client.AnthropicClient
import com.anthropic.core.JsonValue
import com.anthropic.models.messages.JsonOutputFormat
import com.anthropic.models.messages.MessageCreateParams
import com.anthropic.models.messages.OutputConfig
import com.fasterxml.jackson.databind.JsonNode

/**
 * A JSON object schema with the given properties and required fields;
 * no other properties are allowed.
 */
fun objectSchema(properties: Map<String, Any>, required: List<String>): JsonOutputFormat.Schema =
    JsonOutputFormat.Schema.builder()
        .putAdditionalProperty("type", JsonValue.from("object"))
        .putAdditionalProperty("properties", JsonValue.from(properties))
        .putAdditionalProperty("required", JsonValue.from(required))
        .putAdditionalProperty("additionalProperties", JsonValue.from(false))
        .build()

/** One call with a system prompt and structured JSON output; returns
 * the response text. */
fun jsonCall(
    apiKey: String,
    model: AiModel,
    what: String,
    system: String,
    schema: JsonOutputFormat.Schema,
    user: String,
    maxTokens: Long,
): String =
    ClaudeCalls.call(apiKey, what) { client: AnthropicClient ->
        ClaudeCalls.create(
            client,
            ClaudeCalls.withFallback(
                MessageCreateParams.builder()
                    .model(model.id)
                    .maxTokens(maxTokens)
                    .system("${AiAssistant.GUARD}\n\n$system")
                    .outputConfig(
                        OutputConfig.builder()
                            .effort(OutputConfig.Effort.LOW)
                            .format(JsonOutputFormat.builder().schema(schema).build())
                            .build(),
                    )
                    .addUserMessage(user),
                model,
            ).build(),
        ).let { ClaudeCalls.text(it, what) }
    }

/**
 * Returns f instead of the node's text when the node is a JSON null or missing node.
 */
private fun JsonNode.textOr(f: String): String = asText(f)
