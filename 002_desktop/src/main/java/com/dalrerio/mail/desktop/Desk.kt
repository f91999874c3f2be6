/*
 * Shows and tracks the shared desk: mail to role addresses that nobody has answered, with who has
 * claimed each message. The Desk object decides whether the feature is on, which addresses count
 * as desks, and reads or writes claims through MailEngine using each account's stored password.
 * DeskScreen first lists open items to learn which (account, folder) inboxes to ask for claims,
 * then stores the claims in state, and that state change lists the items again with their claims
 * attached. Network desk items come separately from the Net flows. A refresh counter forces both
 * lists to be rebuilt after reading, replying or saving the reply hours.
 */
package com.dalrerio.mail.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.dalrerio.mail.core.mail.MailEngine
import com.dalrerio.mail.core.mail.MessageSummary
import com.dalrerio.mail.core.mail.SharedDesk
import com.dalrerio.mail.core.net.NetDesk
import com.dalrerio.mail.core.organise.MailIndex
import com.dalrerio.mail.core.plan.Feature
import com.dalrerio.mail.core.plan.PlanGate
import com.dalrerio.mail.core.text.Words
import java.text.SimpleDateFormat
import java.util.Date
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

object Desk {

    /**
     * SupervisorJob keeps one failed launch from cancelling the others, and jobs on this scope are
     * not tied to any screen, so a claim started on reply still runs after the view closes.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Any exception while reading the tier or profile turns the feature off instead of crashing
     * the caller.
     */
    fun on(): Boolean = runCatching {
        PlanGate.allows(AppData.tier(), AppData.profile, Feature.SHARED_DESK)
    }.getOrElse { false }

    /**
     * Lowercased so isDeskMail can match recipients without regard to case; rebuilt from Org on
     * every call.
     */
    fun desks(): Set<String> =
        Org.roleAddresses().map { it.lowercase() }.toSet()

    /**
     * Uses AppData.user unless it is blank or throws, then the part before '@' of the first
     * account's email, and "someone" when there is no account.
     */
    fun me(): String = runCatching { AppData.user }.getOrDefault("").ifBlank {
        Accounts.all().firstOrNull()?.email?.substringBefore('@') ?: "someone"
    }

    /**
     * on() is checked first, so desks() is not built when the feature is off; one matching
     * recipient is enough.
     */
    fun isDeskMail(m: MessageSummary): Boolean =
        on() && m.recipients.any { desks().contains(it.lowercase()) }

    /**
     * Returns at once and never reports failure: a missing account, a missing password or an error
     * from MailEngine means no claim is written.
     */
    fun claimOnReply(m: MessageSummary) {
        if (!isDeskMail(m)) return
        scope.launch {
            val acct = Accounts.all().firstOrNull { it.id == m.accountId } ?: return@launch
            val pw = runCatching { Accounts.password(acct.id) }.getOrNull() ?: return@launch
            // The claim is recorded under me(), the same name DeskBand later compares against
            // after normalising it.
            runCatching { MailEngine.claim(acct, pw, m.uid, me(), m.folder) }
        }
    }

    /** the current claim on this message, if someone has taken it. */
    suspend fun claimOf(m: MessageSummary): SharedDesk.Claim? = withContext(Dispatchers.IO) {
        // Null here covers both "no claim" and "could not check", because a missing account,
        // password or failed lookup also gives null.
        val acct = Accounts.all().firstOrNull { it.id == m.accountId } ?: return@withContext null
        val pw = runCatching { Accounts.password(acct.id) }.getOrNull() ?: return@withContext null
        // The batch claims call is used with a single uid, and the result is picked out by that
        // uid.
        runCatching { MailEngine.claims(acct, pw, listOf(m.uid), m.folder)[m.uid] }.getOrNull()
    }

    /** desk threads that are open now. */
    fun open(now: Long = System.currentTimeMillis(),
             claims: Map<String, SharedDesk.Claim> = emptyMap()): List<SharedDesk.Item> = runCatching {
        // Passes every indexed message with the desk addresses, the reply window in hours and the
        // claims map, which must be keyed by MailIndex.keyOf; with the default empty map, items
        // come back without claims. Any exception gives an empty list.
        SharedDesk.open(Organiser.index.everything().map { it.first }, desks(), now,
            MailPrefs.state.deskReplyHours, Files::isOurs, { Organiser.index.conversationKey(it) }, claims,
            { MailIndex.keyOf(it) })
    }.getOrDefault(emptyList())

    /**
     * the same idea, read off the network mailbox. No claims and no agent to quote,
     * only the deadlines of its threads.
     */
    fun networkOpen(now: Long = System.currentTimeMillis()): List<NetDesk.Open> = runCatching {
        // With no network login there is nothing to show; return@runCatching leaves only the
        // lambda, so the empty list is the result.
        if (Net.myLogin.isEmpty()) return@runCatching emptyList()
        // Messages in the "Deleted" folder are left out; each mail is paired with its incoming
        // flag, and groups come from the second part of the directory.
        NetDesk.open(
            kept = Net.messages.value
                .filter { it.folder != "Deleted" }
                .map { it.mail to it.incoming },
            groups = Net.directory.value.second,
            me = Net.myLogin,
            now = now,
        )
    }.getOrDefault(emptyList())

    /** open desk threads whose clock has gone red. */
    fun overdue(now: Long = System.currentTimeMillis()): List<SharedDesk.Item> =
        if (!on()) emptyList() else open(now).filter { it.clock?.light == SharedDesk.Light.RED }
}

/**
 * What colour a row gets. No light means gray.
 */
private fun lightColour(l: SharedDesk.Light?) = when (l) {
    // Items without a clock get gray.
    null -> Color.Gray
    SharedDesk.Light.GREEN -> Color(0xFF2E7D32)
    SharedDesk.Light.AMBER -> Color(0xFFEF8F00)
    SharedDesk.Light.RED -> Color(0xFFC62828)
}

/**
 * The shared desk. Unanswered mail addressed to the role mailboxes,
 * coloured by how long it has been waiting, with who is replying to what.
 */
@Composable
fun DeskScreen(registerOn: Boolean, onCompose: (Draft) -> Unit) {
    // Used as a key below, so claims and items are rebuilt whenever the organiser's index changes.
    val ver = Organiser.version
    var claims by remember { mutableStateOf<Map<String, SharedDesk.Claim>>(emptyMap()) }
    // Bumped after every action that may change the desk, to rerun the effect and recompute both
    // lists.
    var refresh by remember { mutableStateOf(0) }

    /*
     * Claims are fetched once per (account, folder) inbox, for all of its
     * open uids together, then keyed by message.
     */
    LaunchedEffect(ver, refresh) {
        // Collected locally and assigned once at the end, so the screen recomposes once; an inbox
        // whose account, password or lookup fails simply leaves its items without a claim.
        val found = HashMap<String, SharedDesk.Claim>()
        Desk.open().groupBy { it.m.accountId to it.m.folder }.forEach { (k, list) ->
            val account = Accounts.all().firstOrNull { it.id == k.first } ?: return@forEach
            // The password is read off the main thread; no password skips the whole inbox.
            val pw = withContext(Dispatchers.IO) { runCatching { Accounts.password(account.id) }.getOrNull() } ?: return@forEach
            withContext(Dispatchers.IO) {
                runCatching {
                    MailEngine.claims(
                        account, pw, list.map { it.m.uid }, k.second,
                    )
                }.getOrNull()
            }?.forEach { (uid, c) ->
                list.firstOrNull { it.m.uid == uid }?.let { found[MailIndex.keyOf(it.m)] = c }
            }
        }
        // Assigning new claims changes a key of the remember below, so the list is rebuilt with
        // claims attached.
        claims = found
    }
    // Desk.open runs twice per cycle: once in the effect for grouping, once here with the claims
    // found.
    val items = remember(ver, claims, refresh) { Desk.open(claims = claims) }

    // The network's own desks.
    val netMail by Net.messages.collectAsState()
    val dir by Net.directory.collectAsState()
    // The collected flows are keys, so a new network message or directory change recomputes the
    // network list.
    val netItems = remember(netMail, dir, refresh) { Desk.networkOpen() }

    // Kept as text so partial input can be edited; the filter below allows only digits and at most
    // three of them, so at most 999.
    var hours by remember { mutableStateOf(MailPrefs.state.deskReplyHours.toString()) }
    var reading by remember { mutableStateOf<MessageSummary?>(null) }
    var readingNet by remember { mutableStateOf<MessageSummary?>(null) }

    // An open reader replaces the whole screen and returns before the list; the network reader is
    // checked first, so it wins if both are set.
    readingNet?.let { n ->
        Column(Modifier.fillMaxWidth().fillMaxHeight()) {
            TextButton(onClick = { readingNet = null; refresh++ }) { Text("Back to the desk") }
            NetReader(n, registerOn, onCompose) { label, f ->
                Net.change(listOf(n.folder.removePrefix("net:")), "Network message: $label", f)
                readingNet = null; refresh++
            }
        }
        return
    }

    reading?.let { r ->
        Column(Modifier.fillMaxWidth().fillMaxHeight()) {
            TextButton(onClick = { reading = null; refresh++ }) { Text("Back to the desk") }
            Reader(
                message = r,
                registerOn = registerOn,
                onCompose = onCompose,
                onDelete = { reading = null; refresh++ },
                onChange = { refresh++ },
                thread = Organiser.index.thread(r).ifEmpty { listOf(r) },
                onOpen = { reading = it },
            )
        }
        return
    }

    // Remembered so one formatter serves every row, giving dates such as "3 Mar 14:05".
    val fmt = remember { SimpleDateFormat("d MMM HH:mm") }
    Column(Modifier.verticalScroll(rememberScrollState())) {
        PageTitle("Shared desk")
        val desks = Desk.desks().joinToString(", ").ifEmpty { "your role addresses" }
        Text(
            "Mail to $desks that nobody has answered yet. Reply marks it as " +
                "yours for everyone on the mailbox for ${Words.n(30L, "minute")}.",
            style = MaterialTheme.typography.bodySmall,
        )
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(
                value = hours,
                onValueChange = { hours = it.filter(Char::isDigit).take(3) },
                label = { Text("Reply within (hours)") },
                modifier = Modifier.width(200.dp),
                singleLine = true,
            )
            OutlinedButton(onClick = {
                MailPrefs.update { s -> s.copy(deskReplyHours = hours.toIntOrNull() ?: 0) }
                refresh++
            }) { Text("Save") }
        }
        Spacer(Modifier.height(8.dp))

        // The network's desks, grouped by the group address they answer as.
        if (netItems.isNotEmpty()) {
            val title = AppData.profile.networkName.lowercase()
            Text("On the $title", style = MaterialTheme.typography.titleSmall, modifier = Modifier.padding(top = 10.dp))
            netItems.groupBy { it.group.address }.forEach { (address, boxes) ->
                Text(
                    "${Net.addressOf(address)} (${boxes.size})",
                    style = MaterialTheme.typography.labelLarge, modifier = Modifier.padding(top = 6.dp),
                )
                boxes.forEach { n ->
                    Row(
                        Modifier.fillMaxWidth().clickable {
                            // Only incoming messages with the same id are looked for; if none is
                            // found, the click does nothing.
                            Net.messages.value.firstOrNull { m -> m.incoming && m.mail.id == n.mail.id }
                                ?.let { readingNet = netSummary(it, Net.address) }
                        }.padding(vertical = 6.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The clock is worked out from the time of composition, so the colour only
                        // changes when the screen recomposes.
                        val clock = SharedDesk.clock(n.mail.sentAt, System.currentTimeMillis(), n.group.replyHours)
                        Box(Modifier.size(10.dp).clip(CircleShape).background(lightColour(clock?.light)))
                        Column(Modifier.weight(1f).padding(start = 10.dp)) {
                            Text(n.mail.subject.ifBlank { "(no subject)" }, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                            Text(
                                buildString {
                                    append(Net.addressOf(n.mail.from)); append(" · ")
                                    append(fmt.format(Date(n.mail.sentAt)))
                                    append(" · ").append(n.label)
                                    append(" · answer as ").append(Net.addressOf(address))
                                },
                                maxLines = 1,
                                style = MaterialTheme.typography.labelSmall,
                            )
                        }
                    }
                }
            }
        }

        // The setup hint shows only when there are neither role addresses nor network items;
        // otherwise "Nothing waiting" shows whenever the local list is empty, even beside network
        // items.
        if (Desk.desks().isEmpty() && netItems.isEmpty()) {
            Text(
                "No role addresses yet. Add them under Departments and admins, or as role addresses in Accounts.",
                style = MaterialTheme.typography.bodyMedium,
            )
        } else if (items.isEmpty()) {
            Text("Nothing waiting. Every mail to the desk has an answer.", style = MaterialTheme.typography.bodyMedium)
        }

        // groupBy keeps desks in the order of their first item.
        items.groupBy { it.desk }.forEach { (desk, list) ->
            Text("$desk (${list.size})", style = MaterialTheme.typography.titleSmall, modifier = Modifier.padding(top = 10.dp))
            list.forEach { d ->
                Row(
                    Modifier.fillMaxWidth().clickable { reading = d.m }.padding(vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Box(Modifier.size(10.dp).clip(CircleShape).background(lightColour(d.clock?.light)))
                    Column(Modifier.weight(1f).padding(start = 10.dp)) {
                        Text(d.m.subject.ifBlank { "(no subject)" }, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        Text(
                            buildString {
                                append(d.m.from); append(" · "); append(fmt.format(Date(d.m.date)))
                                d.clock?.let { append(" · ").append(it.label) }
                                d.claim?.let { append(" · ").append(it.who).append(" is replying") }
                            },
                            maxLines = 1,
                            style = MaterialTheme.typography.labelSmall,
                        )
                    }
                }
            }
        }
    }
}

/**
 * Shows who is replying to a message you are reading. Renders nothing
 * unless there is a live claim by someone else.
 */
@Composable
fun DeskBand(m: MessageSummary) {
    // Non-desk mail, and any mail while the feature is off, shows no band.
    if (!Desk.isDeskMail(m)) return
    // Keyed on the message, so a claim loaded for the previous message is not shown for the next.
    var claim by remember(m) { mutableStateOf<SharedDesk.Claim?>(null) }
    LaunchedEffect(m) { claim = Desk.claimOf(m) }
    // Nothing renders until claimOf answers, and nothing if it answers null.
    val c = claim ?: return
    val now = System.currentTimeMillis()
    // Expired claims are hidden; since now is read at composition, a band stays up until the next
    // recomposition.
    if (!c.live(now)) return
    // Runs of characters other than letters and digits become one space and the ends are trimmed,
    // so "ann.lee" becomes "ann lee"; compared without case, this hides the user's own claim.
    val me = Desk.me().replace(Regex("[^A-Za-z0-9]+"), " ").trim()
    if (c.who.equals(me, ignoreCase = true)) return
    Text(
        "${c.who} is replying to this (since ${SimpleDateFormat("HH:mm").format(Date(c.since))}). " +
            "Check with them before you answer, so the customer gets one reply.",
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.tertiary,
        fontWeight = FontWeight.SemiBold,
        modifier = Modifier.padding(vertical = 4.dp),
    )
}
