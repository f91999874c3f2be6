package com.dalrerio.mail.desktop

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.dalrerio.mail.core.ack.AckKind
import com.dalrerio.mail.core.ack.AckLevel
import com.dalrerio.mail.core.ack.AckMail
import com.dalrerio.mail.core.ack.AckRecipient
import com.dalrerio.mail.core.ack.AckRegister
import com.dalrerio.mail.core.ack.AckReplyParser
import com.dalrerio.mail.core.ack.AckRequest
import com.dalrerio.mail.core.ack.AckResponse
import com.dalrerio.mail.core.ack.AckSignature
import com.dalrerio.mail.core.mail.MailEngine
import com.dalrerio.mail.core.mail.MessageDetail
import com.dalrerio.mail.core.mail.MessageSummary
import com.dalrerio.mail.core.net.NetMail
import com.dalrerio.mail.core.ref.RefTracking
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import java.security.PrivateKey
import java.security.spec.ECGenParameterSpec
import java.security.spec.PKCS8EncodedKeySpec
import java.util.Base64

/**
 * Acknowledgement handling on the desk.
 *
 * Requests go out as normal mail carrying an `X-Eagle-Ack` header; replies and response
 * headers are read by [AckMail] into the shared [AckRegister].
 *
 * This object keeps the ack rules editable, remembers which requests this desk has
 * acknowledged, and owns the key that signs the acknowledgements this desk gives.
 */
object AckDesk {
    private const val KEY = "ack-signing-key"

    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }
    val register by lazy { AckRegister(AppData.records, deviceKey = { AckMail.keyOf(it) }) }

    /** The desk's acknowledgement identity: an EC key pair kept in the account vault.
     *  The private key signs; the encoded public key travels with each response. */
    private val keys: Pair<PrivateKey, String> by lazy {
        // A failing vault read propagates, so a stored key is never replaced by a fresh pair
        // because of a passing error.
        val saved = Accounts.vault[KEY]
        if (saved != null) {
            // The stored value is the Base64 PKCS#8 private key and the Base64 public key joined
            // by '.', which the Base64 alphabet never contains.
            val (k, p) = saved.split('.')
            java.security.KeyFactory.getInstance("EC").generatePrivate(
                PKCS8EncodedKeySpec(Base64.getDecoder().decode(k))) to p
        } else {
            val kp = java.security.KeyPairGenerator.getInstance("EC").apply {
                initialize(ECGenParameterSpec("secp256r1"))
            }.generateKeyPair()
            val enc = Base64.getEncoder()
            Accounts.vault[KEY] = enc.encodeToString(kp.private.encoded) + "." +
                enc.encodeToString(kp.public.encoded)
            // Same public encoding as the stored half, so a reloaded key pair yields the same
            // identity string.
            kp.private to enc.encodeToString(kp.public.encoded)
        }
    }

    /** The id of the request a screen should bring into view, if any. */
    var focus: String? = null

    fun focusRequest(ref: String, subject: String) {
        focus = runCatching {
            // Prefers the newest request under this ref with the same subject, else the newest
            // under the ref; any failure leaves focus null.
            register.forRef(ref).filter { it.subject == subject }.maxByOrNull { it.sentAt }?.id
                ?: register.forRef(ref).maxByOrNull { it.sentAt }?.id
        }.getOrNull()
    }

    /** Bumped whenever the register changes, so screens recompose. */
    var version by mutableStateOf(0)

    // --- Ack rules ---

    @Serializable data class Rule(
        val words: String,
        val level: AckLevel,
        val days: Int,
        val safety: Boolean = false,
    )

    private val rulesFile get() = java.io.File(AppData.dir, "ack-rules.json")

    var rules by mutableStateOf(loadRules())
        private set

    private fun loadRules(): List<Rule> = runCatching {
        // A missing file, a null read (through !!) or bad JSON all fall back to having no rules.
        json.decodeFromString(ListSerializer(Rule.serializer()), AppData.cipher.readText(rulesFile)!!)
    }.getOrDefault(emptyList())

    /** Replaces the ack rules, stores them through the app cipher and records the change. */
    fun saveRules(list: List<Rule>) {
        // State changes before the write; if the write throws, the rules stay changed in memory
        // but are not stored and no record is appended.
        rules = list
        AppData.cipher.writeText(rulesFile, json.encodeToString(ListSerializer(Rule.serializer()), list))
        AppData.records.append("SU", AppData.user, mapOf(
            "event" to "Acknowledgement rules changed",
            "rules" to list.joinToString(" | ") { "${it.words}: ${it.level.name} ${it.days}d" }))
    }

    /**
     * The rule a sent mail falls under, matched on the requirement words against the
     * subject. Plain patterns only: each entry in [Rule.words] is a literal,
     * comma-separated, case-insensitive substring.
     */
    fun ruleFor(subject: String): Rule? = rules.firstOrNull { rule ->
        rule.words.split(',').map(String::trim).filter(String::isNotEmpty)
            .any { word -> subject.contains(word, ignoreCase = true) }
    }

    // --- Escalation ---

    /**
     * Who to escalate towards when [senderEmail] has not acknowledged: the head of the
     * sender's department where they sit on the org chart, else of the user's own, plus the
     * DPA on a Safety rule. When nobody is found, the sender's own address is returned.
     */
    fun escalationFor(senderEmail: String, safety: Boolean): List<String> {
        // Any failure reading the org chart counts as nobody found, so the result is never empty.
        return runCatching {
            val org = Org.org
            val person = org.byAddress(senderEmail)
            val dept = person?.let { org.departmentOf(it) }
                ?: Org.me?.let { org.departmentOf(it) }
            val head = dept?.let { d ->
                org.peopleIn(d.id).firstOrNull { org.position(it.positionId)?.head == true }?.address
            }
            val dpa = if (safety) org.dpa?.address else null
            // A department head who is also the DPA appears once.
            listOfNotNull(head, dpa).distinct()
        }.getOrDefault(emptyList()).ifEmpty { listOf(senderEmail) }
    }

    // --- Sending a request ---

    /** Registers a request and returns it with the headers to attach to the mail. */
    fun ask(
        ref: String, subject: String, level: AckLevel, due: Long,
        from: String, to: String, cc: String, safety: Boolean,
    ): Pair<AckRequest, Map<String, String>> {
        // To and Cc are treated alike; the in-org flag is false when the lookup fails.
        val recipients = Contacts.split(listOf(to, cc).joinToString(",")).map { (name, addr) ->
            AckRecipient(addr, name, runCatching { Org.org.byAddress(addr) != null }.getOrDefault(false))
        }
        val request = register.request(ref, subject, level, due, from, recipients, escalationFor(from, safety))
        version++
        return request to mapOf("X-Eagle-Ack" to AckMail.requestHeader(request.id, level, due, request.ref)) +
            AckMail.readReceiptHeaders(from)   // read receipts are always asked for
    }

    private val givenSerializer: KSerializer<Map<String, Long>> =
        MapSerializer(String.serializer(), Long.serializer())

    /** Request ids this desk has already acknowledged, with the time of each. */
    private val givenFile get() = java.io.File(AppData.dir, "acks-given.json")
    var given by mutableStateOf<Map<String, Long>>(runCatching {
        json.decodeFromString(givenSerializer, AppData.cipher.readText(givenFile)!!)
    }.getOrDefault(emptyMap()))
        private set

    private fun noteGiven(requestId: String, at: Long) {
        // A new map is assigned so the state holder sees the change; a failing write is ignored
        // and the entry lives only in memory until the next successful save.
        given = given + (requestId to at)
        runCatching {
            AppData.cipher.writeText(givenFile, json.encodeToString(givenSerializer, given))
        }
    }

    /** Signs and sends the reader's own acknowledgement of a mail request, possibly on
     *  behalf of another reader, and records it. */
    fun acknowledgeMail(m: MessageSummary, d: MessageDetail, asked: AckMail.Asked,
                        ref: String, comment: String, onBehalfOf: String) {
        val account = Accounts.all().firstOrNull { it.id == m.accountId }
            ?: error("This account is not on this PC")
        val response = signed(asked.requestId, ref, account.email, asked.level, comment, onBehalfOf)
        Outbox.add(Outbox.Item(
            id = "",
            accountId = account.id,
            to = d.replyTo ?: d.fromAddress,
            cc = "",
            bcc = "",
            subject = "ACK $ref: ${d.subject}".take(240),
            body = "ACK $ref: ${asked.level.label}" +
                (if (onBehalfOf.isBlank()) "" else " (for $onBehalfOf)") +
                (if (comment.isBlank()) "" else "\n\n$comment"),
            messageId = MailEngine.newMessageId(account),
            sendAt = System.currentTimeMillis(),
            headers = RefTracking.headersFor(ref) +
                ("X-Eagle-Ack-Response" to AckMail.responseHeader(response, ref)),
            inReplyTo = d.messageId ?: "",
            references = d.messageId ?: "",
            from = account.email,
        ))
        // Recorded as given once the reply is queued in the outbox, not once it is delivered.
        noteGiven(asked.requestId, response.at)
        AppData.records.append("AKG", account.email, mapOf(
            "request" to asked.requestId, "ref" to ref, "level" to asked.level.name,
            "to" to d.fromAddress, "onBehalfOf" to onBehalfOf,
        ))
    }

    /** Acknowledges a network message: the signed response travels in the message's ack
     *  field. */
    fun acknowledgeNet(mail: NetMail, asked: AckMail.Asked, comment: String, onBehalfOf: String) {
        val me = Net.address
        val response = signed(asked.requestId, mail.ref, me, asked.level, comment, onBehalfOf)
        Net.send(to = mail.from, subject = "ACK ${mail.ref}: ${mail.subject}".take(240),
            body = "ACK ${mail.ref}: ${asked.level.label}" + if (comment.isBlank()) "" else "\n\n$comment",
            ref = mail.ref,
            ack = "R:" + AckMail.responseHeader(response, mail.ref))
        noteGiven(asked.requestId, response.at)
        AppData.records.append("AKG", me, mapOf("request" to asked.requestId,
            "ref" to mail.ref, "level" to asked.level.name,
            "to" to mail.from, "onBehalfOf" to onBehalfOf))
    }

    /** Builds a response to [requestId] as the reader's own act and signs it for [ref]. */
    private fun signed(requestId: String, ref: String, me: String, level: AckLevel,
                       comment: String, onBehalfOf: String): AckResponse {
        val (key, pub) = keys
        val now = System.currentTimeMillis()
        // The address is trimmed and lowercased before signing, so the signature covers the
        // normalised form.
        val base = AckResponse(requestId, me.trim().lowercase(), level, AckKind.SIGNED_TAP, now,
            comment.trim(), onBehalfOf.trim(), pub)
        // Signed over the response before its signature is set, then copied with the signature
        // added.
        return base.copy(signature = AckSignature.sign(key, ref, base))
    }

    // --- Receiving responses ---

    fun look(d: MessageDetail, ref: String?): AckMail.Outcome =
        runCatching {
            // Text falls back to the HTML as text, then to empty; a date of zero or less is
            // replaced by now.
            AckMail.process(register, d.fromAddress, d.subject, d.text ?: d.html?.let { htmlAsText(it) } ?: "",
                d.refHeaders, ref, { id -> Refs.allSeries().any { it.format.matches(id) } },
                d.date.takeIf { it > 0 } ?: System.currentTimeMillis())
        }.getOrDefault(AckMail.Outcome.Nothing).also {
            // Only a recorded response bumps the version; failures give Nothing.
            if (it is AckMail.Outcome.Recorded) version++
        }

    /** A network inbox mail may carry a response header; it is processed like a mail
     *  reply, correlated by its ref. */
    fun lookNet(mail: NetMail) {
        if (!mail.ack.startsWith("R:")) return
        runCatching {
            AckMail.process(register, Net.addressOf(mail.from), mail.subject, mail.body,
                mapOf("X-Eagle-Ack-Response" to mail.ack.removePrefix("R:")),
                mail.ref, { true }, mail.sentAt)
        }.onSuccess { if (it is AckMail.Outcome.Recorded) version++ }
    }

    /**
     * Runs while the desk is open: sends reminders/escalations once due and walks the
     * accounts for mail that answers an open request. Scans only the recent mail from
     * recipients still pending, so it stays light.
     */
    suspend fun watch() {
        while (true) {
            // Each step is caught separately so one failing neither skips the other nor ends the
            // loop.
            runCatching { followUps() }
            runCatching { scanReplies() }
            // Interval in minutes, at least 5: checkEvery 2 waits 5 × 60,000 = 300,000 ms.
            // Cancellation surfaces here, outside the catches, and ends the loop.
            kotlinx.coroutines.delay(MailPrefs.state.checkEvery.coerceAtLeast(5) * 60_000L)
        }
    }

    /**
     * In memory only and never cleared: each account/uid pair is looked at once per run, even when
     * opening it failed.
     */
    private val looked = mutableSetOf<String>()

    private suspend fun scanReplies() {
        // Requests stay of interest until 30 days past due (30 × 86,400,000 = 2,592,000,000 ms).
        val interesting = register.requests()
            .filter { it.due + 30L * 86_400_000 > System.currentTimeMillis() }
            .flatMap { r -> register.matrix(r)
                .filter { it.state != AckRegister.State.ACKNOWLEDGED }
                .map { it.recipient.key } }.toSet()
        if (interesting.isEmpty()) return
        for (account in Accounts.all()) {
            // Accounts without a stored password are skipped.
            val pass = runCatching { Accounts.password(account.id) }.getOrNull() ?: continue
            val recent = runCatching { MailEngine.recent(account, pass, 40) }
                .onFailure { if (it is CancellationException) throw it }.getOrDefault(emptyList())
            for (s in recent) {
                val key = "${account.id}|${s.uid}"
                if (!looked.add(key)) continue
                // Only the first address of the From line is matched against pending recipients.
                val from = Contacts.split(s.from).firstOrNull()?.second ?: continue
                if (from !in interesting) continue
                val d = runCatching {
                    // Opened without marking it seen, so the scan leaves the read state as it was.
                    MailEngine.open(account, pass, s.uid, markSeen = false, timeoutMs = 20_000)
                }.onFailure { if (it is CancellationException) throw it }.getOrNull() ?: continue
                // Correlate the reference first, then let look() record any response.
                val hit = RefTracking.find(d.refHeaders, d.subject, Refs.allSeries(),
                    Refs.register::refOfMessageId)
                look(d, hit?.ref)
            }
        }
    }

    /** Send the reminders and escalations that have fallen due. */
    private fun followUps() {
        // With no account nothing is sent or noted, so the actions stay due for the next pass.
        val default = Accounts.all().firstOrNull() ?: return
        for (action in register.dueActions()) {
            when (action) {
                is AckRegister.Action.Remind -> {
                    val r = action.request
                    // On-network recipients get the reminder as a network mail; the rest
                    // by normal mail.
                    val (onNet, onMail) = action.recipients.partition {
                        // With no network configured, every recipient goes by normal mail.
                        Net.network.isNotEmpty() && Net.isNetworkAddress(it.address) }
                    for (p in onNet)
                        // A network send failure is swallowed; the action is still noted as sent
                        // below.
                        runCatching { Net.send(to = p.address.substringBefore('@'),
                            subject = "Reminder: acknowledgement due [${r.ref}] ${r.subject}".take(240),
                            body = "Please acknowledge ${r.subject} (${r.ref}): ${r.level.label}, by ${java.text.SimpleDateFormat("d MMM yyyy").format(java.util.Date(r.due))}.",
                            ref = r.ref,
                            ack = AckMail.requestHeader(r.id, r.level, r.due, r.ref)) }
                    if (onMail.isNotEmpty()) {
                        // Send from the account that sent the original request, else the first account.
                        val sender = Accounts.all().firstOrNull {
                            it.email.equals(r.sentBy, ignoreCase = true) } ?: default
                        Outbox.add(Outbox.Item(
                            id = "",
                            accountId = sender.id,
                            to = onMail.joinToString(", ") { it.address },
                            cc = "",
                            bcc = "",
                            subject = "Reminder: acknowledgement due [${r.ref}] ${r.subject}".take(240),
                            body = "This is a reminder that ${r.subject} (${r.ref}) asks you to confirm: " +
                                "${r.level.label}, by ${java.text.SimpleDateFormat("d MMM yyyy").format(java.util.Date(r.due))}.\n\n" +
                                AckReplyParser.instruction(r.ref, r.level),
                            messageId = MailEngine.newMessageId(sender),
                            sendAt = System.currentTimeMillis(),
                            headers = RefTracking.headersFor(r.ref) +
                                ("X-Eagle-Ack" to AckMail.requestHeader(r.id, r.level, r.due, r.ref)),
                            from = sender.email,
                        ))
                    }
                }
                is AckRegister.Action.Escalate -> {
                    val r = action.request
                    val sender = Accounts.all().firstOrNull { it.email.equals(r.sentBy, ignoreCase = true) } ?: default
                    // With nobody to escalate to, the escalation goes back to the requester.
                    val to = action.to.ifEmpty { listOf(r.sentBy) }
                    val (onNet, onMail) = to.partition { Net.network.isNotEmpty() && Net.isNetworkAddress(it) }
                    val list = action.recipients.joinToString("\n") { "- ${it.name.ifBlank { it.address }} <${it.address}>" }
                    for (t in onNet)
                        runCatching { Net.send(to = t.substringBefore('@'),
                            subject = "Overdue acknowledgement [${r.ref}] ${r.subject}".take(240),
                            body = "Not yet acknowledged (${r.level.label}):\n\n$list",
                            ref = r.ref) }
                    if (onMail.isNotEmpty())
                        Outbox.add(Outbox.Item(
                            id = "",
                            accountId = sender.id, to = onMail.joinToString(", "),
                            cc = "",
                            bcc = "",
                            subject = "Overdue acknowledgement [${r.ref}] ${r.subject}".take(240),
                            body = "These recipients have not acknowledged ${r.subject} (${r.ref}, ${r.level.label}), " +
                                "due ${java.text.SimpleDateFormat("d MMM yyyy").format(java.util.Date(r.due))}:\n\n$list",
                            messageId = MailEngine.newMessageId(sender),
                            sendAt = System.currentTimeMillis(),
                            headers = RefTracking.headersFor(r.ref),
                            from = sender.email,
                        ))
                }
            }
            // Noted after queuing; if Outbox.add throws, followUps stops here and this action
            // stays due.
            register.noteSent(action)
            version++
        }
    }

    /** As Sender: records an acknowledgement for [recipient], accepted by the sender. */
    fun accept(req: AckRequest, recipient: String, note: String) {
        // Recorded as a reply-kind response with no signature, since the recipient did not sign
        // it.
        register.respond(AckResponse(req.id, recipient, req.level, AckKind.BY_REPLY,
            System.currentTimeMillis(), "Accepted by the sender" + if (note.isBlank()) "" else ": $note"))
        version++
    }

    /** Exports the given requests, one line per recipient, as CSV. */
    fun csv(list: List<AckRequest>): String {
        // Times are formatted in the default time zone.
        val f = java.text.SimpleDateFormat("yyyy-MM-dd HH:mm")
        // CSV field quoting: every field is wrapped in quotes and inner quotes are doubled.
        fun q(s: String) = "\"" + s.replace("\"", "\"\"") + "\""
        return "Request,Reference,Subject,Level,Sent,Due,Recipient,State,How,When,Comment\n" +
            list.joinToString("\n") { r ->
                register.matrix(r).joinToString("\n") { row ->
                    listOf(r.id, r.ref, r.subject, r.level.label, f.format(java.util.Date(r.sentAt)),
                        f.format(java.util.Date(r.due)), row.recipient.address,
                        row.state.name.lowercase(), row.response?.kind?.label ?: "",
                        row.response?.at?.let { f.format(java.util.Date(it)) } ?: "",
                        row.response?.comment ?: "").joinToString(",") { q(it) }
                }
            }
    }
}
