package com.dalrerio.mail.desktop

import com.dalrerio.mail.core.ai.SearchIntent
import com.dalrerio.mail.core.mail.Account
import com.dalrerio.mail.core.mail.MailEngine
import com.dalrerio.mail.core.mail.MailQuery
import com.dalrerio.mail.core.mail.MessageSummary
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.time.LocalDate
import java.time.ZoneId

/** What one fetch of the list brought: the rows, and a line for each account that failed. */
internal data class InboxFetch(val rows: List<MessageSummary>, val problems: List<String>)

/** The server folder a place stands for in one account; null when the place has none there. */
internal fun placeFolder(place: Place, a: Account, pw: String): String? = when {
    place.accountId != null && place.accountId != a.id -> null
    place == Place.FLAGGED || place == Place.SNOOZED || place.role != null -> "INBOX"
    place == Place.OUTBOX -> null
    place.folder.startsWith("\\") -> MailEngine.specialFolderName(a, pw, place.folder)
    else -> place.folder
}

/**
 * The unified fetch: the place's folder in every account it covers, newest first. With a search,
 * the server search across each mailbox instead, shaped by the AI reading when there is one.
 */
internal suspend fun inboxFetch(
    place: Place,
    accounts: List<Account>,
    searched: String = "",
    intent: SearchIntent? = null,
    limit: Int = 50,
): InboxFetch = withContext(Dispatchers.IO) {
    val problems = ArrayList<String>()
    val rows = accounts.filter { place.accountId == null || place.accountId == it.id }.flatMap { a ->
        runCatching {
            val pw = Accounts.password(a.id) ?: error("The password is not saved on this PC.")
            if (searched.isNotBlank()) {
                val q = intent?.let { MailQuery(it.words, it.from, it.since, it.until) }
                    ?: MailQuery(searched.split(Regex("\\s+")).filter { it.isNotBlank() })
                MailEngine.search(a, pw, q, limit, null)
            } else {
                placeFolder(place, a, pw)?.let { MailEngine.recent(a, pw, limit, it) }.orEmpty()
            }
        }.getOrElse { problems += "${a.email}: ${MailEngine.describeFor(a, it)}"; emptyList() }
    }
    InboxFetch(rows.sortedByDescending { it.date }, problems)
}

/** The ship-network mail that belongs in a place, as list rows. */
internal fun netRowsFor(place: Place, kept: List<Net.Kept>, own: String): List<MessageSummary> = kept.filter { k ->
    when (place) {
        Place.ALL, Place.NETWORK -> k.incoming && k.folder.isEmpty()
        Place.NETWORK_SENT -> !k.incoming && k.folder.isEmpty()
        Place.FLAGGED -> k.flagged && k.folder != Net.DELETED
        else -> place.accountId == "ship-network" && k.folder == place.folder
    }
}.map { netSummary(it, own) }

/** The rows shown: the place's own limits, the quick filter and the AI reading's flags. */
internal fun inboxRows(
    messages: List<MessageSummary>,
    place: Place,
    quick: Quick,
    accounts: List<Account>,
    leaving: Set<String>,
    intent: SearchIntent? = null,
    now: Long = System.currentTimeMillis(),
): List<MessageSummary> {
    val today = LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli().coerceAtMost(now)
    val own = accounts.associate { it.id to it.email.lowercase() }
    val roles = MailPrefs.state.roleAddresses.map { it.lowercase() }
    return messages.filter { m ->
        keyOf(m) !in leaving &&
            (place != Place.FLAGGED || m.flagged) &&
            (place.role == null || m.recipients.any { it.equals(place.role, true) }) &&
            (intent == null || ((!intent.unreadOnly || !m.seen) && (!intent.flaggedOnly || m.flagged) && (!intent.withFiles || m.hasAttachments))) &&
            when (quick) {
                Quick.ALL -> true
                Quick.UNREAD -> !m.seen
                Quick.FLAGGED -> m.flagged
                Quick.TODAY -> m.date >= today
                Quick.FILES -> m.hasAttachments
                Quick.TO_ME -> own[m.accountId]?.let { me -> m.recipients.any { it.equals(me, true) } } ?: false
                Quick.MY_ROLE -> m.recipients.any { it.lowercase() in roles }
            }
    }
}
