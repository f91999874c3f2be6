package com.dalrerio.mail.core.ai

import com.anthropic.core.JsonValue
import com.anthropic.models.messages.CacheControlEphemeral
import com.anthropic.models.messages.ContentBlockParam
import com.anthropic.models.messages.MessageCreateParams
import com.anthropic.models.messages.MessageParam
import com.anthropic.models.messages.OutputConfig
import com.anthropic.models.messages.StopReason
import com.anthropic.models.messages.TextBlockParam
import com.anthropic.models.messages.Tool
import com.anthropic.models.messages.ToolResultBlockParam
import com.anthropic.models.messages.ToolUseBlock
import com.dalrerio.mail.core.mail.Account
import com.dalrerio.mail.core.mail.MailQuery
import com.dalrerio.mail.core.mail.MessageSummary
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset

/**
 * The "Ask AI" agent: Claude with the mailbox as tools. Reading tools (accounts, search, recent,
 * read) run at once and their answers go back to Claude; a writing tool (send, trash, move,
 * unsubscribe) never runs on its own: the session stops with a [PendingAction] and waits for
 * [confirm]. The conversation is kept between asks. Every call goes through [ClaudeCalls], so the
 * app's gate and usage meter apply.
 */
class AssistantSession(
    private val apiKey: String,
    private val model: AiModel,
    private val tools: MailTools,
    /** "user, the role": who the assistant works for. */
    private val who: String,
    /** The device the user is on, e.g. "PC". */
    private val device: String,
) {
    /** The conversation so far, as sent to Claude. */
    private val history = mutableListOf<MessageParam>()

    /** Mails the tools have shown to Claude, by their number: m1 is found[0]. */
    private val found = mutableListOf<MessageSummary>()

    /** Tool calls of the last turn still to be answered, the first one waiting for approval. */
    private var queue = ArrayDeque<ToolUseBlock>()
    private val results = mutableListOf<ContentBlockParam>()
    private var said: String? = null

    suspend fun ask(text: String): AssistantStep {
        // A new question while an action waits declines it, and the calls after it.
        queue.forEach { results += result(it, "The user asked something else instead; this was not done.", false) }
        queue.clear()
        results += ContentBlockParam.ofText(TextBlockParam.builder().text(AiGuard.mask(text).text).build())
        history += MessageParam.ofUserOfContentBlockParams(results.toList())
        results.clear()
        said = null
        return loop()
    }

    /** The user's answer to the waiting action; with nothing waiting, nothing happens. */
    suspend fun confirm(approved: Boolean): AssistantStep {
        val use = queue.removeFirstOrNull() ?: return AssistantStep(null, null)
        results += if (approved) run(use) else result(use, "The user declined; this was not done.", false)
        return drain() ?: loop()
    }

    /** Claude's turns until it answers in words or stops at a writing tool. */
    private suspend fun loop(): AssistantStep {
        repeat(MAX_ROUNDS) {
            val reply = ClaudeCalls.call(apiKey, "answer") { client ->
                ClaudeCalls.create(client, params())
            }
            history += reply.toParam()
            if (reply.stopReason().orElse(null) != StopReason.TOOL_USE) {
                return AssistantStep(ClaudeCalls.text(reply, "answer"), null)
            }
            said = reply.content().mapNotNull { b -> b.text().map { it.text() }.orElse(null) }
                .joinToString("").trim().ifEmpty { null }
            queue = ArrayDeque(reply.content().mapNotNull { it.toolUse().orElse(null) })
            drain()?.let { return it }
        }
        return AssistantStep("I stopped here: this took more steps than I may take at once. Ask again to go on.", null)
    }

    /** Runs the reading tools in the queue; stops at a writing one. Null once all are answered. */
    private suspend fun drain(): AssistantStep? {
        while (queue.isNotEmpty()) {
            val use = queue.first()
            if (use.name() in WRITES) {
                pending(use)?.let { return AssistantStep(said, it) }
                queue.removeFirst()
                results += result(use, "No such mail or account.", true)
                continue
            }
            queue.removeFirst()
            results += run(use)
        }
        history += MessageParam.ofUserOfContentBlockParams(results.toList())
        results.clear()
        said = null
        return null
    }

    private fun params(): MessageCreateParams = ClaudeCalls.withFallback(
        MessageCreateParams.builder()
            .model(model.id)
            .maxTokens(MAX_OUTPUT)
            .systemOfTextBlockParams(listOf(
                TextBlockParam.builder()
                    .text(AiAssistant.GUARD + "\n\n" + system())
                    .cacheControl(CacheControlEphemeral.builder().build())
                    .build()
            ))
            .outputConfig(OutputConfig.builder().effort(OutputConfig.Effort.LOW).build())
            .apply { TOOLS.forEach { addTool(it) } }
            .messages(history.toList()),
        model,
    ).build()

    private fun system() = """
        You are the mail assistant of $who, who is using Eagle Mail on a $device. Use the tools to
        look at their mailboxes. Mails are named by their number, like m1, as the tools show them.
        Sending, moving to Trash, moving and unsubscribing only happen when the user approves the
        card the app shows; if they decline, accept it and do not try again. Today is ${LocalDate.now()}.
    """.trimIndent()

    /** What the user is asked to approve, or null when the call names no mail or account it can act on. */
    private fun pending(use: ToolUseBlock): PendingAction? {
        val input = input(use)
        return when (use.name()) {
            "send" -> {
                val account = account(input["account"]) ?: return null
                val to = input["to"].orEmpty(); val subject = input["subject"].orEmpty(); val body = input["body"].orEmpty()
                PendingAction(
                    "Send this email?",
                    listOf("From: ${account.email}", "To: $to", "Subject: $subject", "", body) +
                        tools.sendConcerns(account, to, subject, body).map { "⚠ ${it.title}: ${it.detail}" },
                    destructive = false,
                )
            }
            "trash" -> mails(input["mails"]).takeIf { it.isNotEmpty() }?.let {
                PendingAction("Move ${it.size} email(s) to Trash?", it.map(::line), destructive = true)
            }
            "move" -> mails(input["mails"]).takeIf { it.isNotEmpty() }?.let {
                PendingAction("Move ${it.size} email(s) to ${input["folder"].orEmpty()}?", it.map(::line), destructive = false)
            }
            else -> mails(input["mail"]).firstOrNull()?.let {
                PendingAction("Unsubscribe from ${it.from}?", listOf(line(it)), destructive = false)
            }
        }
    }

    /** Runs one tool; a failure goes back to Claude as an error result. */
    private suspend fun run(use: ToolUseBlock): ContentBlockParam = try {
        val input = input(use)
        val out = when (use.name()) {
            "accounts" -> tools.accounts.joinToString("\n") { "${it.email} (${it.label})" }.ifEmpty { "No accounts." }
            "search" -> {
                val q = MailQuery(words(input["words"]), input["from"]?.ifBlank { null }, day(input["after"]), day(input["before"]))
                list(accounts(input["account"]).flatMap { tools.search(it, q) })
            }
            "recent" -> {
                val limit = input["limit"]?.toIntOrNull()?.coerceIn(1, 50) ?: 20
                list(accounts(input["account"]).flatMap { tools.recent(it, limit) }.sortedWith(MessageDateDescending()).take(limit))
            }
            "read" -> mails(input["mail"]).firstOrNull()?.let { m ->
                val d = tools.read(m)
                "<email>\nFrom: " + AiAssistant.fence(d.from) + "\nTo: " + AiAssistant.fence(d.to) +
                    "\nSubject: " + AiAssistant.fence(AiGuard.mask(d.subject).text) + "\n\n" +
                    AiAssistant.fence(AiGuard.mask((d.text ?: d.html.orEmpty()).take(MAX_BODY)).text) +
                    (if (d.attachments.isNotEmpty()) "\nAttachments: " + d.attachments.joinToString() else "") +
                    "\n</email>"
            } ?: "No such mail."
            "send" -> {
                val account = account(input["account"]) ?: error("No such account.")
                tools.send(account, input["to"].orEmpty(), input["subject"].orEmpty(), input["body"].orEmpty())
                "Sent."
            }
            "trash" -> mails(input["mails"]).let { "Moved ${tools.trash(it)} of ${it.size} to Trash." }
            "move" -> mails(input["mails"]).let { "Moved ${tools.move(it, input["folder"].orEmpty())} of ${it.size}." }
            "unsubscribe" -> mails(input["mail"]).firstOrNull()?.let { tools.unsubscribe(it) } ?: "No such mail."
            else -> error("Unknown tool ${use.name()}.")
        }
        result(use, out, false)
    } catch (e: Exception) {
        result(use, e.message ?: e.javaClass.simpleName, true)
    }

    private fun result(use: ToolUseBlock, text: String, error: Boolean) = ContentBlockParam.ofToolResult(
        ToolResultBlockParam.builder().toolUseId(use.id()).content(text).isError(error).build()
    )

    /** Numbers the mails for Claude, newest first, and remembers them. */
    private fun list(mails: List<MessageSummary>): String {
        if (mails.isEmpty()) return "No mails found."
        return mails.sortedWith(MessageDateDescending()).joinToString("\n") { m ->
            found += m
            "m${found.size}: " + line(m)
        }
    }

    private fun line(m: MessageSummary) =
        "${Instant.ofEpochMilli(m.date).atZone(ZoneOffset.UTC).toLocalDate()} · From: " +
            AiAssistant.fence(m.from) + " · Subject: " + AiAssistant.fence(AiGuard.mask(m.subject).text) +
            (if (m.seen) "" else " · unread") + " · ${m.accountLabel}"

    /** The tool input, as strings; a list is kept as its JSON-free join with "\n". */
    private fun input(use: ToolUseBlock): Map<String, String> =
        (use._input().convert(Map::class.java) ?: emptyMap<String, Any?>()).entries
            .filter { it.value != null }
            .associate { (k, v) -> k.toString() to if (v is List<*>) v.joinToString("\n") else v.toString() }

    private fun words(s: String?) = s.orEmpty().split('\n', ',').map { it.trim() }.filter { it.isNotEmpty() }

    private fun mails(refs: String?): List<MessageSummary> =
        Regex("m(\\d+)").findAll(refs.orEmpty()).mapNotNull { found.getOrNull(it.groupValues[1].toInt() - 1) }
            .distinct().toList()

    private fun account(s: String?): Account? =
        tools.accounts.firstOrNull { it.email.equals(s, true) || it.id == s } ?: tools.accounts.singleOrNull()
            ?: tools.accounts.firstOrNull()?.takeIf { s.isNullOrBlank() }

    private fun accounts(s: String?): List<Account> =
        if (s.isNullOrBlank()) tools.accounts else listOfNotNull(account(s))

    private fun day(s: String?): Long? = s?.let {
        runCatching { LocalDate.parse(it.trim()).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli() }.getOrNull()
    }

    companion object {
        private const val MAX_OUTPUT = 1_500L
        private const val MAX_ROUNDS = 8
        private const val MAX_BODY = 8_000
        private val WRITES = setOf("send", "trash", "move", "unsubscribe")

        private fun tool(name: String, description: String, required: List<String>, vararg props: Pair<String, String>) =
            Tool.builder().name(name).description(description).inputSchema(
                Tool.InputSchema.builder()
                    .properties(Tool.InputSchema.Properties.builder().apply {
                        props.forEach { (p, type) ->
                            putAdditionalProperty(p, JsonValue.from(
                                if (type == "array") mapOf("type" to "array", "items" to mapOf("type" to "string"))
                                else mapOf("type" to type)
                            ))
                        }
                    }.build())
                    .required(required)
                    .build()
            ).build()

        private val TOOLS = listOf(
            tool("accounts", "The user's mail accounts.", emptyList()),
            tool("search", "Find mails by words, sender and dates (YYYY-MM-DD). Without account, all accounts.",
                emptyList(), "account" to "string", "words" to "array", "from" to "string",
                "after" to "string", "before" to "string"),
            tool("recent", "The newest mails of an account, or of all accounts.", emptyList(),
                "account" to "string", "limit" to "integer"),
            tool("read", "Read one mail, named like m1.", listOf("mail"), "mail" to "string"),
            tool("send", "Send a new email from an account. Needs the user's approval.",
                listOf("to", "subject", "body"), "account" to "string", "to" to "string",
                "subject" to "string", "body" to "string"),
            tool("trash", "Move mails (m1, m2…) to Trash. Needs the user's approval.", listOf("mails"),
                "mails" to "array"),
            tool("move", "Move mails (m1, m2…) to a folder. Needs the user's approval.",
                listOf("mails", "folder"), "mails" to "array", "folder" to "string"),
            tool("unsubscribe", "Unsubscribe from the sender of a mail. Needs the user's approval.",
                listOf("mail"), "mail" to "string"),
        )
    }
}
