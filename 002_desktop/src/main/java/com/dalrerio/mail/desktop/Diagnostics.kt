/*
 * Runs one named self-check and turns it into a CheckResult. The check's label is looked up, and
 * then the id picks a branch. Most branches gather local facts, such as accounts, the hub
 * endpoint, hubs found on the network, the newest mail, list update times or the latest backup,
 * and pass them to the shared Checks functions for the verdict. Sign-in instead tries each
 * account's saved password. Any exception from a branch becomes a failed result with its message
 * redacted.
 */
package com.dalrerio.mail.desktop

import com.dalrerio.mail.core.backup.Backup
import com.dalrerio.mail.core.errors.CheckResult
import com.dalrerio.mail.core.errors.Checks
import com.dalrerio.mail.core.errors.Redact
import com.dalrerio.mail.core.mail.MailEngine
import com.dalrerio.mail.core.net.Discovery
import com.dalrerio.mail.core.organise.MailIndex
import kotlinx.coroutines.runBlocking

/**
 * The desktop's self-checks: runners over the shared [Checks] definitions.
 * Each one is a question with a plain verdict.
 */
object Diagnostics {

    /**
     * The title is read before the try block so the catch can still use it; an unknown id gives
     * the failed result "No such check".
     */
    fun run(id: String): CheckResult {
        val title = Checks.label(id)
        return try {
            when (id) {
                "mail-ports" -> {
                    // Each account adds two host-port pairs, IMAP then SMTP, so two accounts give
                    // four pairs.
                    val ports = Accounts.all().flatMap {
                        listOf(it.imapHost to it.imapPort, it.smtpHost to it.smtpPort)
                    }
                    Checks.ports(id, title, ports)
                }
                "port-7420" -> {
                    // A null endpoint means this PC has joined no network.
                    val ep = Net.hubEndpoint
                    if (ep == null) CheckResult(id, title, false,
                        "This PC is not on a network yet. Join one or become the Master's hub first.")
                    else Checks.port(id, title, ep.first, ep.second)
                }
                "discovery" -> {
                    // The 2_500 ms wait matches the "2.5 s" stated in the failure message.
                    val found = Discovery.find(7420, 2_500)
                    if (found.isEmpty()) CheckResult(id, title, false,
                        "No hub answered on this Wi-Fi or LAN in 2.5 s. Make sure the PC is on " +
                        "the same network as the hub; discovery does not cross a VPN. You can " +
                        "still connect by IP address.")
                    else CheckResult(id, title, true,
                        "Found " + found.joinToString("; ") { "${it.network} at ${it.host}:${it.port}" })
                }
                // Old mail only shows how long ago it came; a mail dated after this PC's clock is
                // the one sign of a clock that is behind.
                "clock" -> Checks.clock(
                    id, title,
                    System.currentTimeMillis(),
                    Organiser.index.page(MailIndex.Filter(folder = null), 0, 1)
                        .firstOrNull()?.date?.takeIf { it > System.currentTimeMillis() },
                )
                "lists" -> Checks.listsFresh(
                    id, title,
                    Sanctions.store.info().maxOfOrNull { it.updated } ?: 0L,
                    System.currentTimeMillis(),
                )
                "backup" -> {
                    val latest = Backups.points().firstOrNull()
                    Checks.backupReadable(
                        id, title,
                        latest?.file?.name,
                        {
                            // If there is no backup, latest!! throws, and the catch below reports
                            // a failed check. The integer division gives whole MB: 3,000,000 bytes
                            // shows as 2 MB.
                            val h = Backup.header(latest!!.file.readBytes())
                            "made by version ${h.appVersion}, ${latest.file.length() / 1_048_576} MB"
                        },
                    )
                }
                "sign-in" -> signIn(id, title)
                else -> CheckResult(id, title, false, "No such check")
            }
        } catch (e: Throwable) {   // any failure inside a check is reported as a failed check
            // When the exception has no message, its class's simple name is redacted and shown
            // instead.
            CheckResult(id, title, false,
                "The check itself failed: ${Redact.text(e.message ?: e.javaClass.simpleName)}")
        }
    }

    private fun signIn(id: String, title: String): CheckResult {
        val accounts = Accounts.all()
        if (accounts.isEmpty()) return CheckResult(id, title, false, "No mail accounts set up yet")
        val lines = accounts.map { a ->
            val pw = Accounts.password(a.id)
            when {
                pw == null -> "${a.email}: no saved password on this PC"
                else -> try {
                    // runBlocking holds the calling thread until the sign-in test ends, so
                    // accounts are tried one after another.
                    runBlocking { MailEngine.test(a, pw) }
                    "${a.email}: signed in"
                } catch (e: Throwable) {
                    "${a.email}: ${MailEngine.describe(e)}"
                }
            }
        }
        // A single account without a saved password, or one failed sign-in, fails the whole check.
        val ok = lines.all { it.endsWith("signed in") }
        return CheckResult(id, title, ok, lines.joinToString("; "))
    }
}
