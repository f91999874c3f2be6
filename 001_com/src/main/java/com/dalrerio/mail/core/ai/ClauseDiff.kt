package com.dalrerio.mail.core.ai

import com.anthropic.models.messages.MessageCreateParams
import com.anthropic.models.messages.OutputConfig

/**
 * Compares two versions of a contract clause by clause.
 *
 * The diff itself is deterministic (no AI): chunk both versions into
 * clauses, pair them by number then by similarity, and report what moved.
 * Only the *explanation* of those changes is Claude's job, and what reaches
 * Claude is still subject to the untrusted-content fence.
 */
object ClauseDiff {

    /** One change worth surfacing. `kind` decides how it is presented. */
    data class Change(
        val kind: Kind,
        val heading: String,
        val before: String,
        val after: String,
    )

    enum class Kind { CHANGED, ADDED, REMOVED }

    /**
     * Split a contract body into clauses. Blocks are cut on blank lines and
     * before lines that start a numbered clause ("Clause 23." / "23.").
     * A block whose first line carries a clause number is headed by that
     * number, so clause 23 v1 pairs with clause 23 v2 even when the text
     * moved; other blocks are headed by their paragraph position.
     */
    fun clauses(text: String): List<Pair<String, String>> {
        val blocks = text.replace("\r", "")
            .split(Regex("\n\\s*\n|\n(?=\\s*(?:clause\\s+)?\\d{1,3}(?:\\.\\d{1,2})?[.):]\\s)", RegexOption.IGNORE_CASE))
            .map { it.trim() }
            .filter { it.length > 2 }
        return blocks.mapIndexed { i, b ->
            val heading = HEAD.find(b.lineSequence().first())?.groupValues
                ?.let { g -> "Clause ${g[1]}${g[2].let { s -> if (s.isNotBlank()) " ${s.trim()}" else "" }}" }
                ?: "Paragraph ${i + 1}"
            heading to b
        }
    }

    /**
     * "12.3) Freight: payable" gives number "12.3" and title "Freight"; the title stops at a
     * colon, a period or line end, within 60 characters.
     */
    private val HEAD = Regex("""^\s*(?:clause\s+)?(\d{1,3}(?:\.\d{1,2})?)[.):]\s*([^:.]{0,60})""", RegexOption.IGNORE_CASE)

    private fun words(s: String): Set<String> =
        Regex("[a-z0-9]+").findAll(s.lowercase()).map { it.value }.toSet()

    private fun similar(a: String, b: String): Double {
        val x = words(a); val y = words(b)
        // A block with no letters or digits scores 0.0 instead of dividing by zero, so it never
        // pairs by text.
        if (x.isEmpty() || y.isEmpty()) return 0.0
        return x.intersect(y).size.toDouble() / x.union(y).size
    }

    /** Lower-cased text with runs of whitespace collapsed, for comparison. */
    private fun norm(s: String): String = s.lowercase().replace(Regex("\\s+"), " ").trim()

    /** Compare two versions; returns only the clauses that matter. */
    fun diff(before: String, after: String): List<Change> {
        val old = clauses(before)
        val new = clauses(after)
        val out = mutableListOf<Change>()
        // Each new clause is claimed by at most one old clause.
        val usedNew = HashSet<Int>()

        for ((h, body) in old) {
            // Same identity first (clause number), then best text match.
            val byNumber = new.indices.firstOrNull { it !in usedNew && new[it].first.startsWith("Clause") && new[it].first.substringBefore(' ', "").isNotEmpty() && new[it].first.split(" ").take(2) == h.split(" ").take(2) }
            // Falls back to the unused new block with the highest word overlap, kept only at 0.5
            // or more; {a,b,c} against {b,c,d} gives 2/4 = 0.5 and still pairs.
            val j = byNumber ?: new.indices
                .filter { it !in usedNew }
                .maxByOrNull { similar(body, new[it].second) }
                ?.takeIf { similar(body, new[it].second) >= 0.5 }
            if (j == null) {
                out += Change(Kind.REMOVED, h, body, "")
            } else {
                usedNew += j
                // Changes only in letter case or spacing are not reported.
                if (norm(body) != norm(new[j].second)) {
                    out += Change(Kind.CHANGED, h, body, new[j].second)
                }
            }
        }
        // Added clauses come last, in their order in the new text.
        for (i in new.indices) if (i !in usedNew) out += Change(Kind.ADDED, new[i].first, "", new[i].second)
        return out
    }

    /**
     * The user-facing report: what changed (deterministic, with both
     * wordings) plus Claude's plain-language explanation when one is given.
     */
    fun report(changes: List<Change>, explained: String? = null): String = buildString {
        appendLine("Clause comparison: ${changes.size} difference(s)")
        for (c in changes) {
            appendLine()
            appendLine("${c.heading} (${c.kind.name.lowercase()})")
            // Blank sides are left out, so an added clause shows only "Ours".
            if (c.before.isNotBlank()) appendLine("Theirs: ${c.before}")
            if (c.after.isNotBlank()) appendLine("Ours: ${c.after}")
        }
        if (!explained.isNullOrBlank()) {
            appendLine()
            appendLine("Claude on the changes (plain words; the wording itself binds):")
            appendLine(explained.trim())
        }
    }.trim()

    private const val SYSTEM =
        "You explain, in plain words a ship's master or operator understands, what changed between two\n" +
            "versions of a contract clause and what it means in practice. For each clause give at most three\n" +
            "short lines. Do not give legal advice; say when a change needs a lawyer or the owners' decision."

    /** Ask Claude to explain the changes; the report embeds the result. */
    fun explain(apiKey: String, model: AiModel, changes: List<Change>): String {
        val payload = buildString {
            // Only the first 12 changes are explained, though the report lists all of them.
            changes.take(12).forEachIndexed { i, c ->
                append("<clause n=\"${i + 1}\" kind=\"${c.kind.name.lowercase()}\" heading=\"")
                // The heading is cut to 80 characters after fencing.
                append(ClaudeCalls.fence(c.heading).take(80)).append("\">\n")
                if (c.before.isNotBlank()) append("<before>\n").append(ClaudeCalls.fence(AiGuard.mask(c.before.take(2500)).text, "before")).append("\n</before>\n")
                if (c.after.isNotBlank()) append("<after>\n").append(ClaudeCalls.fence(AiGuard.mask(c.after.take(2500)).text, "after")).append("\n</after>\n")
                append("</clause>\n")
            }
        }
        return ClaudeCalls.call(apiKey, "explain the changed clauses") { client ->
            MessageCreateParams.builder()
                .model(model.id)
                .maxTokens(1500)
                .system("${AiAssistant.GUARD}\n\n$SYSTEM")
                .outputConfig(OutputConfig.builder().effort(OutputConfig.Effort.LOW).build())
                .addUserMessage(payload)
                .let { ClaudeCalls.withFallback(it, model).build() }
                .let { ClaudeCalls.text(ClaudeCalls.create(client, it), "explain the changed clauses") }
        }
    }
}
