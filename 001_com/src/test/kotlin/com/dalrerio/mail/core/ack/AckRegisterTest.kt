/*
 * Runs the acknowledgement round trip. The sender registers a request and sends its header, and
 * the recipient parses it and answers by signed tap, reply or read receipt. AckMail.process then
 * books the answer on the register, and matrix, completion and dueActions read the result. The
 * register is lazy and reads the mutable now through its clocks, so tests move now to pass due
 * dates. A single EC key pair per test instance signs the responses, and its public key travels
 * Base64-encoded as the device field.
 */
package com.dalrerio.mail.core.ack

import com.dalrerio.mail.core.errors.EagleError
import com.dalrerio.mail.core.records.RecordChain
import com.dalrerio.mail.core.time.Clock
import java.io.File
import java.security.KeyPairGenerator
import java.security.PrivateKey
import java.security.spec.ECGenParameterSpec
import java.util.Base64
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** Acknowledgements through AckRegister and AckMail, in the call forms the desktop's AckDesk uses. */
class AckRegisterTest {
    @TempDir lateinit var dir: File

    /**
     * Read through the clock lambdas on every call, so assigning it moves the register's time.
     */
    private var now = 1_800_000_000_000L
    private val day = 86_400_000L
    /**
     * Lazy because the TempDir is injected after the instance is built. The lambdas read the
     * property itself, not a copy of its value.
     */
    private val register by lazy { AckRegister(RecordChain(File(dir, "records.jsonl"), Clock { now }), Clock { now }, AckMail::keyOf) }
    private val master = AckRecipient("Master@Nordic.example", "Capt. Lund", false)
    private val chief = AckRecipient("chief@ourline.com", "Chief Eng", true)

    /** AckDesk.ask: the request and the headers sent with the mail. */
    private fun ask(level: AckLevel = AckLevel.READ_UNDERSTOOD, escalateTo: List<String> = emptyList()) =
        register.request("OPS/2026-114", "Bunkering procedure", level, now + 10 * day, "ops@ourline.com",
            listOf(master, chief), escalateTo)

    /**
     * A P-256 key pair, and encoded gives the public key in the X.509 form that device carries.
     */
    private val keys = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()
    private val device = Base64.getEncoder().encodeToString(keys.public.encoded)

    /** AckDesk.signed: the reader's own response, signed for the ref. */
    private fun signed(asked: AckMail.Asked, me: String, ref: String, key: PrivateKey = keys.private): AckResponse {
        // The recipient is trimmed and lowercased first. The signature is made over the response
        // while its signature is still empty, together with the ref, and then copied in.
        val base = AckResponse(asked.requestId, me.trim().lowercase(), asked.level, AckKind.SIGNED_TAP, now, "Noted", "", device)
        return base.copy(signature = AckSignature.sign(key, ref, base))
    }

    /**
     * Any text starting "OPS/" counts as a known ref, which is what makes OPS/2026-113 an OtherRef
     * below.
     */
    private fun process(from: String, subject: String, text: String, headers: Map<String, String>, ref: String?) =
        AckMail.process(register, from, subject, text, headers, ref, { it.startsWith("OPS/") }, now)

    @Test fun `asking registers the request and its header reads back on the recipient's side`() {
        val r = ask()
        // The request header plus the read-receipt headers, with Disposition-Notification-To
        // pointing back at the sender.
        val headers = mapOf("X-Eagle-Ack" to AckMail.requestHeader(r.id, r.level, r.due, r.ref)) + AckMail.readReceiptHeaders("ops@ourline.com")
        assertEquals(AckMail.Asked(r.id, AckLevel.READ_UNDERSTOOD, now + 10 * day, "OPS/2026-114"), AckMail.parseRequest(headers))
        assertEquals("ops@ourline.com", headers["Disposition-Notification-To"])
        // A lowercase ref still finds the request.
        assertEquals(listOf(r), register.forRef("ops/2026-114"))
        // A due date equal to now is refused.
        assertThrows(IllegalArgumentException::class.java) {
            register.request("OPS/1", "Late", AckLevel.RECEIVED, now, "ops@ourline.com", listOf(master))
        }
    }

    @Test fun `a signed tap by mail and by network is recorded, a forged or misaddressed one is not`() {
        val r = ask()
        // A lowercase header name still parses.
        val asked = AckMail.parseRequest(mapOf("x-eagle-ack" to AckMail.requestHeader(r.id, r.level, r.due, r.ref)))!!
        // By mail (AckDesk.acknowledgeMail, then look on the sender's side).
        val mail = mapOf("X-Eagle-Ack-Response" to AckMail.responseHeader(signed(asked, master.address, r.ref), r.ref))
        // Someone who was not asked gets Nothing, even with a valid signed header.
        assertEquals(AckMail.Outcome.Nothing, process("someone@else.example", "ACK", "", mail, null))
        // With ref null, the ref in the subject ties the mail to the request.
        assertEquals(AckMail.Outcome.Recorded(r.id, "master@nordic.example", AckKind.SIGNED_TAP),
            process(master.address, "ACK OPS/2026-114: Bunkering procedure", "", mail, null))
        // By network (acknowledgeNet's "R:" field, then lookNet), with whitespace a relay folded in.
        val forged = signed(asked, chief.address, r.ref, KeyPairGenerator.getInstance("EC").apply {
            initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair().private)
        // A failed signature throws rather than returning Nothing, and its code is "ACK-002".
        assertThrows(EagleError::class.java) {
            AckMail.process(register, chief.address, "ACK", "", mapOf("X-Eagle-Ack-Response" to AckMail.responseHeader(forged, r.ref)), r.ref, { true }, now)
        }.let { assertEquals("ACK-002", it.code.code) }
        // The network form prefixes "R:", which is stripped again before the header is handed
        // over.
        val net = "R:" + AckMail.responseHeader(signed(asked, chief.address, r.ref), r.ref)
        // The header is cut into 40-character pieces joined by CRLF and a space, as a folded
        // header arrives. process must still verify it.
        assertEquals(AckMail.Outcome.Recorded(r.id, "chief@ourline.com", AckKind.SIGNED_TAP),
            AckMail.process(register, chief.address, "ACK", "", mapOf("X-Eagle-Ack-Response" to net.removePrefix("R:").chunked(40).joinToString("\r\n ")), r.ref, { true }, now))
        // Both recipients have now answered with signed taps, so completion is 100.
        assertEquals(100, register.completion(r))
    }

    @Test fun `a read receipt is kept apart, an ACK ref reply acknowledges, another known ref is reported`() {
        val r = ask()
        val receipt = mapOf("Content-Type" to "multipart/report; report-type=disposition-notification; boundary=x")
        // The read receipt is booked as its own kind.
        assertEquals(AckMail.Outcome.Recorded(r.id, "master@nordic.example", AckKind.READ_RECEIPT),
            process(master.address, "Read: Bunkering procedure", "", receipt, "OPS/2026-114"))
        // A second identical receipt adds nothing.
        assertEquals(AckMail.Outcome.Nothing, process(master.address, "Read: Bunkering procedure", "", receipt, "OPS/2026-114"))
        // A receipt sets readReceiptAt but leaves the row PENDING, because it does not
        // acknowledge.
        register.matrix(r).first().let { assertEquals(AckRegister.State.PENDING, it.state); assertEquals(now, it.readReceiptAt) }

        // The text names a known ref that is not this request's, so it is reported, not booked.
        assertEquals(AckMail.Outcome.OtherRef("OPS/2026-113"), process(master.address, "Re: Bunkering", "ack OPS/2026-113", emptyMap(), null))
        // ACK with the ref in any case acknowledges, and text after the ref is allowed.
        assertEquals(AckMail.Outcome.Recorded(r.id, "master@nordic.example", AckKind.BY_REPLY),
            process(master.address, "Re: Bunkering", "ACK ops/2026-114, will do", emptyMap(), null))
        // Repeating the same reply adds nothing.
        assertEquals(AckMail.Outcome.Nothing, process(master.address, "Re: Bunkering", "ACK OPS/2026-114", emptyMap(), null))
        assertEquals(AckKind.BY_REPLY, register.matrix(r).first().response?.kind)
    }

    @Test fun `the who-has-it matrix derives pending, acknowledged and overdue, the rows the CSV prints`() {
        // Asks for WILL_COMPLY, so a weaker answer does not count.
        val r = ask(AckLevel.WILL_COMPLY)
        // Answers at READ_UNDERSTOOD, which is below WILL_COMPLY, so the master stays PENDING. The
        // spaced, upper-case address still maps to the master.
        register.respond(AckResponse(r.id, " MASTER@nordic.example", AckLevel.READ_UNDERSTOOD, AckKind.BY_REPLY, now))
        assertEquals(listOf(AckRegister.State.PENDING, AckRegister.State.PENDING), register.matrix(r).map { it.state })
        // Eleven days later, one day past due.
        now += 11 * day
        // A late answer at the asked level still acknowledges. The chief's unanswered row turns
        // overdue.
        register.respond(AckResponse(r.id, master.address, AckLevel.WILL_COMPLY, AckKind.BY_REPLY, now, "late but done"))
        val rows = register.matrix(r)
        assertEquals(listOf("acknowledged", "overdue"), rows.map { it.state.name.lowercase() })
        assertEquals(listOf("Acknowledged by reply", ""), rows.map { it.response?.kind?.label ?: "" })
        assertEquals("late but done", rows[0].response?.comment)
        // One of two recipients has acknowledged: 50.
        assertEquals(50, register.completion(r))
    }

    @Test fun `one reminder inside the window, one escalation past the date, for open recipients only`() {
        val r = ask(escalateTo = listOf("dpa@ourline.com"))
        // The chief has answered, so only the master stays open.
        register.respond(AckResponse(r.id, chief.address, AckLevel.WILL_COMPLY, AckKind.BY_REPLY, now))
        // Ten days before due, nothing is owed.
        assertEquals(emptyList<AckRegister.Action>(), register.dueActions())
        // One day before due is inside the reminder window.
        now = r.due - day
        val remind = register.dueActions().single() as AckRegister.Action.Remind
        assertEquals(listOf(master), remind.recipients)
        // noteSent records the reminder, so it is not offered again.
        register.noteSent(remind)
        assertEquals(emptyList<AckRegister.Action>(), register.dueActions())
        // One millisecond past due, an escalation names the open recipients and the escalateTo
        // addresses.
        now = r.due + 1
        val escalate = register.dueActions().single() as AckRegister.Action.Escalate
        assertEquals(listOf(master) to listOf("dpa@ourline.com"), escalate.recipients to escalate.to)
        register.noteSent(escalate)
        assertEquals(emptyList<AckRegister.Action>(), register.dueActions())
    }

    @Test fun `the sender accepts an acknowledgement by hand, only for someone asked`() {
        val r = ask()
        // AckDesk.accept
        register.respond(AckResponse(r.id, master.address, r.level, AckKind.BY_REPLY, now, "Accepted by the sender: by phone"))
        assertEquals(AckRegister.State.ACKNOWLEDGED, register.matrix(r).first().state)
        // An address that was not asked is refused, and so is an unknown request id.
        assertThrows(IllegalArgumentException::class.java) {
            register.respond(AckResponse(r.id, "stranger@else.example", r.level, AckKind.BY_REPLY, now))
        }
        assertThrows(IllegalArgumentException::class.java) {
            register.respond(AckResponse("AK-999999", master.address, r.level, AckKind.BY_REPLY, now))
        }
    }

    @Test fun `a voided request leaves the list and is chased no more`() {
        val r = ask()
        register.void(r.id, "ops@ourline.com", "Sent in error")
        // Even past due, a voided request yields no action.
        now = r.due + 1
        assertEquals(emptyList<AckRequest>(), register.requests())
        assertEquals(emptyList<AckRequest>(), register.forRef(r.ref))
        assertEquals(emptyList<AckRegister.Action>(), register.dueActions())
        // find still returns the voided request, though the lists leave it out.
        assertNotNull(register.find(r.id))
        assertNull(AckMail.parseRequest(emptyMap()))
        // After voiding, an ACK reply to the ref books nothing.
        assertTrue(process(master.address, "Re", "ACK OPS/2026-114", emptyMap(), null) == AckMail.Outcome.Nothing)
    }
}
