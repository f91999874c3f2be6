// Stand-in for Microsoft's and Google's sign-in: starts the testlab's OAuthLab on 127.0.0.1 and a
// GreenMail mailbox (MailLab) for the address it signs in, whose password is the lab's first access
// token ("access-1"; GreenMail takes the XOAUTH2 token as the password). Writes the settings that
// point Eagle Mail at both to target/oauth.settings (one line of -D options), prints the address to
// sign in as, and runs until stopped (Ctrl-C). The browser that approves the lab's page is xdg-open
// beside this file. One sign-in per start: a later or refreshed token is not that mailbox's password.

import com.dalrerio.mail.testlab.MailLab
import com.dalrerio.mail.testlab.OAuthLab
import java.io.File

fun main(args: Array<String>) {
    val email = args.firstOrNull() ?: "master@outlook.example"
    val auth = OAuthLab(email)
    val mail = MailLab()
    mail.addUser(email, "access-1")
    mail.deliver(email, email, "Welcome to the signed-in mailbox", "This mailbox runs on this machine.")
    File("target/oauth.settings").writeText(
        "-Deaglemail.oauth.lab=${auth.provider.tokenUrl.removeSuffix("/token")} " +
            "-Deaglemail.oauth.lab.mail=${mail.host}:${mail.imapsPort}:${mail.smtpsPort} " +
            "-Deaglemail.microsoft.client=${OAuthLab.CLIENT_ID} -Deaglemail.google.client=${OAuthLab.CLIENT_ID}\n",
    )
    println("Lab sign-in on ${auth.provider.authorizeUrl.removeSuffix("/authorize")}, mailbox on ${mail.host}:${mail.imapsPort} (IMAPS)")
    println("  sign in with Microsoft or Google as $email (settings in target/oauth.settings)")
    Runtime.getRuntime().addShutdownHook(Thread { mail.close(); auth.close() })
    Thread.currentThread().join()
}
