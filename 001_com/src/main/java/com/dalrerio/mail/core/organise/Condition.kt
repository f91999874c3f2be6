package com.dalrerio.mail.core.organise

import com.dalrerio.mail.core.mail.MessageSummary
import kotlinx.serialization.Serializable

/**
 * One condition: a [field] checked with an [op] against a [value]. The field is a
 * sender, a recipient, a subject, the subject and text, anywhere, "has files", or the
 * account.
 */
@Serializable
data class Condition(
    val field: Field,
    val op: Op = Op.CONTAINS,
    val value: String = "",
) {
    /** True when this condition holds for the message summary and its plain-text snippet. */
    fun test(m: MessageSummary, snippet: String): Boolean {
        val v = value.trim()

        if (field == Field.HAS_FILES) {
            // An empty value means "yes"; any value other than yes or true, such as "no", matches
            // messages without attachments. The operator is ignored here.
            return m.hasAttachments == (v.isEmpty() || v.equals("yes", true) || v.equals("true", true))
        }

        // The strings the field resolves to. "Any" searches the sender, subject, snippet
        // and recipients; "Subject or text" searches the subject and the visible snippet;
        // "From" and "Account" each check a name and an address or id.
        val texts: List<String> = when (field) {
            Field.FROM -> listOf(m.from, m.fromAddress)
            Field.TO -> m.recipients
            Field.SUBJECT -> listOf(m.subject)
            Field.BODY -> listOf(m.subject, snippet)
            Field.ANY -> listOf(m.from, m.fromAddress, m.subject, snippet) + m.recipients
            Field.ACCOUNT -> listOf(m.accountId, m.accountLabel)
            Field.HAS_FILES -> emptyList()
        }
        // An empty value never matches, even with NOT_CONTAINS, because this returns before the
        // negation.
        if (v.isEmpty()) return false

        val hit = when (op) {
            // NOT_CONTAINS holds only when none of the searched strings contains the value.
            Op.CONTAINS, Op.NOT_CONTAINS -> texts.any { it.contains(v, ignoreCase = true) }
            Op.IS -> texts.any { it.equals(v, ignoreCase = true) }
            Op.STARTS -> texts.any { it.startsWith(v, ignoreCase = true) }
            Op.ENDS -> texts.any { it.endsWith(v, ignoreCase = true) }
            Op.MATCHES -> {
                // A pattern that fails to compile matches nothing rather than throwing.
                val re = runCatching { Regex(v, RegexOption.IGNORE_CASE) }.getOrNull()
                re != null && texts.any { re.containsMatchIn(it) }
            }
        }
        return if (op == Op.NOT_CONTAINS) !hit else hit
    }
}
