package com.dalrerio.mail.desktop

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.dalrerio.mail.core.ai.AiException
import com.dalrerio.mail.core.ai.AiGuard
import com.dalrerio.mail.core.ai.Brief
import com.dalrerio.mail.core.ai.BriefEngine
import com.dalrerio.mail.core.mail.MailEngine
import com.dalrerio.mail.core.mail.MailPeek
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.coroutines.cancellation.CancellationException

/**
 * Holds the inbox brief of the desktop app and the state shown while it is made.
 * A local brief is written whenever the AI one cannot be.
 */
object BriefDesk {

    /** How stale a brief may get before it is due again — six hours. */
    const val EVERY_MS = 6L * 60 * 60 * 1_000L

    /** The most mails read for one brief. */
    private const val MAX = 15

    var brief: Brief? by mutableStateOf(null)
        private set
    var madeAt: Long by mutableStateOf(0L)
        private set
    var working by mutableStateOf(false)
        private set

    /** The error of the last AI attempt, if any; the local brief is used in its place. */
    var problem: String? by mutableStateOf(null)
        private set

    /** The mail gathered by the last [collect]. */
    private var peeks: List<MailPeek> = emptyList()

    /** Reads recent mail of every account: since the last brief was made, and never more than a day back. */
    suspend fun collect(): List<MailPeek> = withContext(Dispatchers.IO) {
        // If the last brief is older than a day, only the last 24 hours are read.
        val since = maxOf(Ai.prefs.lastBrief, System.currentTimeMillis() - 86_400_000L)
        val out = ArrayList<MailPeek>()
        for (a in Accounts.all()) {
            val pw = runCatching { Accounts.password(a.id) }.getOrNull() ?: continue
            val recent = runCatching { MailEngine.recent(a, pw, 20) }
                .onFailure { if (it is CancellationException) throw it }.getOrDefault(emptyList())
                .filter { it.date > since }
            // Caps the total across accounts at MAX: with 12 mails already gathered, only 3 more
            // are taken from this account.
            for (m in recent.take(MAX - out.size)) {
                runCatching { MailEngine.peek(a, pw, m.uid, m.folder) }.getOrNull()
                    ?.let { out.add(it) }
            }
            if (out.size >= MAX) break
        }
        peeks = out
        out
    }

    /** What the brief will send to Claude, shown before it is sent. */
    fun preview(): AiGuard.Preview {
        val ai = peeks.filter { Ai.claudeOn(it.summary.accountId) }
        // A size estimate of 40 characters per mail plus 600 overall: two mails of 190 text
        // characters each give 980.
        val chars = ai.sumOf { 40 + it.snippet.length + it.summary.from.length + it.summary.subject.length } + 600
        return AiGuard.preview(
            Ai.prefs.model,
            chars,
            1500L,
            AiGuard.mask(ai.joinToString("\n") { it.snippet }),
        )
    }

    suspend fun make(withAi: Boolean) {
        working = true
        problem = null
        try {
            // Only an AI brief reuses the mail already gathered, so it covers exactly what
            // [preview] showed; a local brief, or an empty list, always reads mail afresh.
            val all = if (peeks.isNotEmpty() && withAi) peeks else collect()
            val ai = if (withAi && Ai.claudeOk)
                all.filter { Ai.claudeOn(it.summary.accountId) } else emptyList()
            brief = try {
                ai.map { it.summary.accountId }.distinct()
                    .forEach { Ai.note("brief", it, "${ai.size} new mails") }
                val s = if (withAi) Ai.apiKey() else null
                val fast = Ai.prefs.model
                // Mail whose account has Claude off still reaches the brief, apart from the AI
                // part.
                val short = all - ai.toSet()
                BriefEngine.brief(s, fast, ai, short)
            } catch (e: AiException) {
                problem = e.message
                BriefEngine.local(all)
            }
            // Reached only after a brief was made, AI or local; other errors leave the old brief
            // and time.
            madeAt = System.currentTimeMillis()
            Ai.markBrief()
        } finally {
            working = false
        }
    }

    /** True once the brief is older than [EVERY_MS]. */
    val due: Boolean get() = System.currentTimeMillis() - madeAt > EVERY_MS
}
