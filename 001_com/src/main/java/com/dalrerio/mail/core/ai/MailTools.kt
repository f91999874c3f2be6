package com.dalrerio.mail.core.ai

import com.dalrerio.mail.core.mail.Account
import com.dalrerio.mail.core.mail.MailQuery
import com.dalrerio.mail.core.mail.MessageDetail
import com.dalrerio.mail.core.mail.MessageSummary

/**
 * What the AI may do with the mailbox. The loop does not reach into
 * mail code, it is handed this interface.
 */
interface MailTools {
    /**
     * Every other call works on one of these accounts, or on summaries returned by search or
     * recent.
     */
    val accounts: List<Account>

    suspend fun search(account: Account, q: MailQuery): List<MessageSummary>
    suspend fun recent(account: Account, limit: Int): List<MessageSummary>
    /**
     * Only the summary is passed, so it must be enough to find the message.
     */
    suspend fun read(m: MessageSummary): MessageDetail
    /**
     * sendConcerns takes the same arguments, so callers can show its concerns and ask before this
     * sends.
     */
    suspend fun send(account: Account, to: String, subject: String, body: String)
    /** → how many actually moved */
    suspend fun trash(items: List<MessageSummary>): Int
    /** → how many actually moved */
    suspend fun move(items: List<MessageSummary>, folder: String): Int
    suspend fun unsubscribe(m: MessageSummary): String

    /**
     * The concerns [MailTools.send] would raise for this mail, so the
     * caller can ask before sending. Default none.
     */
    fun sendConcerns(account: Account, to: String, subject: String, body: String): List<OutgoingCheck.Concern> =
        emptyList()
}
