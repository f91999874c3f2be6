/*
 * Checks what Ask AI sends and masks, and which account a send uses. AssistantSession turns a
 * question into a pending card, and only confirm(true) makes TwoBoxes record the send. With two
 * accounts and none named, the first account sends. The AiGuard.mask cases show that ID and bank
 * rules match token shapes, not keywords, and that amounts read a dot as grouping.
 */
package com.dalrerio.mail.core.ai

import com.dalrerio.mail.core.mail.Account
import com.dalrerio.mail.core.mail.MailQuery
import com.dalrerio.mail.core.mail.MessageDetail
import com.dalrerio.mail.core.mail.MessageSummary
import com.dalrerio.mail.core.mail.Provider
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test

/** Ask AI and the masking it promises: what the question sends, which account sends, what is masked. */
class AskAiPrivacyTest {
    private val ops = Account("a1", Provider.GMAIL, "Ops", "ops@fleet.example", "imap.example", 993, "smtp.example", 465)
    private val crew = Account("a2", Provider.GMAIL, "Crew", "crew@fleet.example", "imap.example", 993, "smtp.example", 465)

    /** Two accounts with AI on and nothing in them; sends are recorded. */
    private class TwoBoxes(override val accounts: List<Account>) : MailTools {
        val sent = mutableListOf<String>()
        override suspend fun search(account: Account, q: MailQuery) = emptyList<MessageSummary>()
        override suspend fun recent(account: Account, limit: Int) = emptyList<MessageSummary>()
        override suspend fun read(m: MessageSummary) = MessageDetail("", "", "", 0, "", null, emptyList())
        // Recorded as "from|to|body", so the test can check the sending account and the recipient.
        override suspend fun send(account: Account, to: String, subject: String, body: String) { sent += "${account.email}|$to|$body" }
        override suspend fun trash(items: List<MessageSummary>) = 0
        override suspend fun move(items: List<MessageSummary>, folder: String) = 0
        override suspend fun unsubscribe(m: MessageSummary) = ""
        override fun sendConcerns(account: Account, to: String, subject: String, body: String) = emptyList<OutgoingCheck.Concern>()
    }

    @BeforeEach fun setUp() = StandIn.use()

    @Test fun `with two accounts a send names no account, goes from the first, and the question goes masked`() = runBlocking {
        val box = TwoBoxes(listOf(ops, crew))
        val s = AssistantSession("sk-good", AiModel.FAST, box, "Ana", "PC")
        // The request carries a password and an IBAN. A missing card means the send found no
        // account.
        val card = s.ask("Send a mail to office@ship.example saying the portal password is Harbour77 and pay to DE89370400440532013000")
            .pending ?: error("no approval card: the send found no account")
        // No account is named, so the card sends from the first one.
        assertTrue(card.lines.contains("From: ops@fleet.example"), card.lines.toString())
        val text = card.lines.joinToString("\n")
        // Neither the password, in any case, nor the IBAN may appear on the card.
        assertFalse(text.contains("harbour77", true) || text.contains("DE89370400440532013000", true), text)
        assertTrue(text.contains("[password masked]"), text)
        // Only the approval sends, once, from ops to the named address.
        s.confirm(true)
        assertEquals(1, box.sent.size)
        assertTrue(box.sent.single().startsWith("ops@fleet.example|office@ship.example|"), box.sent.toString())
    }

    @Test fun `ID and bank rules mask ID-shaped tokens, not the words after the keyword`() {
        for (plain in listOf("Please send the passport copies of the joiners.", "The visa office is closed today.",
            "The swift reply from the agent came in.")) {
            // Sentences that merely contain passport, visa or swift stay untouched.
            assertEquals(plain, AiGuard.mask(plain).text)
        }
        // The number after "Passport no." and the "MUM 123456" after CDC are masked, and the
        // punctuation around them is kept.
        assertEquals("Passport no. [crew ID number masked], CDC: [crew ID number masked].",
            AiGuard.mask("Passport no. Z1234567, CDC: MUM 123456.").text)
        // A SWIFT-shaped code after the keyword is masked as an account number.
        assertEquals("SWIFT: [account number masked]", AiGuard.mask("SWIFT: DEUTDEFF").text)
    }

    @Test fun `a password after 'is' and a colon is masked, a card keeps the space after it, a grouping dot is no decimal point`() {
        // "is:" is skipped and the password after it is masked.
        assertEquals("password is: [password masked]", AiGuard.mask("password is: Harbour77").text)
        // A spaced card number is masked, and the space before "expires" is kept.
        assertEquals("Card [card number masked] expires soon", AiGuard.mask("Card 4111 1111 1111 1111 expires soon").text)
        // In "1.700" the dot groups thousands, so the amount is 1700.
        assertEquals(listOf(java.math.BigDecimal("1700")), AiGuard.amounts("Agency fee EUR 1.700").map { it.value })
    }
}
