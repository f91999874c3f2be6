package com.dalrerio.mail.desktop

import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString

/**
 * AI settings on this device: which accounts it may read, the monthly
 * cap, the usage meter, and which engine answers. The API key is not
 * kept in these prefs: it sits in the account vault, under [KEY].
 */
object Ai {

    /**
     * Prefs files holding fields this class does not know still load, and defaults are written out
     * so every field appears in the file.
     */
    private val json = kotlinx.serialization.json.Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
    }

    private val file: java.io.File
        get() = java.io.File(com.dalrerio.mail.desktop.AppData.dir, "ai.json")

    /**
     * Reads skip the lock, so writes from update() must be visible to other threads at once.
     */
    @Volatile
    var prefs: AiPrefs = runCatching {
        // A missing or unreadable file (null, hence !!) or bad JSON falls back to default prefs
        // instead of failing startup.
        json.decodeFromString<AiPrefs>(com.dalrerio.mail.desktop.AppData.cipher.readText(file)!!)
    }.getOrDefault(AiPrefs())
        private set

    /** Adds input plus output tokens to this month's count. */
    private fun addTokens(n: Long) = runCatching {
        val now = java.time.YearMonth.now().toString()
        update {
            // A new month restarts the meter. If 1,000 tokens are stored for the old month and n
            // is 300, the result is 300 tokens and a cost of 0.
            if (it.month == now) it.copy(tokens = it.tokens + n)
            else it.copy(month = now, tokens = n, costUsd = 0.0)
        }
    }

    /** What the month has used so far, as the Settings line. */
    val usageLine: String
        get() {
            val p = prefs
            // Figures left from an earlier month are not shown as this month's use.
            return if (p.month == java.time.YearMonth.now().toString())
                "%,d tokens used this month, about %s at list price"
                    .format(p.tokens, com.dalrerio.mail.core.ai.AiGuard.usd(p.costUsd))
            else "No AI use yet this month"
        }

    /** Bumped when the prefs or the key change, so screens that read them (the ribbon's AI tab) recompose. */
    var changes by androidx.compose.runtime.mutableStateOf(0)
        private set

    /** The vault entry that holds the Claude API key. */
    private const val KEY = "claude-api-key"

    fun saveKey(key: String) {
        // A key carries no spaces: paste debris never reaches the API.
        val clean = key.filterNot { it.isWhitespace() }
        // Blank or whitespace-only input removes the stored key instead of saving an empty one.
        if (clean.isEmpty()) com.dalrerio.mail.desktop.Accounts.vault.remove(KEY)
        else com.dalrerio.mail.desktop.Accounts.vault.put(KEY, clean)
        changes++
    }

    /** The plan gate: whether the current tier and profile allow the AI assistant. */
    val planOk: Boolean
        get() = runCatching {
            // If the tier or profile lookup fails, the feature counts as not allowed.
            com.dalrerio.mail.core.plan.PlanGate.allows(
                com.dalrerio.mail.desktop.AppData.tier(),
                com.dalrerio.mail.desktop.AppData.profile,
                com.dalrerio.mail.core.plan.Feature.AI_ASSISTANT,
            )
        }.getOrDefault(false)

    /** Why Claude is not usable here, or null when it is. */
    fun claudeBlock(): String? = when {
        // The order sets which reason is shown: plan first, then the offline choice, then consent
        // and key.
        !planOk ->
            "AI comes with the Pro plan, so nothing was sent. Mail works as usual."
        prefs.source == com.dalrerio.mail.core.ai.AiSource.OFFLINE ->
            "\"${com.dalrerio.mail.core.ai.AiSource.OFFLINE.label}\" is chosen in Settings › AI, so nothing was sent to Claude."
        !prefs.consented || !hasKey ->
            "Add your Claude API key in Settings › AI first."
        else -> null
    }

    val claudeOk: Boolean get() = claudeBlock() == null

    /** Whether the AI can work on this PC: Claude is usable or the offline model is ready. */
    val onThisPc: Boolean
        get() = claudeOk || com.dalrerio.mail.desktop.OfflineAiDesk.ready()

    /**
     * The AI may use [accountId] on this PC: something to work with
     * and the account enabled.
     */
    fun on(accountId: String?): Boolean =
        onThisPc && accountId != null && accountId in prefs.accounts

    /**
     * Claude may read [accountId]: allowed, with a key, and the account
     * enabled. The path where mail leaves the device for Anthropic's API.
     */
    fun claudeOn(accountId: String?): Boolean =
        claudeOk && accountId != null && accountId in prefs.accounts

    /** Claude is usable on this PC. */
    val claudeOnThisPc: Boolean get() = claudeOk

    /** Claude is usable and at least one account is enabled. */
    val claudeOnNetwork: Boolean get() = claudeOk && prefs.accounts.isNotEmpty()

    /** The AI works here and at least one account is enabled. */
    val onNetwork: Boolean get() = onThisPc && prefs.accounts.isNotEmpty()

    /** The first account the AI may use, or null. */
    fun networkAccount(): String? =
        com.dalrerio.mail.desktop.Accounts.all().firstOrNull { on(it.id) }?.id

    /**
     * The engine for the next reply: offline when chosen, Claude when no
     * offline model is ready, otherwise the chosen source only with
     * consent and a key, else offline.
     */
    fun source(): com.dalrerio.mail.core.ai.AiSource = when {
        prefs.source == com.dalrerio.mail.core.ai.AiSource.OFFLINE ->
            com.dalrerio.mail.core.ai.AiSource.OFFLINE
        // Claude is returned here even without consent or a key; the beforeCall hook still refuses
        // the call with claudeBlock()'s reason.
        !com.dalrerio.mail.desktop.OfflineAiDesk.ready() -> com.dalrerio.mail.core.ai.AiSource.CLAUDE
        prefs.consented && hasKey -> prefs.source
        else -> com.dalrerio.mail.core.ai.AiSource.OFFLINE
    }

    private fun addCost(usd: Double) = runCatching {
        val now = java.time.YearMonth.now().toString()
        update {
            // This is the mirror of the tokens rollover: a new month keeps only this cost and
            // zeroes the tokens.
            if (it.month == now) it.copy(costUsd = it.costUsd + usd)
            else it.copy(month = now, costUsd = usd, tokens = 0L)
        }
    }

    val hasKey: Boolean get() = com.dalrerio.mail.desktop.Accounts.vault.get(KEY) != null

    /** The key itself, for calls to the API. */
    fun apiKey(): String? = com.dalrerio.mail.desktop.Accounts.vault.get(KEY)

    /**
     * The whole read-modify-write runs under one lock, so concurrent token and cost updates never
     * drop each other.
     */
    @Synchronized
    fun update(f: (AiPrefs) -> AiPrefs) {
        prefs = f(prefs)
        // Memory is updated before the write, so if the write throws, the new prefs stay in force
        // for this run but are not saved.
        com.dalrerio.mail.desktop.AppData.cipher.writeText(file, json.encodeToString(prefs))
        changes++
    }

    /** Logs an AI use for [accountId] to the record chain. */
    fun note(helper: String, accountId: String, subject: String) = runCatching {
        // Logging failures are swallowed. The subject is cut to 200 characters.
        com.dalrerio.mail.desktop.AppData.records.append(
            "AI",
            com.dalrerio.mail.desktop.AppData.user,
            mapOf(
                "helper" to helper,
                "account" to accountId,
                "subject" to subject.take(200),
            ),
        )
    }

    /**
     * Runs on first use of Ai, after json and prefs are set. Usage from an unknown model id is
     * priced as the chosen model.
     */
    init {
        // Every Claude call anywhere in the client is refused while
        // claudeBlock() gives a reason.
        com.dalrerio.mail.core.ai.ClaudeCalls.beforeCall = {
            claudeBlock()?.let { throw com.dalrerio.mail.core.ai.AiException(it) }
        }
        // Every Claude call's usage, counted against the month.
        com.dalrerio.mail.core.ai.ClaudeCalls.onUsage = { modelId, input, output, cacheRead ->
            val model = com.dalrerio.mail.core.ai.AiModel.entries.firstOrNull { modelId.startsWith(it.id) }
                ?: prefs.model
            addTokens(input + output)
            addCost(com.dalrerio.mail.core.ai.AiGuard.cost(model, input, output, cacheRead))
        }
    }

    /** The assistant, fed with the key, the model, the usage meters and the engine choice. */
    val assistant = com.dalrerio.mail.core.ai.AiAssistant(
        apiKey = { com.dalrerio.mail.desktop.Accounts.vault.get(KEY).orEmpty() },
        model = { prefs.model },
        onUsage = { input, output -> addTokens(input + output) },
        onUsageDetail = { model, input, output, cached -> addCost(com.dalrerio.mail.core.ai.AiGuard.cost(model, input, output, cached)) },
        offline = { com.dalrerio.mail.desktop.OfflineAiDesk.engine() },
        source = { source() },
    )

    /** The cap counts only in the month it was filled. */
    val capReached: Boolean
        get() = prefs.monthlyCapUsd > 0.0 &&
            prefs.month == java.time.YearMonth.now().toString() &&
            prefs.costUsd >= prefs.monthlyCapUsd

    /** The unattended passes, as the user chose them (by default off for Vessel). */
    val autoNotesOn: Boolean
        get() = prefs.autoNotes ?: runCatching {
            // If the profile cannot be read, the unattended passes stay off.
            com.dalrerio.mail.desktop.AppData.profile != com.dalrerio.mail.core.plan.Profile.VESSEL
        }.getOrDefault(false)

    /** When the cap stops hands-free work: the notice, or null. */
    val capNote: String?
        get() = if (capReached)
            "This month's cap (${com.dalrerio.mail.core.ai.AiGuard.usd(prefs.monthlyCapUsd)}) is reached: " +
                "notes, brief and triage without a tap are paused until next month; the buttons still work."
        else null

    /** Records the moment the brief was produced. */
    fun markBrief() = update { it.copy(lastBrief = System.currentTimeMillis()) }

    /** Who wrote the last reply: Claude or the offline AI. */
    fun byLine(): String =
        if (assistant.lastOffline) "Offline AI: check before use" else "Claude"

    /** A warning when the last reply came from the offline AI. */
    val offlineNote: String?
        get() = if (assistant.lastOffline) "Offline AI: check before use" else null
}
