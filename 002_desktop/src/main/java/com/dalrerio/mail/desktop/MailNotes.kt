package com.dalrerio.mail.desktop

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.dalrerio.mail.core.ai.AiException
import com.dalrerio.mail.core.ai.AiMail
import com.dalrerio.mail.core.ai.AiNotes
import com.dalrerio.mail.core.ai.Notes
import com.dalrerio.mail.core.text.Words
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Notes for the open mail. They start as rule notes read from the subject and body, and can be replaced by
 * notes from Claude when the assistant is on for the account and the mail has text to read.
 */
class MailNotes(
    val accountId: String?,
    val mail: AiMail,
    private val attachments: List<String>,
) {
    /** Whether the assistant can be asked about this mail at all. */
    val claude: Boolean = Ai.claudeOn(accountId) && mail.body.isNotBlank()

    var notes by mutableStateOf(AiNotes.rules(mail.subject, mail.body))

    var working by mutableStateOf(false)

    var problem by mutableStateOf<String?>(null)

    /** Whether there is anything to show at all: a note, or the chance to ask. */
    val worthShowing: Boolean get() = !notes.isEmpty || claude

    /** Asks the assistant for notes. Failure keeps the current notes and sets [problem]. */
    suspend fun ask() {
        // A second tap while a request is running does nothing, so only one request is in flight.
        if (!claude || working) return
        working = true
        // Clears the previous error so a retry starts blank.
        problem = null
        val outcome = withContext(Dispatchers.IO) {
            runCatching {
                Ai.note("notes", accountId.orEmpty(), mail.subject)
                // A missing key is thrown inside runCatching, so it shows up as the problem
                // message instead of escaping ask().
                AiNotes.ask(
                    Ai.apiKey() ?: throw AiException("Add your Claude API key in Settings › AI first."),
                    Ai.prefs.model,
                    mail,
                    attachments,
                )
            }
        }
        // On failure the rule notes, or earlier AI notes, stay in place.
        outcome.onSuccess { notes = it }
            .onFailure { problem = (it as? AiException)?.message ?: "AI did not work this time." }
        working = false
    }

    /** What the header button says. */
    fun label(): String {
        val found = buildList {
            if (notes.asks.isNotEmpty()) add(Words.n(notes.asks.size, "ask"))
            if (notes.dates.isNotEmpty()) add(Words.n(notes.dates.size, "date"))
            if (notes.amounts.isNotEmpty()) add(Words.n(notes.amounts.size, "amount"))
        }
        // While working, counts are hidden; replies are mentioned only when nothing was counted.
        val what = when {
            working -> ": reading…"
            found.isNotEmpty() -> ": " + found.joinToString(" · ")
            notes.replies.isNotEmpty() -> ": replies ready"
            else -> ""
        }
        return (if (notes.byAi) "✦ AI notes" else "Notes") + what
    }
}
