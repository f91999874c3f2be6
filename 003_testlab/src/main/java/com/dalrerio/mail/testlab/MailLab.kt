package com.dalrerio.mail.testlab

import com.dalrerio.mail.core.mail.Account
import com.dalrerio.mail.core.mail.MailEngine
import com.dalrerio.mail.core.mail.Tls
import com.icegreen.greenmail.util.GreenMail
import com.icegreen.greenmail.util.ServerSetup
import jakarta.mail.Message
import jakarta.mail.Session
import jakarta.mail.internet.InternetAddress
import jakarta.mail.internet.MimeMessage
import java.util.Properties

/**
 * The in-process mail laboratory. An in-memory mail server (GreenMail) on loopback
 * that speaks SMTP, IMAP, SMTPS and IMAPS, so the mailer stack runs against real
 * wire protocols without any outside network.
 */
class MailLab(val provider: Provider = Provider.ZOHO) : AutoCloseable {

    /**
     * Folder names per provider, which addUser pre-creates for each user. Yahoo differs in both
     * spam and drafts.
     */
    enum class Provider(val sent: String, val trash: String, val spam: String, val drafts: String) {
        GMAIL("[Gmail]/Sent Mail", "[Gmail]/Trash", "[Gmail]/Spam", "[Gmail]/Drafts"),
        ZOHO("Sent", "Trash", "Spam", "Drafts"),
        YAHOO("Sent", "Trash", "Bulk", "Draft"),
    }

    /**
     * Servers start during construction and bind before any port getter is read. close() stops
     * them.
     */
    private val greenMail = GreenMail(
        arrayOf(
            ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP),
            ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_IMAP),
            ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTPS),
            ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_IMAPS),
        ),
    ).apply { start() }

    /** Tell the engine it is talking to the lab servers. */
    init { MailEngine.setLabServers(true) }

    val host = "127.0.0.1"

    // Port 0 → OS-assigned free port, read back after start(). Never hardcoded, so
    // servers already running on the machine cannot cause a bind conflict.
    val smtpPort get() = greenMail.smtp.port
    /**
     * Plain ports carry SMTP and IMAP. startTlsAccount pairs them with STARTTLS.
     */
    val imapPort get() = greenMail.imap.port
    val smtpsPort get() = greenMail.smtps.port
    val imapsPort get() = greenMail.imaps.port

    /**
     * The provider parameter here is the core mail Provider type, not the lab's enum, and it
     * defaults independently of it. Ports default to the implicit-TLS servers.
     */
    fun account(
        address: String,
        provider: com.dalrerio.mail.core.mail.Provider = com.dalrerio.mail.core.mail.Provider.ZOHO,
    ): Account = Account(
        address, provider, address, address,
        host, imapsPort,
        host, smtpsPort,
    )

    /** A plaintext-then-STARTTLS account — exercises the engine's STARTTLS path. */
    fun startTlsAccount(address: String): Account = account(address).copy(
        imapPort = imapPort, imapTls = Tls.STARTTLS,
        smtpPort = smtpPort, smtpTls = Tls.STARTTLS,
    )

    /** Create a user and pre-create the provider's system folders. */
    fun addUser(address: String, password: String) {
        // The address serves as both email and login name.
        val user = greenMail.setUser(address, address, password)
        // Only create the folders that do not exist yet.
        val store = greenMail.managers.imapHostManager
        // Folder creation is skipped where a name already exists, so repeated calls for the same
        // user do not fail on an existing mailbox.
        listOf(provider.sent, provider.trash, provider.spam, provider.drafts).forEach { name ->
            if (store.getFolder(user, name) == null) store.createMailbox(user, name)
        }
    }

    /** Build a message and deliver it straight into a lab user's mailbox. */
    fun deliver(
        from: String,
        to: String,
        subject: String,
        body: String,
        headers: Map<String, String> = emptyMap(),
        box: String = to,
        html: String? = null,
        cc: String? = null,
    ): MimeMessage {
        // This session only builds the message. Nothing is sent through it.
        val session = Session.getInstance(Properties())
        val msg = MimeMessage(session).apply {
            setFrom(InternetAddress(from))
            setRecipient(Message.RecipientType.TO, InternetAddress(to))
            if (cc != null) setRecipients(Message.RecipientType.CC, InternetAddress.parse(cc))
            setSubject(subject)
            if (html != null) setContent(html, "text/html; charset=UTF-8")
            else setText(body, "UTF-8")
            // Custom headers go in after the fields above, so a same-named header replaces them.
            // saveChanges then recomputes headers such as Content-Type and Message-ID.
            headers.forEach { (k, v) -> setHeader(k, v) }
            saveChanges()
        }
        // Delivered directly to the user's store, bypassing SMTP.
        val user = greenMail.userManager.getUserByEmail(box)
            ?: error("No lab user $box")
        // box picks the receiving mailbox, so it can differ from the To address.
        user.deliver(msg)
        return msg
    }

    /** Everything that reached the SMTP server — the end-to-end send assertion. */
    fun sent(): List<MimeMessage> =
        greenMail.receivedMessages.filter { it.getHeader("Received") != null }

    override fun close() {
        greenMail.stop()
        MailEngine.setLabServers(false)
    }
}
