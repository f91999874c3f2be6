package com.dalrerio.mail.desktop

import com.dalrerio.mail.core.ai.AiException
import com.dalrerio.mail.core.ai.DateFinder
import com.dalrerio.mail.core.ai.FoundDate
import java.time.ZoneId
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Ask Claude to judge whatever the deterministic finder could not - in the
 * background, and fold its finds in with the ones already shown, one per
 * title regardless of case. */
suspend fun datesBandRequest(
    accountId: String?,
    subject: String,
    unsure: List<String>,
    zone: ZoneId,
    getFound: () -> List<FoundDate>,
    setFound: (List<FoundDate>) -> Unit,
    setProblem: (String) -> Unit,
    setWorking: (Boolean) -> Unit,
) {
    // getFound is read only after the call returns. Earlier finds come first, so they win a title
    // clash: a shown "Rent" stays over a judged "rent".
    withContext(Dispatchers.IO) {
        runCatching {
            Ai.note("dates", accountId ?: "", subject)
            DateFinder.ask(
                apiKey = Ai.apiKey().orEmpty(),
                model = Ai.prefs.model,
                sentences = unsure,
                zone = zone,
            )
        }
    }.onSuccess { judged ->
        setFound((getFound() + judged).distinctBy { it.title.lowercase() })
        // The merged list is set even when Claude judged nothing.
        if (judged.isEmpty()) setProblem("Claude found no firm date in it.")
    }.onFailure {
        setProblem((it as? AiException)?.message ?: "AI did not work this time.")
    }
    setWorking(false)
}
