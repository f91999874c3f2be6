/*
 * Keeps the desktop app's organising state. It holds lazily opened encrypted stores for the mail
 * index, contacts, calendar, tasks and notes, plus Compose state that screens observe. New mail
 * enters through fileAndRunRules, which indexes it, teaches contacts, logs tracked references and
 * then applies the saved rules to fresh Inbox mail through applyRules. ruleMatches previews one
 * rule and runRuleNow applies it to that preview, while runStep applies a quick step to a chosen
 * list. Work that changes data ends with changed(), so watchers rebuild. snoozeWatch loops until
 * cancelled and needs its own coroutine.
 */
package com.dalrerio.mail.desktop

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.dalrerio.mail.core.calendar.CalendarStore
import com.dalrerio.mail.core.mail.Account
import com.dalrerio.mail.core.mail.MailEngine
import com.dalrerio.mail.core.mail.MessageSummary
import com.dalrerio.mail.core.notes.NoteStore
import com.dalrerio.mail.core.organise.Action
import com.dalrerio.mail.core.organise.Category
import com.dalrerio.mail.core.organise.MailIndex
import com.dalrerio.mail.core.organise.QuickStep
import com.dalrerio.mail.core.organise.Rule
import com.dalrerio.mail.core.organise.Rules
import com.dalrerio.mail.core.people.ContactBook
import com.dalrerio.mail.core.plan.Feature
import com.dalrerio.mail.core.plan.PlanGate
import com.dalrerio.mail.core.plan.Profile
import com.dalrerio.mail.core.plan.SetupPages
import com.dalrerio.mail.core.ref.RefTracking
import com.dalrerio.mail.core.tasks.TaskStore
import java.io.File
import java.time.ZoneId
import java.time.ZoneOffset
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

object Organiser {
    /**
     * Each store is created on first access and gets a loader and saver bound to its own file in
     * the app data folder.
     */
    val index: MailIndex by lazy { val (l, s) = sealed("mail-index.bin"); MailIndex(load = l, save = s) }
    val people: ContactBook by lazy { val (l, s) = sealed("people.bin"); ContactBook(load = l, save = s) }
    /**
     * shipZone is handed over as a function reference rather than its current result.
     */
    val calendar: CalendarStore by lazy { val (l, s) = sealed("calendar.bin"); CalendarStore(l, s, ::shipZone) }
    val tasks: TaskStore by lazy { val (l, s) = sealed("tasks.bin"); TaskStore(load = l, save = s) }
    val notes: NoteStore by lazy { val (l, s) = sealed("notes.bin"); NoteStore(load = l, save = s) }

    // Bumped whenever anything changes, so open screens rebuild.
    var version by mutableStateOf(0)
        private set
    // The latest "a snoozed mail is back" note, for a screen to show.
    var woke: String? by mutableStateOf(null)
    // True once mail has been filed into the index since the program started.
    var running by mutableStateOf(false)
        private set

    /**
     * The loader returns null when the file is missing or cannot be read or opened, because
     * runCatching swallows the error. A store then starts from nothing instead of failing.
     */
    private fun sealed(name: String): Pair<() -> ByteArray?, (ByteArray) -> Unit> {
        val f = File(AppData.dir, name)
        return Pair(
            { if (f.exists()) runCatching { AppData.cipher.openFile(f.readBytes()) }.getOrNull() else null },
            { blob ->
                // Write to a temp file then rename, so an interrupted save
                // can't leave a half-written file behind. Best-effort: a
                // failed save is swallowed.
                runCatching {
                    val tmp = File(f.path + ".tmp")
                    tmp.writeBytes(AppData.cipher.sealFile(blob))
                    // If the rename fails, the old file is deleted and the rename is tried again.
                    // Between those two steps only the temp file holds the data.
                    if (!tmp.renameTo(f)) { f.delete(); tmp.renameTo(f) }
                }
            }
        )
    }

    /**
     * Any Compose reader of version recomposes after this increment.
     */
    fun changed() { version++ }

    val rules: List<Rule> get() = MailPrefs.state.rules
    /**
     * An empty saved list falls back to the defaults, so saving an empty list shows the defaults
     * again.
     */
    val quickSteps: List<QuickStep> get() = MailPrefs.state.quickSteps.ifEmpty { QuickStep.DEFAULTS }
    val categories: List<Category> get() = MailPrefs.state.categories.ifEmpty { Category.DEFAULTS }

    /**
     * Each save writes the preferences first and then bumps version, so screens rebuild with the
     * new list.
     */
    fun saveRules(list: List<Rule>) { MailPrefs.update { it.copy(rules = list) }; changed() }
    fun saveQuickSteps(list: List<QuickStep>) { MailPrefs.update { it.copy(quickSteps = list) }; changed() }
    fun saveCategories(list: List<Category>) { MailPrefs.update { it.copy(categories = list) }; changed() }

    /** Files fresh mail and runs the rules over it. */
    suspend fun fileAndRunRules(a: Account, pw: String, found: List<MessageSummary>): String? {
        // "Fresh" means new to the index and arriving in the Inbox.
        val fresh = found.filter { index.get(MailIndex.keyOf(it)) == null
            && it.folder.equals("INBOX", ignoreCase = true) }
        // All found mail is indexed and taught to contacts, including mail outside the Inbox.
        index.put(found)
        running = true
        found.forEach { people.learn(it) }
        people.flushIfDirty()
        // Fresh mail whose subject carries a tracked reference is logged in
        // the correspondence register, when the plan allows it.
        if (fresh.isNotEmpty() &&
            runCatching { PlanGate.allows(AppData.tier(), AppData.profile, Feature.CORRESPONDENCE_REGISTER) }
                .getOrDefault(false)
        ) {
            val series = runCatching { Refs.allSeries() }.getOrDefault(emptyList())
            if (series.isNotEmpty()) fresh.forEach { m ->
                runCatching {
                    // Each message gets its own runCatching, so one failure does not stop the
                    // others from being logged.
                    RefTracking.find(emptyMap(), m.subject, series) { null }?.let { found ->
                        Refs.register.logIn(
                            ref = found.ref, account = m.accountLabel,
                            from = m.from, subject = m.subject,
                            messageId = m.messageId, by = AppData.user)
                    }
                }
            }
        }
        // The index is flushed on both paths. The rules only ever see fresh mail.
        if (fresh.isEmpty() || rules.isEmpty()) { index.flush(); return null }
        val (moved, marked) = applyRules(a, pw, fresh, rules)
        index.flush(); changed()
        // Counts of zero are left out. For example, 2 moved and 0 marked gives "Rules: 2 moved.",
        // and 1 and 3 give "Rules: 1 moved, 3 marked.".
        return if (moved + marked == 0) null
        else "Rules: " + (if (moved > 0) "$moved moved" else "") +
            (if (moved > 0 && marked > 0) ", " else "") +
            (if (marked > 0) "$marked marked" else "") + "."
    }

    private suspend fun applyRules(
        a: Account, pw: String, list: List<MessageSummary>, ruleSet: List<Rule>,
    ): Pair<Int, Int> {
        var moved = 0; var marked = 0
        // The folder list is fetched once per call on the IO dispatcher. If that fails, spam is
        // null and a "Spam" move keeps the literal folder name.
        val folders = runCatching { withContext(Dispatchers.IO) { MailEngine.folders(a, pw) } }.getOrNull()
        // This picks the first folder whose name contains "spam" or "junk", ignoring case.
        val spam = folders?.firstOrNull { it.contains("spam", true) || it.contains("junk", true) }
        for (m in list) {
            // Moving actions run last (the sort is stable), so flags set first travel with the mail.
            for (act in Rules.apply(ruleSet, m, index.snippet(MailIndex.keyOf(m))).sortedBy { it is Action.MoveTo || it is Action.Delete }) {
                // Each action runs in its own runCatching, so a failed action is neither counted
                // nor able to stop later ones. Counts are per action, so a mail that is flagged
                // and then moved adds one to each count.
                runCatching { when (act) {
                    is Action.MoveTo -> {
                        // A target named "Spam" in any case is mapped to the server's own spam
                        // folder when one was found.
                        val to = if (act.folder.equals("Spam", true)) spam ?: act.folder else act.folder
                        MailEngine.moveToFolder(a, pw, listOf(m.uid), to, m.folder); moved++
                    }
                    Action.Flag -> { MailEngine.setFlagged(a, pw, listOf(m.uid), true, m.folder); index.mark(listOf(MailIndex.keyOf(m)), flagged = true); marked++ }
                    Action.MarkRead -> { MailEngine.setSeen(a, pw, listOf(m.uid), true, m.folder); index.mark(listOf(MailIndex.keyOf(m)), seen = true); marked++ }
                    Action.Delete -> { MailEngine.trash(a, pw, listOf(m.uid), m.folder); moved++ }
                    is Action.Categorise -> { index.setCategory(m.messageId, act.category, true); marked++ }
                    is Action.Focused -> { index.teachFocused(m.fromAddress, act.on); marked++ }
                    Action.Pin -> { index.pin(m.messageId, true); marked++ }
                    // Stop does nothing here. Any effect it has on which actions come back is up
                    // to Rules.apply.
                    Action.Stop -> {}
                } }
            }
        }
        return moved to marked
    }

    /** Finds, per account, the recent inbox mails a rule would touch, without acting on them. */
    suspend fun ruleMatches(rule: Rule, limit: Int = 200): List<Triple<Account, String, List<MessageSummary>>> {
        // Each entry holds an account, its password and the matching mails.
        val out = ArrayList<Triple<Account, String, List<MessageSummary>>>()
        for (a in Accounts.all()) {
            // Accounts with no stored password, or whose fetch fails, are skipped silently.
            val pw = runCatching { Accounts.password(a.id) }.getOrNull() ?: continue
            val list = runCatching { MailEngine.recent(a, pw, limit, "INBOX") }.getOrNull() ?: continue
            // Fetched mail is put into the index so snippet lookups can find it. It is not flushed
            // here.
            index.put(list)
            // The rule is copied with enabled = true, so a disabled rule can still be previewed. A
            // mail matches when Rules.apply returns any action for it.
            val hit = list.filter { m ->
                Rules.apply(listOf(rule.copy(enabled = true)), m, index.snippet(MailIndex.keyOf(m))).isNotEmpty()
            }
            // Accounts without hits are left out.
            if (hit.isNotEmpty()) out.add(Triple(a, pw, hit))
        }
        return out
    }

    /** Run one rule now over mail it would match (from [ruleMatches]). */
    suspend fun runRuleNow(rule: Rule, matches: List<Triple<Account, String, List<MessageSummary>>>): String {
        var moved = 0; var marked = 0
        for ((a, pw, list) in matches) {
            // This reuses applyRules with the same enabled override and adds the counts up across
            // accounts.
            val (m, k) = applyRules(a, pw, list, listOf(rule.copy(enabled = true)))
            moved += m; marked += k
        }
        index.flush(); changed()
        val name = rule.name.ifBlank { "Rule" }
        // A blank name becomes "Rule". For example, no work gives "Rule: nothing to do.", and 4
        // moves with 1 mark give "Rule: 4 moved, 1 marked.".
        return "$name: " + (if (moved + marked == 0) "nothing to do."
            else listOfNotNull(if (moved > 0) "$moved moved" else null, if (marked > 0) "$marked marked" else null).joinToString(", ") + ".")
    }

    /**
     * Errors from the mail server calls are not caught here. They reach the caller and skip the
     * remaining actions and the final flush.
     */
    suspend fun runStep(step: QuickStep, a: Account, pw: String, list: List<MessageSummary>) {
        for (act in step.actions) when (act) {
            is Action.MoveTo -> {
                // The folder list is fetched only for Spam moves, once for each such action.
                val to = if (act.folder.equals("Spam", true))
                    runCatching { MailEngine.folders(a, pw) }.getOrNull()
                        ?.firstOrNull { it.contains("spam", true) || it.contains("junk", true) } ?: act.folder
                else act.folder
                // Grouping by source folder keeps each server call to one folder's uids. For
                // example, 3 Inbox mails and 2 Work mails make two calls.
                list.groupBy { it.folder }.forEach { (from, g) ->
                    val uids = g.map { it.uid }
                    // A target named "Archive" uses the engine's archive call instead of a move to
                    // a folder of that name.
                    if (act.folder.equals("Archive", true)) MailEngine.archive(a, pw, uids, from)
                    else MailEngine.moveToFolder(a, pw, uids, to, from)
                }
            }
            Action.Flag -> list.groupBy { it.folder }.forEach { (f, g) -> MailEngine.setFlagged(a, pw, g.map { it.uid }, true, f) }
            Action.MarkRead -> list.groupBy { it.folder }.forEach { (f, g) -> MailEngine.setSeen(a, pw, g.map { it.uid }, true, f) }
            Action.Delete -> list.groupBy { it.folder }.forEach { (f, g) -> MailEngine.trash(a, pw, g.map { it.uid }, f) }
            is Action.Categorise -> list.forEach { index.setCategory(it.messageId, act.category, true) }
            is Action.Focused -> list.forEach { index.teachFocused(it.fromAddress, act.on) }
            Action.Pin -> list.forEach { index.pin(it.messageId, true) }
            Action.Stop -> {}
        }
        index.flush(); changed()
    }

    /** Brings snoozed mails back when due, checking once a minute. */
    suspend fun snoozeWatch() {
        while (true) {
            // Each due entry is unsnoozed by its key, and then the index is flushed once.
            val due = index.snoozeDue(System.currentTimeMillis())
            if (due.isNotEmpty()) {
                due.keys.forEach { index.unsnooze(it) }; index.flush()
                // woke holds only the latest message and replaces any earlier one.
                woke = if (due.size == 1) "A snoozed mail is back in the inbox."
                       else "${due.size} snoozed mails are back in the inbox."
                changed()
            }
            // Because of this wait, a mail can come back up to about a minute after it is due.
            delay(60_000)
        }
    }

    fun shipZone(): ZoneId {
        // Ship time counts only for the vessel profile. A missing setting is passed as an empty
        // string, and any parse error gives null, which falls back to the system zone.
        val shipMin = if (AppData.profile == Profile.VESSEL)
            runCatching { SetupPages.shipTime(AppData.setup.current()["shipTime"] ?: "") }
                .getOrNull() else null
        // shipMin is an offset in minutes, so 330 becomes 19,800 seconds, which is UTC+05:30.
        return if (shipMin != null) ZoneOffset.ofTotalSeconds(shipMin * 60)
        else ZoneId.systemDefault()
    }

    /**
     * Matching ignores case and takes the first category found. The result is null when no
     * category matches.
     */
    fun colourOf(category: String): String? =
        categories.firstOrNull { it.name.equals(category, true) }?.colour
}
