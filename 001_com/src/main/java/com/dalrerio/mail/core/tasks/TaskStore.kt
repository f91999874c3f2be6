package com.dalrerio.mail.core.tasks

import com.dalrerio.mail.core.mail.MessageSummary
import java.util.UUID
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Tasks: personal to-dos, optionally created from an email.
 *
 * Persisted as a single JSON snapshot: [load]/[save] are platform seams; a missing or unreadable
 * snapshot starts empty. Open tasks sort first, done tasks sink to the bottom; [clearDone]
 * sweeps them.
 *
 * Reminders ride on the same snapshot — no second store: [dueReminders] is the "what's ready to
 * notify, not done yet, not yet announced" query, and [reminded] gates each task to a single
 * announcement. Reminders already fired persist, so a restart never re-fires them.
 */
class TaskStore(
    private val load: () -> ByteArray? = { null },
    private val save: (ByteArray) -> Unit = { },
) {
    @Serializable
    private data class Snapshot(val tasks: List<TaskItem> = emptyList(), val reminded: Set<String> = emptySet())

    // Fields left at their defaults are not written, and decoding fills them back in. Unknown keys
    // are skipped.
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = false }
    private val byId = LinkedHashMap<String, TaskItem>()
    // Task ids already announced — so each reminder fires once, and stays fired across restarts.
    private val reminded = HashSet<String>()

    init {
        // Any read or parse failure leaves the store empty instead of failing construction.
        runCatching { load()?.let { json.decodeFromString<Snapshot>(it.decodeToString()) } }
            .getOrNull()
            ?.let { s -> s.tasks.forEach { byId[it.id] = it }; reminded.addAll(s.reminded) }
    }

    /** Open tasks first, then done ones; within each, by priority, soonest due, then newest. */
    @Synchronized fun all(): List<TaskItem> =
        byId.values.sortedWith(
            compareBy<TaskItem> { it.done }           // open first, done last
                .thenByDescending { it.important }    // then priority
                .thenBy { if (it.due == 0L) Long.MAX_VALUE else it.due } // then soonest due
                .thenByDescending { it.created },     // then newest
        )

    @Synchronized fun get(id: String): TaskItem? = byId[id]

    /** The existing task already created from [messageId], if any. */
    @Synchronized fun forMessage(messageId: String): TaskItem? =
        if (messageId.isEmpty()) null else byId.values.firstOrNull { it.fromMessageId == messageId }

    @Synchronized fun save(t: TaskItem): TaskItem {
        // A blank id creates a new task. An existing id replaces that task and keeps its place in
        // the map's order.
        val id = t.id.ifBlank { UUID.randomUUID().toString() }
        val saved = t.copy(id = id, created = if (t.created == 0L) System.currentTimeMillis() else t.created)
        byId[id] = saved
        flush()
        return saved
    }

    @Synchronized fun setDone(id: String, done: Boolean) {
        // Reopening a task resets completedAt to 0.
        byId[id]?.let { byId[id] = it.copy(done = done, completedAt = if (done) System.currentTimeMillis() else 0L) }
        flush()
    }

    @Synchronized fun delete(id: String) { byId.remove(id); flush() }

    @Synchronized fun clearDone() {
        // Ids are collected into a list first so the map isn't modified while its values are being
        // iterated.
        byId.values.filter { it.done }.map { it.id }.forEach(byId::remove)
        flush()
    }

    /** Create a task from a mail (idempotent: returns the existing one if already added). */
    @Synchronized fun fromMail(m: MessageSummary, due: Long = 0L): TaskItem =
        forMessage(m.messageId) ?: save(
            TaskItem(
                text = m.subject.ifBlank { "Mail from ${m.from}" },
                notes = "From ${m.from}",
                due = due,
                fromMessageId = m.messageId,
                fromSubject = m.subject,
                fromAccount = m.accountId,
            ),
        )

    /**
     * Tasks ready to be announced as of [now]: not done, not already announced, and whose reminder
     * time has been reached. A task with an explicit [TaskItem.remindAt] wins; otherwise its
     * [TaskItem.due] date doubles as a reminder time.
     * Side effect: marks what it returns as announced (and persists), so a reminder fires exactly once.
     */
    @Synchronized fun dueReminders(now: Long): List<TaskItem> {
        val ready = byId.values.filter { t ->
            !t.done && t.id !in reminded &&
                (if (t.remindAt in 1..now) true else t.remindAt == 0L && t.due in 1..now)
        }
        // Ids are recorded and persisted before returning, so a restart after this call won't
        // announce the same tasks again.
        if (ready.isNotEmpty()) { reminded.addAll(ready.map { it.id }); flush() }
        return ready.sortedBy { if (it.remindAt > 0) it.remindAt else it.due }
    }

    @Synchronized fun flush() {
        // This calls the constructor's save seam, not save(TaskItem).
        save(json.encodeToString(Snapshot(byId.values.toList(), reminded.toSet())).encodeToByteArray())
    }
}
