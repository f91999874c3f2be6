package com.dalrerio.mail.desktop

import androidx.compose.runtime.mutableStateOf
import com.dalrerio.mail.core.organise.FollowUps
import java.io.File
import java.time.Instant
import java.util.UUID
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * Records the things you promised in sent mail and persists them, encrypted, in the app's data
 * directory.
 */
object Promises {

    /**
     * Fields in the file that PromiseRecord lacks are skipped instead of failing the load.
     */
    private val json = Json { ignoreUnknownKeys = true }

    private val listState = mutableStateOf(load())
    var list: List<PromiseRecord>
        get() = listState.value
        private set(v) { listState.value = v }
    private val file get() = File(AppData.dir, "promises.json")

    /**
     * A missing file, a failed decrypt or bad JSON all give an empty list, and the next write
     * replaces the file.
     */
    private fun load(): List<PromiseRecord> = try {
        json.decodeFromString(ListSerializer(PromiseRecord.serializer()), AppData.cipher.readText(file)!!)
    } catch (_: Throwable) { emptyList() }

    private fun write(): Result<Unit> = try {
        AppData.cipher.writeText(file, json.encodeToString(ListSerializer(PromiseRecord.serializer()), list))
        Result.success(Unit)
    } catch (t: Throwable) { Result.failure(t) }

    /** Record the dated promises in [body], ignoring the signature and quoted text. Keeps the newest 500. */
    @Synchronized
    fun noteSent(to: String, subject: String, body: String, sentAt: Long = System.currentTimeMillis()) {
        val day = Instant.ofEpochMilli(sentAt).atZone(Organiser.shipZone()).toLocalDate()
        // Cut at the signature line first, then at the first quoted line, so only text written
        // above both is scanned for promises.
        val own = body.substringBefore("\n-- \n").substringBefore("\n> ")
        val hits = FollowUps.promises(own, day).filter { it.by != null }
        if (hits.isEmpty()) return
        val fresh = hits.map {
            PromiseRecord(
                id = UUID.randomUUID().toString(),
                what = it.what, byDay = it.by.toString(), to = to, subject = subject, sentAt = sentAt,
            )
        }
        // New records are appended at the end, so takeLast keeps the newest 500 and drops the
        // oldest, open or done.
        list = (list + fresh).takeLast(500)
        write()
    }

    @Synchronized
    fun setDone(id: String, done: Boolean) {
        list = list.map { if (it.id == id) it.copy(done = done) else it }
        write()
    }

    /** Drop done promises older than 30 days so the file stays small; open ones never age out. */
    @Synchronized
    fun clearOld(now: Long) {
        // 30 days in milliseconds is 2,592,000,000.
        val month = 30L * 24 * 60 * 60 * 1000
        list = list.filterNot { it.done && now - it.sentAt >= month }
        write()
    }
}
