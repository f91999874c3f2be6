// Stand-in for a provider's IMAP/SMTP servers: starts GreenMail on 127.0.0.1 through the testlab's
// MailLab, adds the users named on the command line (address:password; two by default), puts a
// first mail in each inbox and prints the settings to type into Eagle Mail's "Other (IMAP)"
// provider. Start the program with -Deaglemail.mail.lab=true so it trusts the lab's certificate
// (on loopback only). Runs until stopped (Ctrl-C).

import com.dalrerio.mail.testlab.MailLab

fun main(args: Array<String>) {
    val users = args.toList().ifEmpty { listOf("captain@ship.example:lab", "office@ship.example:lab") }
        .map { it.substringBefore(':') to it.substringAfter(':', "lab") }
    val lab = MailLab()
    for ((address, password) in users) {
        lab.addUser(address, password)
        lab.deliver(users.last().first, address, "Welcome to the lab mailbox", "This mailbox runs on this machine.")
    }
    println("Lab mail server on ${lab.host}")
    println("  IMAP SSL/TLS port ${lab.imapsPort}, SMTP SSL/TLS port ${lab.smtpsPort}")
    println("  (plain IMAP ${lab.imapPort}, plain SMTP ${lab.smtpPort})")
    users.forEach { (a, p) -> println("  user $a  password $p") }
    Runtime.getRuntime().addShutdownHook(Thread { lab.close() })
    Thread.currentThread().join()
}
