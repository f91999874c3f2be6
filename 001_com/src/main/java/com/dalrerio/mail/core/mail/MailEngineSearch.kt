/*
 * Searches one account's mail for a query and returns at most limit message summaries, newest
 * first. The query becomes a single search term. It runs in the named folder, or else in the
 * folders MailEngine.searchFolders chooses, and hits with a locked Message-ID are dropped. The
 * borrowed store is pooled again only after a successful run, and a failure closes it.
 */
package com.dalrerio.mail.core.mail

import jakarta.mail.Folder
import jakarta.mail.search.AndTerm
import jakarta.mail.search.BodyTerm
import jakarta.mail.search.ComparisonTerm
import jakarta.mail.search.FromStringTerm
import jakarta.mail.search.OrTerm
import jakarta.mail.search.ReceivedDateTerm
import jakarta.mail.search.SearchTerm
import jakarta.mail.search.SubjectTerm

internal fun searchMessages(
    account: Account,
    password: String,
    folderName: String?,
    query: MailQuery,
    limit: Int,
): List<MessageSummary> {
    val store = MailEngine.borrow(account, password)
    var ok = false
    return try {
        val all = if (folderName != null) null else MailEngine.findSpecial(account.id, store, "\\All", emptyList())
        val lockedIds = if (all != null) MailEngine.lockedMessageIds(store) else emptySet()

        val terms = mutableListOf<SearchTerm>()
        // Only the first six non-blank words count, and each must appear in subject, sender or
        // body; all terms are ANDed below.
        query.words.filter { it.isNotBlank() }.take(6).forEach { w ->
            terms += OrTerm(
                arrayOf(
                    SubjectTerm(w),
                    FromStringTerm(w),
                    BodyTerm(w),
                )
            )
        }
        query.from?.takeIf { it.isNotBlank() }?.let { terms += FromStringTerm(it) }
        query.after?.let { terms += ReceivedDateTerm(ComparisonTerm.GE, java.util.Date(it)) }
        query.before?.let { terms += ReceivedDateTerm(ComparisonTerm.LT, java.util.Date(it)) }
        // A query with no usable criteria searches nothing, yet sets ok so the store is still
        // pooled.
        if (terms.isEmpty()) {
            ok = true
            return emptyList()
        }
        val term: SearchTerm = if (terms.size == 1) terms[0] else AndTerm(terms.toTypedArray())

        val searchFolders = if (folderName != null) listOf(store.getFolder(folderName))
            else MailEngine.searchFolders(account, store, all)
        // Fetch extra messages so the locked ones filtered out below don't shrink the result
        val cap = limit + lockedIds.size
        val result = searchFolders.flatMap { folder ->
            folder.open(Folder.READ_ONLY)
            try {
                // For example, limit 20 with 3 locked ids keeps the last 23 hits in each folder.
                val found = folder.search(term).takeLast(cap).toTypedArray()
                MailEngine.summaries(account, folder, found)
                    .filter { it.messageId.isEmpty() || it.messageId !in lockedIds }
            } finally {
                // Errors on close are swallowed so they cannot replace the result or an earlier
                // exception.
                runCatching { folder.close(false) }
            }
        }.sortedByDescending { it.date }.take(limit)
        ok = true
        result
    } finally {
        // Return the store to the idle pool on success, otherwise close it
        val kept = if (ok) synchronized(MailEngine.idle) {
            val q = MailEngine.idle.getOrPut(account.id) { ArrayDeque() }
            // At most two idle stores are kept per account, and any extra one is closed.
            if (q.size < 2) {
                q.addLast(MailEngine.Idle(store, password, System.currentTimeMillis()))
                true
            } else false
        } else false
        if (!kept) runCatching { store.close() }
    }
}
