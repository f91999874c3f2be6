/*
 * Builds a desktop card that hands this PC's mail accounts, signatures and contacts to a tablet on
 * the local network. TabletSetupCard picks the first local address and makes a code, then runs
 * TabletSetup.serve on the IO dispatcher. Serve reports its port through onListening, which fills
 * the ticket shown as a QR and as text, and it is given a lambda that reads the stop flag set by
 * the Stop button. When serve returns, the ticket is cleared and the result picks the closing
 * status. bundle assembles what is sent, using the travels rule to split accounts into those
 * carrying a stored password and those that stay.
 */
package com.dalrerio.mail.desktop

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp

import com.dalrerio.mail.core.mail.Account
import com.dalrerio.mail.core.mail.SignIn
import com.dalrerio.mail.core.net.TabletSetup

import java.net.InetAddress

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Sets up a tablet from the desk.
 *
 * Makes a code, shows it as a QR and as text to type, and serves this PC's
 * accounts, their signatures and the contacts to one tablet on the local network.
 */
@Composable
fun TabletSetupCard() {
   // A null ticket means no code is live, so the card shows Make a code; otherwise it shows the QR
   // and Stop.
   var ticket by remember { mutableStateOf<TabletSetup.Ticket?>(null) }
   var status by remember { mutableStateOf<String?>(null) }
   // Read by serve through a lambda; it also decides whether a false result reads as Stopped or as
   // an expired code.
   var stop by remember { mutableStateOf(false) }
   val admin = LocalAdmin.current
   val scope = rememberCoroutineScope()

   Card(Modifier.fillMaxWidth()) {
      Column(Modifier.padding(20.dp)) {
         Text("Set up a tablet from this PC", style = MaterialTheme.typography.titleMedium)
         Text(
            "Moves this PC's mail accounts, their signatures and your contacts to an Eagle Mail tablet on the same " +
               "Wi-Fi or office network, so nobody types an app password twice. On the tablet: Add account, then Set up from a PC.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
         )
         // The list is remembered once per card, while going and staying are recomputed from it.
         // For example, three accounts with one lacking a stored password give going 2 and one
         // address in staying.
         val all = remember { Accounts.all() }
         val going = all.count { it.travels }
         val staying = all.filterNot { it.travels }.map { it.email }
         Text(
            buildString {
               append("$going ${if (going == 1) "mailbox goes" else "mailboxes go"} to the tablet.")
               if (staying.isNotEmpty()) {
                  append(
                     " These stay on this PC, so sign in to them on the tablet itself: " +
                        staying.joinToString() + " (signed in on the provider's page or given by passkey).",
                  )
               }
            },
            modifier = Modifier.padding(top = 6.dp),
            style = MaterialTheme.typography.bodySmall,
         )
         Spacer(Modifier.height(10.dp))

         val t = ticket
         if (t == null) {
            Button(onClick = {
               admin.run("Setting up a tablet from this PC") {
                  // Only the first address is used, and it is captured before serving so the
                  // ticket can name the host.
                  val host = Net.localAddresses().firstOrNull()
                  if (host == null) {
                     // The QR cannot carry what the tablet cannot reach.
                     status = "This PC is not on a local network. Connect it to the office Wi-Fi or network first."
                     return@run
                  }
                  val code = TabletSetup.newCode()
                  // Reset here so that a Stop from an earlier session does not end the new one at
                  // once.
                  stop = false
                  status = "Starting…"
                  scope.launch {
                     // Serve runs off the main thread; if it throws, the message goes into status
                     // and the result becomes null.
                     val ok = withContext(Dispatchers.IO) {
                        runCatching {
                           TabletSetup.serve(
                              code = code,
                              bundle = ::bundle,
                              onListening = { port ->
                                 ticket = TabletSetup.Ticket(host, port, code)
                                 status = "Waiting for the tablet. The code works for five minutes, for one tablet."
                              },
                              stop = { stop },
                           )
                        }.getOrElse { status = "Couldn't start: ${it.message}"; null }
                     }
                     // Cleared whatever the outcome, which brings back the Make a code button.
                     ticket = null
                     status = when (ok) {
                        // The count comes from composition time, not from what bundle later sent.
                        true -> if (going > 0) {
                           "Done: the tablet has ${if (going == 1) "the account" else "the $going accounts"}" +
                              (if (staying.isNotEmpty()) " (and the list of those to sign in to there)" else "") + "." +
                              " It tests each one before saving it."
                        } else {
                           "Done, but no mailbox went: none on this PC uses an app password. Sign in to them on the tablet itself; the contacts went."
                        }
                        // False covers both a stop and a code that ran out; the stop flag tells
                        // them apart.
                        false -> if (stop) "Stopped." else "The code ended without a tablet. Make a new one when the tablet is ready."
                        // Null keeps the error text already written by getOrElse.
                        null -> status
                     }
                  }
               }
            }) { Text("Make a code") }
         } else {
            Row(horizontalArrangement = Arrangement.spacedBy(20.dp), verticalAlignment = Alignment.CenterVertically) {
               // The same 220 is passed to qrImage and used as the displayed size in dp.
               Image(qrImage(t.text, 220), "Code for the tablet to photograph", modifier = Modifier.size(220.dp))
               Column {
                  Text("Photograph this with the tablet, or type:", style = MaterialTheme.typography.bodyMedium)
                  SelectionContainer {
                     Text(
                        "${t.host}:${t.port}  ${t.typed}",
                        style = MaterialTheme.typography.titleMedium.copy(fontFamily = FontFamily.Monospace),
                     )
                  }
                  Spacer(Modifier.height(8.dp))
                  OutlinedButton(onClick = { stop = true }) { Text("Stop") }
               }
            }
         }
         status?.let { msg ->
            CueOn(msg)
            Text(msg, modifier = Modifier.padding(top = 8.dp), style = MaterialTheme.typography.bodySmall)
         }
      }
   }
}

/** An account makes the trip by carrying its stored password with it. */
private val Account.travels: Boolean
   get() = signIn == SignIn.PASSWORD && access == null && Accounts.password(id) != null

/** What the tablet receives: the accounts that travel with their signatures, the contacts and the accounts left behind. */
internal fun bundle(): TabletSetup.Bundle {
   // Signatures are looked up by account id; an account without one sends an empty string.
   val sigs = MailPrefs.state.signatures
   // The accounts that stay on this PC.
   val stayed = Accounts.all().filterNot { it.travels }.map { it.email }
   // If the host name lookup throws, the name falls back to "PC"; if reading contacts throws, they
   // fall back to empty vCard text.
   return TabletSetup.Bundle(
      pcName = runCatching { InetAddress.getLocalHost().hostName }.getOrDefault("PC"),
      accounts = Accounts.all().filter { it.travels }.mapNotNull { a ->
         val pw = Accounts.password(a.id) ?: return@mapNotNull null
         TabletSetup.AccountItem(
            email = a.email,
            label = a.label,
            provider = a.provider.name,
            imapHost = a.imapHost,
            imapPort = a.imapPort,
            imapTls = a.imapTls.name,
            smtpHost = a.smtpHost,
            smtpPort = a.smtpPort,
            smtpTls = a.smtpTls.name,
            password = pw,
            signature = sigs[a.id].orEmpty(),
         )
      },
      contactsVcf = runCatching { Organiser.people.vcards() }.getOrDefault(""),
      stayed = stayed,
   )
}
