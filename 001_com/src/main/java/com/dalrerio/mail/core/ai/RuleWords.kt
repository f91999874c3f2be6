/*
 * Turns one sentence into a Rule by one of two routes. rules() normalises the sentence and runs
 * fixed regexes over it. Action phrases and condition phrases are read independently, and the
 * words before "mail" are used as a condition only when no condition phrase matched. ask() sends
 * the sentence with the known folders and categories to a model, asks for JSON shaped by SCHEMA,
 * and hands the reply to parse(), which keeps only recognised fields and action types. Both routes
 * pass folder and category names through snap, return null unless at least one condition and one
 * action survive, and take the rule id from the current time.
 */
package com.dalrerio.mail.core.ai

import com.anthropic.models.messages.MessageCreateParams
import com.dalrerio.mail.core.organise.Action
import com.dalrerio.mail.core.organise.Condition
import com.dalrerio.mail.core.organise.Field
import com.dalrerio.mail.core.organise.Op
import com.dalrerio.mail.core.organise.Rule

/**
 * Plain words to a mail rule: "file everything from Aws Admin under AWS Cloud" becomes a [Rule].
 *
 * Two engines: a phrase grammar that needs no network ([rules]), and a model call ([ask]) whose
 * JSON answer is read by [parse].
 */
object RuleWords {

    // "file them under X", "move to the X folder", "put in X": the destination follows under/into/in/to.
    private val MOVE = Regex(
        """(?i)\b(?:file|move|put|place|archive|send)\b[^.]*?\b(?:under|into|in|to)\s+(?:the\s+)?(?:folder\s+)?["“']?([A-Za-z0-9][\w &/\-]*?)["”']?(?=\s+(?:folder|and|then|,)|\s*[.,;]|\s*$)""",
    )
    /**
     * The filler group may repeat, so "mark read", "mark as read" and "mark them as read" all
     * match.
     */
    private val MARK_READ = Regex("""(?i)\bmark(?:\s+(?:it|them|the mail|the mails|as))*\s+read\b""")
    /**
     * Also matches "flagged", but not "flags", because a word boundary must follow "flag".
     */
    private val FLAG = Regex("""(?i)\bflag(?:ged|\s+it|\s+them)?\b""")
    /**
     * The leading word boundary keeps words such as "spin" from adding a pin.
     */
    private val PIN = Regex("""(?i)\bpin(?:ned|\s+it|\s+them)?\b""")
    /**
     * The bare word is enough: the words around it are not examined.
     */
    private val DELETE = Regex("""(?i)\b(?:delete|trash|bin)\b""")
    /**
     * The name must start with a letter, and the lazy capture stops at the first "and", "then",
     * comma, punctuation or end, so "tag them as Work and flag them" yields "Work".
     */
    private val CATEGORISE = Regex(
        """(?i)\b(?:label|tag|categori[sz]e|category|categorise as|label as|tag as)\s+(?:it\s+|them\s+|as\s+|with\s+)*["“']?([A-Za-z][\w &\-]*?)["”']?(?=\s+(?:and|then|,)|\s*[.,;]|\s*$)""",
    )
    /**
     * "keep" or "leave" may sit anywhere before "focused" in the sentence.
     */
    private val FOCUSED = Regex("""(?i)\b(?:keep|leave)\b.*\bfocused\b""")
    private val OTHER = Regex("""(?i)\b(?:move|put|send)\b.*\b(?:to|in)\s+other\b""")

    private val FROM = Regex(
        """(?i)\bfrom\s+["“']?([\w.@\-]*[\w@\-](?:\s+[A-Za-z][\w\-]*){0,2}?)["”']?(?=\s+(?:mail|mails|email|emails|messages?|about|with|under|into|in|to|and|then|,)|\s*[.,;]|\s*$)""",
    )
    /**
     * The capture is 2 to 60 characters without quotes, commas, semicolons or dots, and it grows
     * lazily until a stop word follows. For "about invoices and flag them", the candidates "in",
     * "inv" and so on fail until "invoices" is followed by " and".
     */
    private val SUBJECT = Regex(
        """(?i)\b(?:subject|title|titled|about|mentioning|saying)\s+(?:that\s+)?(?:contains?|with|has|says|mentions|is)?\s*["“']?([^"”',;.]{2,60}?)["”']?(?=\s+(?:mail|mails|email|emails|messages?|under|into|in|to|and|then|,)|\s*[.,;]|\s*$)""",
    )
    /**
     * Only these verbs followed by attachment or file words count: a bare "attachment" adds
     * nothing.
     */
    private val HAS_FILES = Regex("""(?i)\b(?:with|has|having|carrying)\s+(?:an?\s+)?(?:attachments?|files?)\b""")

    /** "every Aws Admin mail", no "from" needed: the words before "mail" become a condition. */
    private val BEFORE_MAIL = Regex(
        """(?i)\b((?:[\w.@'\-]+\s+){1,3}?)(?:mail|mails|email|emails|messages?)\b""",
    )

    /**
     * Compared after lower-casing, so "Every" and "THE" are stripped as well.
     */
    private val NOISE = setOf(
        "file", "move", "put", "place", "archive", "all", "any", "every", "each", "the", "new", "incoming",
        "a", "an", "those", "these", "my", "our", "please", "and", "then", "from", "with", "of", "to", "in",
    )

    /**
     * Try to read [sentence] as a rule without the network. A sentence must name at least one
     * condition and one action, or this returns null.
     */
    fun rules(
        sentence: String,
        folders: List<String> = emptyList(),
        categories: List<String> = emptyList(),
    ): Rule? {
        // Collapsing whitespace to single spaces is what lets the regexes and the later split(" ")
        // rely on one space between words.
        val text = sentence.trim().replace(Regex("""\s+"""), " ")
        // Sentences shorter than six characters are rejected before any regex runs.
        if (text.length < 6) return null

        // Each action regex is tested on its own, so one sentence can yield several actions, in
        // this fixed order.
        val actions = buildList {
            // Only the first MOVE match is used.
            MOVE.find(text)?.let { m ->
                val folder = m.groupValues[1].trim()
                // "other" and "focused" are not folders here, because OTHER and FOCUSED turn them
                // into Focused actions. "move to other" therefore adds Focused(false), not MoveTo.
                if (folder.isNotEmpty() && !folder.equals("other", true) && !folder.equals("focused", true)) {
                    add(Action.MoveTo(snap(folder, folders)))
                }
            }
            if (MARK_READ.containsMatchIn(text)) add(Action.MarkRead)
            if (FLAG.containsMatchIn(text)) add(Action.Flag)
            if (PIN.containsMatchIn(text)) add(Action.Pin)
            if (DELETE.containsMatchIn(text)) add(Action.Delete)
            // The category name is matched against the known categories, the same way folders are.
            CATEGORISE.find(text)?.let { add(Action.Categorise(snap(it.groupValues[1].trim(), categories))) }
            if (FOCUSED.containsMatchIn(text)) add(Action.Focused(true))
            if (OTHER.containsMatchIn(text)) add(Action.Focused(false))
        }

        // Conditions are sender, subject and attachments, each read from its own phrase.
        val conditions = buildList {
            // Only the first "from" phrase becomes a sender condition.
            FROM.find(text)?.let { add(Condition(Field.FROM, Op.CONTAINS, it.groupValues[1].trim())) }
            SUBJECT.find(text)?.let { add(Condition(Field.SUBJECT, Op.CONTAINS, it.groupValues[1].trim())) }
            // The attachment test is stored as IS "yes"; parse writes the same value for
            // HAS_FILES.
            if (HAS_FILES.containsMatchIn(text)) add(Condition(Field.HAS_FILES, Op.IS, "yes"))
            // "every NeoDev mail": only when nothing else matched, the words before "mail" minus noise words.
            if (isEmpty()) {
                // In "file every Aws Admin mail under X", the leftmost match that fits within
                // three words is "every Aws Admin". After noise words are removed, that becomes
                // "Aws Admin".
                BEFORE_MAIL.find(text)?.groupValues?.get(1)?.trim()?.let { head ->
                    val words = head.split(" ").filterNot { it.lowercase() in NOISE }
                    if (words.isNotEmpty()) {
                        val candidate = words.joinToString(" ")
                        // An address or a domain is taken as the sender; anything else matches any field.
                        val senderLike = "@" in candidate || Regex(""".*\.(com|in|net|org|co)$""").matches(candidate)
                        add(
                            if (senderLike) {
                                Condition(Field.FROM, Op.CONTAINS, candidate)
                            } else {
                                Condition(Field.ANY, Op.CONTAINS, candidate)
                            },
                        )
                    }
                }
            }
        }

        // A sentence with actions but no conditions, or the reverse, gives null instead of a
        // partial rule.
        if (actions.isEmpty() || conditions.isEmpty()) return null
        // The name is the first 60 characters of the normalised sentence with a capital first
        // letter.
        return Rule(
            id = "words-${System.currentTimeMillis()}",
            name = text.take(60).replaceFirstChar { it.uppercase() },
            conditions = conditions,
            actions = actions.distinct(),
        )
    }

    /**
     * Match a typed name to a known one: exact, then the last path segment, then a substring;
     * otherwise the typed name with its first letter capitalised.
     */
    private fun snap(typed: String, known: List<String>): String =
        known.firstOrNull { it.equals(typed, ignoreCase = true) }
            ?: known.firstOrNull { it.substringAfterLast('/').equals(typed, ignoreCase = true) }
            ?: known.firstOrNull { it.contains(typed, ignoreCase = true) }
            ?: typed.replaceFirstChar { it.uppercase() }

    // --- The model path, for the sentences the grammar above does not cover. ---

    /** Sent after the shared guard; the sentence itself goes in fenced. */
    private const val SYSTEM = """You turn one sentence from the user into a mail rule. Answer as JSON only. Fields: FROM, TO, SUBJECT,
BODY (subject or text), ANY, HAS_FILES, ACCOUNT. Ops: CONTAINS, IS, STARTS, ENDS, NOT_CONTAINS.
Actions: MOVE_TO (value = folder), FLAG, MARK_READ, CATEGORISE (value = category), DELETE, PIN,
FOCUSED (value = "true" or "false"). Use only folders and categories from the lists given when the
user names one loosely. "all" is true when every condition must hold. Never invent a condition
the sentence does not state."""

    /**
     * Every condition must carry field, op and value, every action must carry type and value, and
     * no extra keys are allowed. The values are plain strings, so parse still checks them against
     * the enums.
     */
    private val SCHEMA = com.anthropic.models.messages.JsonOutputFormat.Schema.builder()
        .putAdditionalProperty("type", com.anthropic.core.JsonValue.from("object"))
        .putAdditionalProperty(
            "properties",
            com.anthropic.core.JsonValue.from(
                mapOf(
                    "name" to mapOf("type" to "string"),
                    "all" to mapOf("type" to "boolean"),
                    "conditions" to mapOf(
                        "type" to "array",
                        "items" to mapOf(
                            "type" to "object",
                            "properties" to mapOf(
                                "field" to mapOf("type" to "string"),
                                "op" to mapOf("type" to "string"),
                                "value" to mapOf("type" to "string"),
                            ),
                            "required" to listOf("field", "op", "value"),
                            "additionalProperties" to false,
                        ),
                    ),
                    "actions" to mapOf(
                        "type" to "array",
                        "items" to mapOf(
                            "type" to "object",
                            "properties" to mapOf(
                                "type" to mapOf("type" to "string"),
                                "value" to mapOf("type" to "string"),
                            ),
                            "required" to listOf("type", "value"),
                            "additionalProperties" to false,
                        ),
                    ),
                ),
            ),
        )
        .putAdditionalProperty("required", com.anthropic.core.JsonValue.from(listOf("name", "all", "conditions", "actions")))
        .putAdditionalProperty("additionalProperties", com.anthropic.core.JsonValue.from(false))
        .build()

    /** The model's half of the engine: a sentence the phrase grammar did not recognise. */
    fun prompt(sentence: String, folders: List<String>, categories: List<String>): String =
        "Folders: ${folders.joinToString().ifEmpty { "(none)" }}\n" +
            "Categories: ${categories.joinToString().ifEmpty { "(none)" }}\n\n<sentence>\n" +
            ClaudeCalls.fence(sentence.take(500), "sentence") + "\n</sentence>"

    /** Returns null if nothing parseable came back, so the caller can say so instead of filing a junk rule. */
    fun ask(apiKey: String, model: AiModel, sentence: String, folders: List<String>, categories: List<String>): Rule? {
        // The request caps the reply at 600 tokens, uses low effort and constrains the output to
        // SCHEMA. The system text is GUARD followed by SYSTEM, and the builder passes through
        // withFallback with the model before build.
        val json = ClaudeCalls.call(apiKey, "build the rule") { client ->
            ClaudeCalls.text(
                ClaudeCalls.create(
                    client,
                    ClaudeCalls.withFallback(MessageCreateParams.builder()
                        .model(model.id)
                        .maxTokens(600L)
                        .system("${AiAssistant.GUARD}\n\n$SYSTEM")
                        .outputConfig(
                            com.anthropic.models.messages.OutputConfig.builder()
                                .effort(com.anthropic.models.messages.OutputConfig.Effort.LOW)
                                .format(com.anthropic.models.messages.JsonOutputFormat.builder().schema(SCHEMA).build())
                                .build(),
                        )
                        .addUserMessage(prompt(sentence, folders, categories)), model)
                        .build(),
                ),
                "build the rule",
            )
        }
        // All checking of the model's reply is left to parse.
        return parse(json, sentence, folders, categories)
    }

    /**
     * Reads the model's JSON into a Rule. Unknown condition fields and unknown action types are
     * dropped one by one. It returns null only when the JSON does not parse or nothing usable
     * remains.
     */
    fun parse(json: String, sentence: String, folders: List<String> = emptyList(), categories: List<String> = emptyList()): Rule? {
        // Malformed JSON yields null instead of an exception.
        val root = runCatching { MAPPER.readTree(json) }.getOrNull() ?: return null
        // When "conditions" is absent, Jackson's path returns a missing node that iterates as
        // empty. The list is then empty and the rule is null.
        val conditions = root.path("conditions").mapNotNull { c ->
            val field = runCatching { Field.valueOf(c.path("field").asText("").uppercase()) }.getOrNull() ?: return@mapNotNull null
            // Unlike the field, an unknown or missing op falls back to CONTAINS instead of
            // dropping the condition.
            val op = runCatching { Op.valueOf(c.path("op").asText("CONTAINS").uppercase()) }.getOrDefault(Op.CONTAINS)
            // Values are trimmed and cut to 200 characters.
            val value = c.path("value").asText("").trim().take(200)
            // HAS_FILES is kept even with an empty value, because its value is always rewritten to
            // "yes".
            if (value.isEmpty() && field != Field.HAS_FILES) return@mapNotNull null
            Condition(field, op, if (field == Field.HAS_FILES) "yes" else value)
        }
        val actions = root.path("actions").mapNotNull { a ->
            val value = a.path("value").asText("").trim()
            // Both spellings of categorise are accepted. MOVE_TO and CATEGORISE with an empty
            // value are dropped, and for FOCUSED any value other than "true" gives false.
            when (a.path("type").asText("").uppercase()) {
                "MOVE_TO" -> value.takeIf { it.isNotEmpty() }?.let { Action.MoveTo(snap(it, folders)) }
                "FLAG" -> Action.Flag
                "MARK_READ" -> Action.MarkRead
                "DELETE" -> Action.Delete
                "PIN" -> Action.Pin
                "CATEGORISE", "CATEGORIZE" -> value.takeIf { it.isNotEmpty() }?.let { Action.Categorise(snap(it, categories)) }
                "FOCUSED" -> Action.Focused(value.equals("true", ignoreCase = true))
                else -> null
            }
        }
        // Same gate as rules(): at least one condition and one action must survive.
        if (conditions.isEmpty() || actions.isEmpty()) return null
        // A blank model name falls back to the sentence's first 60 characters, "all" defaults to
        // true when missing, and distinct collapses repeated entries such as two FLAG actions.
        return Rule(
            id = "words-${System.currentTimeMillis()}",
            name = root.path("name").asText("").trim().take(60).ifEmpty { sentence.take(60) },
            all = root.path("all").asBoolean(true),
            conditions = conditions,
            actions = actions.distinct(),
        )
    }

    /**
     * One mapper serves every parse call. It is created when the object initialises, so declaring
     * it after parse is harmless.
     */
    private val MAPPER = com.fasterxml.jackson.databind.ObjectMapper()
}
