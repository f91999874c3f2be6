package com.dalrerio.mail.desktop

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.dalrerio.mail.core.organise.FollowUps
import com.dalrerio.mail.core.organise.LaytimeClocks
import com.dalrerio.mail.core.organise.LaytimeStore
import com.dalrerio.mail.core.plan.Feature
import com.dalrerio.mail.core.plan.PlanGate

import java.io.File

/**
 * Laytime clocks: the persisted clock store, a change counter for the UI, and the
 * alerts and SOF / NOR candidates built on them. Gated on the plan; failures count as off.
 */
object Laytimes {
    /** Encrypted store under the user's data dir (via AppData.cipher). */
    val store: LaytimeStore by lazy {
        val f = File(AppData.dir, "laytime-clocks.bin")
        LaytimeStore(
            load = { if (f.exists()) runCatching { AppData.cipher.openFile(f.readBytes()) }.getOrNull() else null },
            save = { bytes -> runCatching { val tmp = File(f.path + ".tmp"); tmp.writeBytes(AppData.cipher.sealFile(bytes)); if (!tmp.renameTo(f)) { f.delete(); tmp.renameTo(f) } } },
        )
    }

    /** Bumped to tell the UI that a clock changed and should refresh. */
    var version by mutableStateOf(0)
        private set
    fun changed() { version++ }

    /** Shipping build and a plan that allows laytime clocks; a failing plan check counts as off. */
    fun on(): Boolean = Files.shipping() && runCatching {
        PlanGate.allows(AppData.tier(), AppData.profile, Feature.LAYTIME_CLOCKS)
    }.getOrDefault(false)

    /** Laytime alerts over the stored clocks, with file ids shown by their names.
     *  Empty when off or when building them fails. */
    fun alerts(now: Long): List<FollowUps.Item> = if (!on()) emptyList() else runCatching {
        LaytimeClocks.alerts(store.all(), now) { id -> Files.store.get(id)?.name.orEmpty() }
    }.getOrDefault(emptyList())

    /** Mail on the client page that looks like a statement of facts (SofEvents.looksLikeSof)
     *  or mentions a notice of readiness in its subject. */
    fun sofMail(p: com.dalrerio.mail.core.organise.ClientFiles.Page): List<com.dalrerio.mail.core.mail.MessageSummary> =
        p.mail.map { it.first }.filter { m ->
            com.dalrerio.mail.core.ai.SofEvents.looksLikeSof(m.subject, Files.textOf(m)) ||
                Regex("(?i)\\bNOR\\b|notice of readiness").containsMatchIn(m.subject)
        }
}
