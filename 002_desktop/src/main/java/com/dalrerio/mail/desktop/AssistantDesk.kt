package com.dalrerio.mail.desktop

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.dalrerio.mail.core.ai.AiException
import com.dalrerio.mail.core.ai.AiGuard
import com.dalrerio.mail.core.ai.AssistantSession
import com.dalrerio.mail.core.ai.PendingAction
import com.dalrerio.mail.core.mail.Account
import com.dalrerio.mail.core.mail.MailEngine
import com.dalrerio.mail.core.mail.MessageSummary
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The Claude assistant on the desktop.
 *
 * Write actions are not carried out directly: the session returns a pending
 * action, and the user approves or declines it through `answer`.
 */
object AssistantDesk {

    /** One row in the conversation; `fromUser` = true is what was asked. */
    data class Line(val fromUser: Boolean, val text: String)

    /**
     * Rows are only appended during a conversation; reset() is the only place they are cleared.
     */
    val lines = mutableStateListOf<Line>()

    /** A write action awaiting confirmation. */
    var pending by mutableStateOf<PendingAction?>(null)
        private set

    var working by mutableStateOf(false)
        private set

    var problem by mutableStateOf<String?>(null)
        private set

    /** Whether the user has asked something since the last reset. */
    var agreed by mutableStateOf(false)
        private set

    /**
     * Kept between questions so the assistant keeps its context; reset() drops it.
     */
    private var session: AssistantSession? = null

    internal val tools = AssistantTools()

    internal fun accountOf(m: MessageSummary): Account = Accounts.all().first { it.id == m.accountId }

    internal fun passwordFor(a: Account): String =
        Accounts.password(a.id)
            ?: throw IllegalStateException("The password for ${a.email} is not saved on this PC.")

    /** Preview of the request the assistant would make for this text. */
    fun preview(text: String): AiGuard.Preview {
        val prefs = Ai.prefs
        // A rough estimate: fixed allowances are added to the masked text.
        return AiGuard.preview(prefs.assistantModel, text.length + 2500, 1500L, AiGuard.mask(text))
    }

    /** Clears the conversation; the next question starts a new session. */
    fun reset() {
        lines.clear()
        pending = null
        problem = null
        agreed = false
        session = null
    }

    internal fun open(): AssistantSession {
        // Key, model and focus are read only when a session is first built, so later changes apply
        // after reset().
        session?.let { return it }
        val key = Ai.apiKey()
            ?: throw com.dalrerio.mail.core.ai.AiException("Add your Claude API key in Settings › AI first.")
        val who = AiDesk.myFocus()?.let { "${AppData.user}, the ${it.role}" } ?: AppData.user
        val s = AssistantSession(key, Ai.prefs.assistantModel, tools, who, "PC")
        session = s
        return s
    }

    /** Asks something; write actions stop and wait for `answer`. */
    suspend fun ask(text: String) {
        // Blank text is ignored, and so is a second question while one is still running.
        if (text.isBlank() || working) return
        agreed = true
        lines += Line(true, text.trim())
        working = true
        problem = null
        try {
            val r = withContext(Dispatchers.IO) {
                val acc = tools.accounts.firstOrNull()
                // With no Claude-enabled account the note gets an empty id; only the first 60
                // characters of the text are logged.
                Ai.note("assistant", acc?.id ?: "", text.take(60))
                open().ask(text.trim())
            }
            r.text?.let { lines += Line(false, it) }
            // A null here clears any earlier pending action.
            pending = r.pending
        } catch (e: Exception) {
            // AiException messages are shown as written; any other failure gets a generic prefix.
            problem = (e as? AiException)?.message
                ?: "The assistant did not work this time: " + MailEngine.describe(e)
        } finally {
            working = false
        }
    }

    /** The user's decision on a write action awaiting confirmation. */
    suspend fun answer(approved: Boolean) {
        // Without a session there is nothing to confirm, so this does nothing.
        val s = session ?: return
        // Cleared first so the prompt is not answered twice; the reply may set a new one.
        pending = null
        working = true
        problem = null
        try {
            val r = withContext(Dispatchers.IO) { s.confirm(approved) }
            r.text?.let { lines += Line(false, it) }
            pending = r.pending
        } catch (e: Exception) {
            problem = (e as? AiException)?.message
                ?: "The assistant did not work this time: " + MailEngine.describe(e)
        } finally {
            working = false
        }
    }
}
