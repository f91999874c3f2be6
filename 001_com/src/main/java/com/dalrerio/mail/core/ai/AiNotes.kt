/*
 * Builds the notes card for one opened email by combining a Claude answer with local regex
 * extraction. ask first runs rules on the subject and body, then sends the prompt built by prompt,
 * SYSTEM and the JSON SCHEMA, and passes the reply text to parse. parse merges the model's lists
 * with the local ones, and falls back to the local result when the reply is not JSON. The shared
 * MAPPER, the regexes and the constants are built once, and no call changes them.
 */
package com.dalrerio.mail.core.ai

import com.anthropic.core.JsonValue
import com.anthropic.models.messages.JsonOutputFormat
import com.anthropic.models.messages.MessageCreateParams
import com.anthropic.models.messages.OutputConfig
import com.fasterxml.jackson.databind.ObjectMapper

/**
 * Notes — the "notes card" for an email the user has opened.
 *
 * Asks Claude for gist and suggested replies and merges in local rule-based extraction,
 * which also stands in when the model's answer cannot be read.
 */
object AiNotes {

    /**
     * Without a name the user becomes "the reader", and a role is added after a comma, so a blank
     * name with role "broker" gives "the reader, the broker".
     */
    fun prompt(mail: AiMail, attachments: List<String> = emptyList()): String {
        val who = mail.myName.ifBlank { "the reader" } +
            (if (mail.myRole.isBlank()) "" else ", the ${mail.myRole}")
        return buildString {
            append("The user is ").append(who).append(" <").append(mail.myEmail).append(">.\n\n")
            append("<email>\n")
            append("From: ").append(ClaudeCalls.fence(mail.from)).append('\n')
            append("Subject: ").append(ClaudeCalls.fence(mail.subject)).append('\n')
            if (attachments.isNotEmpty()) {
                append("Attachments: ").append(ClaudeCalls.fence(attachments.joinToString())).append('\n')
            }
            // Only the first BODY_CHARS characters of the body are masked, fenced and sent.
            append('\n').append(ClaudeCalls.fence(AiGuard.mask(mail.body.take(BODY_CHARS)).text))
            append("\n</email>")
        }
    }

    /**
     * Asks Claude for the notes card of [mail] and merges the answer with local rule output.
     */
    fun ask(apiKey: String, model: AiModel, mail: AiMail, attachments: List<String> = emptyList()): Notes {
        // The rule output is computed before the network call so that parse can merge it in or
        // return it unchanged.
        val local = rules(mail.subject, mail.body)
        val json = ClaudeCalls.call(apiKey, "write the notes") { c ->
            val p = ClaudeCalls.withFallback(
                MessageCreateParams.builder()
                    .model(model.id)
                    .maxTokens(1200L)
                    .system(AiAssistant.GUARD + "\n\n" + SYSTEM)
                    .outputConfig(
                        OutputConfig.builder()
                            .effort(OutputConfig.Effort.LOW)
                            .format(JsonOutputFormat.builder().schema(SCHEMA).build())
                            .build(),
                    )
                    .addUserMessage(prompt(mail, attachments)),
                model,
            ).build()
            // The reply's text is returned as the raw JSON string that parse reads.
            ClaudeCalls.text(ClaudeCalls.create(c, p), "write the notes")
        }
        return parse(json, local)
    }

    private val MAPPER = ObjectMapper()

    /**
     * This cap applies only to the prompt, while rules scans up to 20000 characters of the body.
     */
    private const val BODY_CHARS = 6000

    /**
     * Combines the model's JSON answer with [local] rule output; returns [local] when the
     * answer is not valid JSON.
     * Pure function — safe to unit test.
     */
    fun parse(json: String, local: Notes): Notes {
        // If the reply cannot be read as JSON, the local result is returned unchanged, so its byAi
        // stays false.
        val node = runCatching { MAPPER.readTree(json) }.getOrNull() ?: return local
        // A missing field yields no entries; entries are trimmed, blank ones are dropped, and at
        // most max are kept.
        fun list(name: String, max: Int) = node.path(name)
            .mapNotNull { it.asText("").trim().takeIf(String::isNotEmpty) }
            .take(max)
        // Model entries come first, then local entries whose lowercase form is new, up to six. For
        // example, model ["12 May"] with local ["12 may", "ETA 14 May"] gives ["12 May", "ETA 14
        // May"].
        val dates = (list("dates", 6) + local.dates).distinctBy { it.lowercase() }.take(6)
        val amounts = (list("amounts", 6) + local.amounts).distinctBy { it.lowercase() }.take(6)
        // The gist is cut to 300 characters, local asks are used only when the model gave none,
        // and each reply is cut to 200 characters. byAi is true even when every field is empty.
        return Notes(
            gist = node.path("gist").asText("").trim().take(300),
            asks = list("asks", 5).ifEmpty { local.asks },
            dates = dates,
            amounts = amounts,
            replies = list("replies", 3).map { it.take(200) },
            byAi = true,
        )
    }

    /**
     * All five keys are required and no others are allowed, which matches the fields that parse
     * reads.
     */
    private val SCHEMA: JsonOutputFormat.Schema = JsonOutputFormat.Schema.builder()
        .putAdditionalProperty("type", JsonValue.from("object"))
        .putAdditionalProperty(
            "properties",
            JsonValue.from(
                mapOf(
                    "gist" to mapOf("type" to "string"),
                    "asks" to mapOf("type" to "array", "items" to mapOf("type" to "string")),
                    "dates" to mapOf("type" to "array", "items" to mapOf("type" to "string")),
                    "amounts" to mapOf("type" to "array", "items" to mapOf("type" to "string")),
                    "replies" to mapOf("type" to "array", "items" to mapOf("type" to "string")),
                ),
            ),
        )
        .putAdditionalProperty(
            "required",
            JsonValue.from(listOf("gist", "asks", "dates", "amounts", "replies")),
        )
        .putAdditionalProperty("additionalProperties", JsonValue.from(false))
        .build()

    /**
     * The word limits here are only requests to the model; parse applies its own caps.
     */
    private val SYSTEM = """
        Write the notes card for one email the user has just opened. Answer as JSON only.
        gist: one plain sentence (at most 25 words) saying what the email is and from whom.
        asks: what the sender wants the user to do or answer, each at most 15 words; empty when nothing is asked.
        dates: every date, deadline, ETA or time window named, as written in the email; empty when none.
        amounts: every amount with its currency as written; empty when none.
        replies: three short replies the user could send, each at most 20 words, in the user's voice,
        plain and polite, one agreeing, one asking for more, one declining or deferring. Never invent
        facts, amounts or dates the email does not hold.
    """.trimIndent()

    /**
     * The pattern allows an optional keyword and weekday, then one of four date forms, then an
     * optional four-digit time with a zone. The lookahead stops "12 May 1400 LT" from taking 1400
     * as a year, so "1400 LT" is matched as the time instead.
     */
    private val DATE = Regex(
        "(?i)\\b(?:(?:eta|etb|etd|ets|eca|nor|laycan|deadline|due|by|before|on|until|latest)\\s+)?" +
            "(?:(?:mon|tue|wed|thu|fri|sat|sun)[a-z]*,?\\s+)?" +
            "(?:\\d{1,2}(?:st|nd|rd|th)?\\s+(?:${DateFinder.MONTH})\\b\\.?(?:\\s+\\d{2,4}\\b(?!\\s*(?:lt|utc|gmt|hrs|h)\\b))?" +
            "|(?:${DateFinder.MONTH})\\b\\.?\\s+\\d{1,2}(?:st|nd|rd|th)?(?:,?\\s+\\d{4})?" +
            "|\\d{4}-\\d{2}-\\d{2}" +
            "|\\d{1,2}[/.]\\d{1,2}[/.]\\d{2,4})" +
            "(?:\\s*,?\\s*(?:at\\s+)?\\d{4}\\s*(?:lt|utc|gmt|hrs|h)?\\b)?",
    )

    /**
     * The pattern matches a currency mark before the number, as in "USD 12,500", or a unit after
     * it, as in "450 pmt".
     */
    private val AMOUNT = Regex(
        "(?i)(?:(?:\\b(?:usd|us\\$|eur|gbp|inr|aed|sgd|jpy|rs\\.?)|₹|\\$|€|£)\\s?\\d[\\d,]*(?:\\.\\d+)?(?:\\s?(?:k|m|mn|million|lakh|crore))?" +
            "|\\d[\\d,]*(?:\\.\\d+)?\\s?(?:usd|eur|gbp|inr|aed|sgd|mt|pmt|per\\s+(?:day|mt|ton|tonne)))\\b",
    )

    /**
     * The question pattern captures 8 to 200 characters ending in "?" that start at the beginning
     * of the text, after a line break, or after sentence punctuation and a space.
     */
    private val QUESTION = Regex("(?i)(?:^|(?<=[.!?]\\s)|(?<=\\n))\\s*([^.!?\\n]{8,200}\\?)")
    /**
     * The request pattern captures a sentence that opens with a request phrase such as "please" or
     * "kindly", with its ending punctuation optional.
     */
    private val REQUEST = Regex(
        "(?i)(?:^|(?<=[.!?]\\s)|(?<=\\n))\\s*((?:please|kindly|pls|could you|can you|would you|request you|we need|we require|you are requested|confirm|advise|revert)\\b[^.!?\\n]{4,200}[.!?]?)",
    )

    /**
     * Questions are listed before requests; each ask has its whitespace collapsed, must be at
     * least 10 characters long, is deduplicated by exact text, and at most five are kept.
     */
    fun rules(subject: String, body: String): Notes {
        val text = body.take(20000)
        val asks = (QUESTION.findAll(text).map { it.groupValues[1] } + REQUEST.findAll(text).map { it.groupValues[1] })
            .map { it.trim().replace("\\s+".toRegex(), " ") }
            .filter { it.length >= 10 }
            .distinct()
            .take(5)
            .toList()
        // The subject is scanned for dates along with the body, while amounts come from the body
        // only.
        val dates = DATE.findAll("$subject\n$text")
            .map { it.value.trim().replace("\\s+".toRegex(), " ") }
            .filter { it.any(Char::isDigit) }
            .distinctBy { it.lowercase() }
            .take(6)
            .toList()
        val amounts = AMOUNT.findAll(text)
            .map { it.value.trim() }
            .distinctBy { it.lowercase() }
            .take(6)
            .toList()
        // The rule result has no gist and no replies, and byAi is false.
        return Notes("", asks, dates, amounts, emptyList(), false)
    }
}
