package com.dalrerio.mail.desktop

import androidx.compose.runtime.mutableStateOf
import com.dalrerio.mail.core.mail.Account
import com.dalrerio.mail.core.mail.MailEngine
import com.dalrerio.mail.core.mail.MessageSummary
import com.dalrerio.mail.core.mail.OAuth
import com.dalrerio.mail.core.mail.Provider
import com.dalrerio.mail.core.mail.Tls
import com.dalrerio.mail.core.organise.Action
import com.dalrerio.mail.core.organise.Condition
import com.dalrerio.mail.core.organise.Field
import com.dalrerio.mail.core.organise.Rule
import com.dalrerio.mail.core.organise.Rules
import com.dalrerio.mail.testlab.MailLab
import com.dalrerio.mail.testlab.OAuthLab
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import org.junit.jupiter.api.assertThrows

/** The Accounts and Rules jobs through the pieces their screens join, against the lab mail server. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class AccountsJobsTest {
    private lateinit var lab: MailLab

    @BeforeAll
    fun start() {
        // AppData keeps its files under the home folder; a fresh one per run.
        System.setProperty("user.home", Files.createTempDirectory("eaglemail-acct").toString())
        lab = MailLab()
    }

    @AfterAll
    fun stop() = lab.close()

    /** Runs submitAccount as AddAccount's Sign in button does; returns the gate, the error and whether onDone ran. */
    private fun signIn(address: String, password: String): Triple<AdminGate, String?, Boolean> {
        val admin = AdminGate()
        val error = mutableStateOf<String?>(null)
        var done = false
        runBlocking {
            submitAccount(
                Provider.CUSTOM, lab.imapsPort, lab.smtpsPort, admin, mutableStateOf(address),
                mutableStateOf(lab.host), mutableStateOf(lab.host), mutableStateOf(Tls.SSL), mutableStateOf(Tls.SSL),
                mutableStateOf(password), error, mutableStateOf(true), { done = true },
            )
        }
        return Triple(admin, error.value, done)
    }

    @Test
    fun `add by password is tested, then saved once the admin confirms, edited and removed`() {
        lab.addUser("mate@ship.example", "good")
        val (admin, error, doneBefore) = signIn("Mate@ship.example", "good")
        assertNull(error)
        assertFalse(doneBefore)
        // Held by the admin gate until confirmed; confirming stores it.
        admin.pending!!.second()
        val a = Accounts.all().single { it.id == "mate@ship.example" }
        assertEquals("Mate@ship.example", a.label)
        assertEquals("good", Accounts.password(a.id))

        // A new label with the password field empty keeps the password.
        val note = mutableStateOf<String?>(null)
        var closed = false
        runBlocking { saveEditedAccount(a, { closed = true }, mutableStateOf("  Mate  "), false, mutableStateOf(""), note, mutableStateOf(true)) }
        assertTrue(closed)
        assertEquals("Mate", Accounts.all().single { it.id == a.id }.label)
        assertEquals("good", Accounts.password(a.id))

        // A new password the server refuses is not saved.
        runBlocking { saveEditedAccount(a, {}, mutableStateOf("Other"), false, mutableStateOf("bad"), note, mutableStateOf(true)) }
        assertTrue(note.value!!.startsWith("Not saved: The server did not accept"))
        assertEquals("good", Accounts.password(a.id))

        val gate = AdminGate()
        gate.run("Removing the account ${a.email}") { Accounts.remove(a.id) }
        gate.pending!!.second()
        assertTrue(Accounts.all().none { it.id == a.id })
        assertNull(Accounts.password(a.id))
    }

    @Test
    fun `a wrong password shows the plain-English error and saves nothing`() {
        lab.addUser("bosun@ship.example", "right")
        val (admin, error, done) = signIn("bosun@ship.example", "wrong")
        assertEquals("The server did not accept the password for bosun@ship.example. ${Provider.CUSTOM.help}", error)
        assertNull(admin.pending)
        assertFalse(done)
        assertTrue(Accounts.all().none { it.id == "bosun@ship.example" })
    }

    @Test
    fun `the lab setting sends the Microsoft sign-in to OAuthLab and its mail servers`() {
        OAuthLab("cook@outlook.example").use { oauth ->
            System.setProperty("eaglemail.microsoft.client", OAuthLab.CLIENT_ID)
            System.setProperty("eaglemail.oauth.lab", oauth.provider.tokenUrl.removeSuffix("/token"))
            System.setProperty("eaglemail.oauth.lab.mail", "${lab.host}:${lab.imapsPort}:${lab.smtpsPort}")
            try {
                val p = OAuthConfig.providerFor(Provider.MICROSOFT)!!
                assertEquals(lab.imapsPort, p.imapPort)
                val tokens = OAuth.signIn(p, oauth::browser, waitMs = 10_000)
                assertEquals("cook@outlook.example", tokens.email)
                // Other providers stay unconfigured.
                assertNull(OAuthConfig.providerFor(Provider.YAHOO))
            } finally {
                System.clearProperty("eaglemail.oauth.lab"); System.clearProperty("eaglemail.oauth.lab.mail")
            }
        }
    }

    @Test
    fun `a rule's preview finds its mail and run now acts on it`() {
        lab.addUser("purser@ship.example", "pw")
        Accounts.add(lab.account("purser@ship.example"), "pw")
        lab.deliver("agent@port.example", "purser@ship.example", "Port call Rotterdam", "ETA Monday")
        lab.deliver("chandler@stores.example", "purser@ship.example", "Stores list", "Attached")
        val rule = Rule("r1", "Agent mail read", conditions = listOf(Condition(Field.FROM, value = "agent@")), actions = listOf(Action.MarkRead))

        val running = mutableStateOf<Pair<Rule, List<Triple<Account, String, List<MessageSummary>>>>?>(null)
        val looking = mutableStateOf(true)
        runBlocking { ruleMatchesAndStore(rule, running, looking) }
        assertFalse(looking.value)
        val matches = running.value!!.second
        assertEquals(listOf("Port call Rotterdam"), matches.flatMap { it.third }.map { it.subject })

        val note = mutableStateOf<String?>(null)
        runBlocking { runRuleNow(rule, matches, note) }
        assertEquals("Agent mail read: 1 marked.", note.value)
        val inbox = runBlocking { MailEngine.recent(lab.account("purser@ship.example"), "pw", 10, "INBOX") }
        assertEquals(mapOf("Port call Rotterdam" to true, "Stores list" to false), inbox.associate { it.subject to it.seen })

        // Blocking a sender saves one block rule that files their mail in the server's spam folder.
        val stores = inbox.single { it.subject == "Stores list" }
        repeat(2) { runBlocking { blockSenderToJunk(lab.account("purser@ship.example"), "pw", stores) } }
        assertEquals(listOf("chandler@stores.example"), Rules.blocked(Organiser.rules))
        assertEquals(Action.MoveTo("Spam"), Organiser.rules.single { it.blocks.isNotEmpty() }.actions.first())
    }

    @Test
    fun `plain words make a rule on this PC without the AI, and words it can't read ask the AI`() {
        val words = mutableStateOf("move mail from harbour to agents")
        val problem = mutableStateOf<String?>(null)
        val working = mutableStateOf(true)
        var made: Rule? = null
        runBlocking { runPlainWordsRule(words, { made = it }, problem, working, { listOf("Agents") }, { emptyList() }) }
        assertEquals(listOf(Condition(Field.FROM, com.dalrerio.mail.core.organise.Op.CONTAINS, "harbour")), made!!.conditions)
        assertEquals(listOf<Action>(Action.MoveTo("Agents")), made!!.actions)
        assertEquals("", words.value)
        assertFalse(working.value)

        // Words the phrase grammar can't read go to Claude, which this profile can't use: the words stay.
        words.value = "tidy up"
        made = null
        runBlocking { runPlainWordsRule(words, { made = it }, problem, working, { emptyList() }, { emptyList() }) }
        assertNull(made)
        assertEquals("tidy up", words.value)
        assertFalse(problem.value.isNullOrBlank())
    }
    @Test
    fun `old mail comes in under Imported, a copy goes out to a file, and a mailbox moves into an account`() {
        lab.addUser("chief@ship.example", "pw")
        val a = lab.account("chief@ship.example")
        Accounts.add(a, "pw")
        val home = Files.createTempDirectory("eaglemail-files").toFile()
        val eml = java.io.File(home, "old.eml").apply {
            writeText("From: office@line.example\r\nTo: chief@ship.example\r\nSubject: Old survey\r\nMessage-ID: <old-1@line.example>\r\n\r\nFrom last year.\r\n")
        }
        val result = mutableStateOf("")
        val busy = mutableStateOf(true)
        runBlocking { ImportMailCoroutine(a, eml, mutableStateOf(""), result, busy).execute() }
        assertEquals("Done: 1 mail filed under Imported.", result.value)
        assertFalse(busy.value)

        val copy = java.io.File(home, "copy.zip")
        val saved = mutableStateOf<String?>(null)
        runBlocking { runExportMailCard(a, copy, null, mutableStateOf(""), saved, mutableStateOf(true)) }
        assertEquals("Done: 1 mail saved to ${copy.path}.", saved.value)
        assertEquals(1, com.dalrerio.mail.core.mail.MailImport.read(copy).count())

        // The old mailbox moves into the new account.
        lab.addUser("old@ship.example", "oldpw")
        lab.deliver("pilot@harbour.example", "old@ship.example", "Berth notice", "Berth 4")
        val old = lab.account("old@ship.example")
        val first = runBlocking {
            MailboxMoves.move(old, a, "pw", null, null, "oldpw", com.dalrerio.mail.core.mail.MailboxMove.Progress(old.email, a.email)) {}
        }
        assertTrue(first.done)
        assertEquals(1, first.moved)
        assertNull(first.firstError)
        val inbox = runBlocking { MailEngine.recent(a, "pw", 10, "INBOX") }
        assertEquals(listOf("Berth notice"), inbox.map { it.subject })
    }

    @Test
    fun `an account list that can't be read is kept, not overwritten by the next add`() {
        val f = java.io.File(AppData.dir, "accounts.json")
        val before = f.takeIf { it.exists() }?.readBytes()
        try {
            f.writeText("""[{"id":"old@ship.example","provider":"NOT_YET_KNOWN","imapPort":993,"smtpPort":465}]""")
            assertThrows<Exception> { Accounts.add(lab.account("cadet@ship.example"), "pw") }
            assertTrue(f.readText().contains("old@ship.example"))
        } finally { if (before != null) f.writeBytes(before) else f.delete() }
    }

    @Test
    fun `a zip entry ending in Mbox files under its folder name`() {
        val zip = java.io.File(Files.createTempDirectory("eaglemail-zip").toFile(), "old.zip")
        java.util.zip.ZipOutputStream(zip.outputStream()).use { z ->
            z.putNextEntry(java.util.zip.ZipEntry("Work/Inbox.Mbox"))
            z.write("From a@b.example Mon Jan 1 00:00:00 2026\r\nSubject: Hi\r\n\r\nx\r\n".toByteArray())
        }
        assertEquals(listOf("Work/Inbox"), com.dalrerio.mail.core.mail.MailImport.read(zip).map { it.folder }.toList())
    }
}
