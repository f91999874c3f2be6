package com.dalrerio.mail.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import com.dalrerio.mail.core.ack.AckLevel
import com.dalrerio.mail.core.ack.AckReplyParser
import com.dalrerio.mail.core.ai.OutgoingCheck
import com.dalrerio.mail.core.mail.Account
import com.dalrerio.mail.core.mail.MailEngine
import com.dalrerio.mail.core.mail.MailHeaders
import com.dalrerio.mail.core.mail.OutgoingAttachment
import com.dalrerio.mail.core.net.NetFiles
import com.dalrerio.mail.core.plan.Profile
import com.dalrerio.mail.core.ref.RefTracking

/**
 * The compose screen's Send: checks the recipients, asks once about a blank subject, shows the
 * outgoing check once and stops on a sanctions hit, then queues the mail with its reference, ack
 * request, importance and receipt headers - on the network outbox for network mail, else on the
 * [Outbox] to go out when the undo window (or the chosen [scheduleAt] / [pendingSendAt]) ends.
 * Promises in network mail are noted as it is queued; the [Outbox] notes those in mail once it is out.
 */
@Suppress("LongParameterList")
internal suspend fun composeScreenSend(
    keptRef: String?,
    inReplyTo: String?,
    draftId: String,
    flyOut: () -> Unit,
    to: MutableState<String>,
    status: MutableState<String?>,
    toFocus: FocusRequester,
    subject: MutableState<String>,
    blankSubjectOk: MutableState<Boolean>,
    askBlankSubject: MutableState<Boolean>,
    pendingSendAt: MutableState<Long?>,
    fromNet: MutableState<Boolean>,
    netForwardOf: String,
    profile: Profile,
    roaming: Boolean,
    totalSize: Long,
    cc: MutableState<String>,
    bcc: MutableState<String>,
    body: MutableState<String>,
    checkedOnce: MutableState<Boolean>,
    files: MutableState<List<OutgoingAttachment>>,
    check: MutableState<List<OutgoingCheck.Concern>?>,
    checkFromSend: MutableState<Boolean>,
    ackLevel: MutableState<AckLevel?>,
    startNewRef: MutableState<Boolean>,
    withRef: MutableState<Boolean>,
    dueDays: MutableState<String>,
    safety: MutableState<Boolean>,
    despiteHits: MutableState<Boolean>,
    importance: MutableState<MailHeaders.Importance>,
    netAsGroup: MutableState<String>,
    from: MutableState<Account?>,
    receipt: MutableState<Boolean>,
    sendAs: MutableState<String?>,
    scheduleAt: Long?,
) {
    if (listOf(to.value, cc.value, bcc.value).all { it.isBlank() }) {
        status.value = "Add at least one recipient."
        runCatching { toFocus.requestFocus() }
        return
    }
    // The acknowledgement is asked of To and Cc (AckDesk.ask); with Bcc alone the register would refuse it.
    if (ackLevel.value != null && !fromNet.value && Contacts.split(to.value + "," + cc.value).isEmpty()) {
        status.value = "Ask to acknowledge needs a recipient in To or Cc: add one, or turn it off."
        return
    }
    if (subject.value.isBlank() && !blankSubjectOk.value) { askBlankSubject.value = true; return }
    // The rules check shows once; a second Send goes ahead with the notes seen.
    if (!checkedOnce.value) {
        checkedOnce.value = true
        // Ship-network mail names crew by bare login ID ("chiefoff"): read as its network address,
        // then checked as the bare ID, so a crew address counts as a recipient but is never judged
        // as an internet domain (a look-alike of the ship's mail domain, say).
        fun recipients(raw: String) = Contacts.split(if (fromNet.value) raw.split(',', ';').map { it.trim() }
            .filter { it.isNotEmpty() }.joinToString(",") { Net.addressOf(it) } else raw).map { it.second }
            .map { if (fromNet.value && Net.isNetworkAddress(it)) it.substringBefore('@') else it }
        val concerns = OutgoingCheck.rules(
            recipients(to.value), recipients(cc.value),
            subject.value, body.value, files.value.map { it.name },
            AiDesk.knownDomains(), AiDesk.ownDomains(), { a -> !(fromNet.value && Net.isNetworkAddress(a)) && AiDesk.firstTime(a) }, Shield.on(), totalSize, LowDataDesk.on(),
        )
        if (concerns.isNotEmpty()) { check.value = concerns; checkFromSend.value = true; return }
    }
    val hits = Sanctions.screenOnce("compose:$draftId", to.value + "," + cc.value + "," + bcc.value, subject.value, body.value)
    if (hits.isNotEmpty() && !despiteHits.value) {
        status.value = "SANCTIONS: this mail names " + hits.joinToString(", ") { it.listed.name } +
            ". Check it on the Sanctions page, or send it despite the hit."
        return
    }
    val now = System.currentTimeMillis()
    val ref = when {
        startNewRef.value -> Refs.next(Org.refCode(from.value?.email.orEmpty()))
        // An acknowledgement is matched by its ref, so asking for one gives the mail a ref.
        withRef.value || ackLevel.value != null -> keptRef.orEmpty().ifBlank { Refs.next(Org.refCode(from.value?.email.orEmpty())) }
        else -> keptRef.orEmpty()
    }
    val subjectOut = if (ref.isBlank()) subject.value else RefTracking.tagSubject(subject.value, ref)
    val due = now + (dueDays.value.toIntOrNull() ?: 3).coerceAtLeast(1) * 86_400_000L
    val sendAt = scheduleAt ?: pendingSendAt.value ?: (now + MailPrefs.state.undoSeconds * 1000L)
    if (fromNet.value) {
        NetFiles.problem(totalSize)?.let { status.value = it; return }
        fun split(raw: String) = raw.split(',', ';').map { it.trim() }.filter { it.isNotEmpty() }.partition { Net.isNetworkAddress(it) }
        val (inTo, outTo) = split(to.value)
        val (inCc, outCc) = split(cc.value)
        val (inBcc, outBcc) = split(bcc.value)
        NetOutbox.justQueued = NetOutbox.add(NetOutbox.Item(
            id = "", inside = inTo, outside = outTo, cc = cc.value, bcc = bcc.value,
            subject = subjectOut, body = body.value, sendAt = sendAt, forwardOf = netForwardOf, ref = ref,
            ack = ackLevel.value?.name.orEmpty(), despiteHits = despiteHits.value,
            files = files.value.map { NetFiles.of(it.name, it.mime, it.bytes) }, importance = importance.value.value,
            insideCc = inCc, insideBcc = inBcc, outsideCc = outCc, outsideBcc = outBcc, asGroup = netAsGroup.value,
        ))
        Promises.noteSent(to.value, subjectOut, body.value)
    } else {
        val account = from.value ?: run { status.value = "Choose the account to send from."; return }
        val sender = sendAs.value?.ifBlank { null } ?: account.email
        val ack = ackLevel.value?.let { AckDesk.ask(ref, subjectOut, it, due, sender, to.value, cc.value, safety.value) }
        val headers = (if (ref.isBlank()) emptyMap() else RefTracking.headersFor(ref, keptRef?.ifBlank { null })) +
            MailHeaders.importance(importance.value) +
            (if (receipt.value) MailHeaders.readReceipt(sender) else emptyMap()) +
            ack?.second.orEmpty()
        Outbox.justQueued = Outbox.add(Outbox.Item(
            id = "", accountId = account.id, to = to.value, cc = cc.value, bcc = bcc.value,
            subject = subjectOut, body = body.value + (ackLevel.value?.let { "\n\n" + AckReplyParser.instruction(ref, it) } ?: ""),
            messageId = MailEngine.newMessageId(account), sendAt = sendAt,
            files = files.value.map(Outbox::attachment), headers = headers,
            inReplyTo = inReplyTo.orEmpty(), references = inReplyTo.orEmpty(), ref = ref,
            ackLevel = ackLevel.value?.name.orEmpty(), ackDue = if (ack != null) due else 0L, from = sender,
            ackRequestId = ack?.first?.id.orEmpty(), sendAs = sendAs.value.orEmpty(),
        ))
    }
    SavedDrafts.discard(draftId)
    flyOut()
}
