package com.dalrerio.mail.desktop

import com.dalrerio.mail.core.errors.EagleError
import com.dalrerio.mail.core.errors.ErrorCatalogue
import com.dalrerio.mail.core.mail.Account
import com.dalrerio.mail.core.mail.MailExport
import com.dalrerio.mail.core.mail.MessageSummary
import com.dalrerio.mail.core.mail.OutgoingAttachment
import com.dalrerio.mail.core.net.AskedOutside
import com.dalrerio.mail.core.net.DeviceIdentity
import com.dalrerio.mail.core.net.Discovery
import com.dalrerio.mail.core.net.GroupInfo
import com.dalrerio.mail.core.net.Handover
import com.dalrerio.mail.core.net.Hub
import com.dalrerio.mail.core.net.HubState
import com.dalrerio.mail.core.net.LegacyBridge
import com.dalrerio.mail.core.net.MemberClient
import com.dalrerio.mail.core.net.MemberInfo
import com.dalrerio.mail.core.net.MemberState
import com.dalrerio.mail.core.net.NetAddresses
import com.dalrerio.mail.core.net.NetFile
import com.dalrerio.mail.core.net.NetFiles
import com.dalrerio.mail.core.net.NetMail
import com.dalrerio.mail.core.net.OutsideMail
import com.dalrerio.mail.core.net.PairingInvite
import com.dalrerio.mail.core.net.SignInRule
import com.dalrerio.mail.core.net.Standby
import com.dalrerio.mail.core.net.Wire
import com.dalrerio.mail.core.plan.Profile
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import java.io.File
import java.io.OutputStream
import java.net.BindException
import java.net.DatagramSocket
import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.net.Socket
import java.util.Base64
import java.util.Collections
import java.util.Date
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import javax.jmdns.JmDNS
import javax.jmdns.ServiceInfo
import kotlin.jvm.internal.Ref

/**
 * The network in this running app.
 *
 * At most one role is live at a time: the Master's hub (on the Master's PC) or
 * a Member (paired to that hub). Holds both the live objects (to send through)
 * and the observable state the windows render.
 */
object Net {
    enum class Mode { NONE, MASTER, MEMBER }

    @Serializable
    data class Kept(
        val mail: NetMail,
        val incoming: Boolean,
        val note: String = "",
        val read: Boolean = false,
        val flagged: Boolean = false,
        val folder: String = "",
    ) {
        /** Unique per copy: one NetMail can be kept both as incoming and as outgoing. */
        val key: String get() = (if (incoming) "in:" else "out:") + mail.id
    }

    const val ARCHIVE = "Archive"
    const val DELETED = "Deleted"
    const val OLD = "Network archive"
    const val HANDOVER = "Handover"

    /**
     * ignoreUnknownKeys lets files with extra fields still load; encodeDefaults writes every
     * field.
     */
    internal val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
    }

    @Volatile
    var hub: Hub? = null
        private set

    @Volatile
    var member: MemberClient? = null
        private set

    /** The discovery beacon answering "find your hub" broadcasts (master only). */
    @Volatile private var discovery: DatagramSocket? = null

    val status = MutableStateFlow("")

    /**
     * Loaded once at start-up from this device's own mailbox; an unreadable file gives an empty
     * list.
     */
    val messages = MutableStateFlow<List<Kept>>(loadMail())

    /** Members and groups as the hub lists them. */
    val directory = MutableStateFlow<Pair<List<MemberInfo>, List<GroupInfo>>>(emptyList<MemberInfo>() to emptyList())

    /** This device as the hub sees it. */
    val me = MutableStateFlow<MemberInfo?>(null)

    /** [me], falling back to the copy saved on this PC. */
    fun meNow(): MemberInfo? = me.value ?: runCatching {
        // A copy found on disk is also put into [me].
        AppData.cipher.readText(meFile)
            ?.let { json.decodeFromString<MemberInfo>(it) }
    }.getOrNull()?.also { me.value = it }

    /** Outside mails per id -> (status, detail). */
    val outsideStates = MutableStateFlow<Map<String, Pair<String, String>>>(emptyMap())
    val asked = MutableStateFlow<List<AskedOutside>>(emptyList())
    val hubVersion = MutableStateFlow(0)
    val needsPassword = MutableStateFlow<String?>(null)
    /** Set once the Master has unpaired this PC. */
    val revoked = MutableStateFlow(false)

    /** How this Member reaches the hub: "" on the LAN, "vpn" or "relay" when remote. */
    val route = MutableStateFlow("")

    val routeBadge: String
        get() = when (route.value) {
            "vpn" -> "Remote, via VPN"
            "relay" -> "Remote, via mail relay"
            else -> ""
        }

    val welcomed = MutableStateFlow(0)

    internal val deviceIdentity: DeviceIdentity get() = identity()

    /**
     * A missing file or unknown text reads as NONE.
     */
    val mode: Mode
        get() = AppData.cipher.readText(modeFile)?.trim()
            ?.let { runCatching { Mode.valueOf(it) }.getOrNull() }
            ?: Mode.NONE

    private fun setMode(v: Mode) { AppData.cipher.writeText(modeFile, v.name) }

    fun checkPassword(password: String): SignInRule {
        if (mode != Mode.MEMBER) throw IllegalStateException("This PC is not on a network")
        val state = AppData.cipher.readText(memberFile)
            ?.let { json.decodeFromString<MemberState>(it) }
            ?: throw IllegalStateException("This PC is not paired")
        // Without a live session a client is built from the saved state only for this call; its
        // listener reacts to nothing.
        val m = member ?: MemberClient(state, identity(), {}, object : MemberClient.Listener {})
        return m.check(password)
    }

    /** Ask the hub to let this person start over. */
    fun askReset(): Wire.Reset {
        if (mode != Mode.MEMBER) throw IllegalStateException("This PC is not on a network")
        val state = AppData.cipher.readText(memberFile)
            ?.let { json.decodeFromString<MemberState>(it) }
            ?: throw IllegalStateException("This PC is not paired")
        val m = member ?: MemberClient(state, identity(), {}, object : MemberClient.Listener {})
        return m.askReset()
    }

    /** Restart the Member session with [password]. */
    fun signIn(password: String) {
        // The old session is closed first so two clients never run for this PC's own ID.
        member?.close(); member = null
        needsPassword.value = null
        startMember(null, password)
    }

    /** The login the desktop is running as. */
    val myLogin: String get() = roamingAs.value ?: when (mode) {
        Mode.MASTER -> "master"
        Mode.MEMBER -> member?.state?.loginId ?: ""
        Mode.NONE -> ""
    }

    /** The network name: ours as the Master's hub, otherwise the one this
     *  desktop joined. This is also the mail domain. */
    val network: String
        get() = hub?.state?.network ?: member?.state?.network ?: ""

    /** A network name suggested from this device's own setup (vessel,
     *  company or name), letters and digits only, plus ".com". */
    fun suggestedNetworkName(): String {
        val src = runCatching {
            val v = AppData.setup.current()
            v["vessel"] ?: v["company"] ?: v["name"] ?: ""
        }.getOrDefault("")
        // Only ASCII letters and digits survive: "M/V Northern Star" becomes "mvnorthernstar.com".
        // The 30-character cap is applied before ".com".
        val mid = src.lowercase()
            .replace(Regex("[^a-z0-9]+"), "")
            .take(30)
        return if (mid.isBlank()) "" else "$mid.com"
    }

    /** Keep only domain characters: letters, digits, hyphen and single dots.
     *  Leading dots are removed; a trailing dot is kept only when asked
     *  (typing in progress). */
    fun cleanNetworkName(raw: String, keepTrailingDot: Boolean = false): String {
        // Example: " ..Ship..Net. " gives "ship.net"; a trailing dot stays only with
        // keepTrailingDot.
        var s = raw.trim().lowercase().filter { it.isLetterOrDigit() || it == '-' || it == '.' }
        // The 40-character cap comes after the leading dots are removed and before the trailing
        // dot is.
        s = s.replace(Regex("\\.{2,}"), ".").trimStart('.').take(40)
        return if (keepTrailingDot) s else s.trimEnd('.')
    }

    /** Our full mail address: myLogin@network. */
    val address: String
        get() {
            val who = myLogin
            if (who.isEmpty()) return ""
            val domain = network
            return if (domain.isNotEmpty()) "$who@$domain" else who
        }

    /** A kept mail as an RFC 822 file. */
    fun asEml(k: Kept): ByteArray = MailExport.netEml(
        k.mail, addressOf(k.mail.from), addressOf(k.mail.to)
    )

    /** The network mailbox as one mbox export, oldest first; bare login IDs
     *  carry the domain. */
    fun exportMbox(out: OutputStream): Int {
        val w = MailExport.MboxWriter(out)
        for (k in messages.value.sortedBy { it.mail.sentAt }) {
            w.add(asEml(k), addressOf(k.mail.from), Date(k.mail.sentAt))
        }
        return w.count
    }

    /** Add the network domain to a bare login ID; pass through full addresses. */
    fun addressOf(login: String): String {
        return if (!login.contains('@') && network.isNotEmpty()) "$login@$network" else login
    }

    fun addressesOf(list: String): String =
        NetAddresses.addressesOf(list, network)

    fun fromLine(m: NetMail): String = NetAddresses.fromLine(m, network)

    /** Reply targets as (recipients, cc). */
    fun replyTargets(m: NetMail, incoming: Boolean, all: Boolean): Pair<String, String> =
        NetAddresses.replyTargets(m, incoming, all, address, network)

    /** Whether a typed recipient is a network ID: a bare login, or an address
     *  on this network's domain. */
    fun isNetworkAddress(to: String): Boolean {
        val a = to.trim().lowercase()
        return if (a.contains('@')) network.isNotEmpty() && a.endsWith("@${network.lowercase()}")
        else true
    }

    fun askBlock(seriesId: String, period: String): Boolean =
        member?.askBlock(seriesId, period) ?: false

    fun setPresence(presence: String) { member?.setPresence(presence) }

    /**
     * Setting null deletes the file.
     */
    var pendingInvite: PairingInvite?
        get() = runCatching { AppData.cipher.readText(pendingFile)?.trim()?.let(PairingInvite::parse) }.getOrNull()
        set(v) { if (v == null) pendingFile.delete() else AppData.cipher.writeText(pendingFile, v.uri) }
    private val pendingFile get() = File(AppData.dir, "net-join-pending.txt")

    internal val meFile get() = File(AppData.dir, "net-me.json")

    /**
     * A failure to record never stops the caller.
     */
    internal fun record(event: String, data: Map<String, String> = emptyMap()) =
        runCatching { AppData.records.append("NET", AppData.user, mapOf("event" to event) + data) }

    fun note(event: String, data: Map<String, String> = emptyMap()) = record(event, data)

    private val modeFile get() = File(AppData.dir, "net-mode.txt")
    private val certFile get() = File(AppData.dir, "net-device.cert")
    private val hubFile get() = File(AppData.dir, "net-hub.json")
    private val memberFile get() = File(AppData.dir, "net-member.json")
    private val mailFile get() = File(AppData.dir, "net-mail.json")
    private const val KEY = "net-device-key"

    const val ACCOUNT_ID = "ship-network"

    /* A separate network mailbox and member state for every ID signed in on
       top of this PC's own. */
    private fun roamStateFile(who: String) = File(AppData.dir, "net-member-${safeId(who)}.json")
    private fun roamMailFile(who: String) = File(AppData.dir, "net-mail-${safeId(who)}.json")

    val hubEndpoint: Pair<String, Int>?
        get() = when (mode) {
            Mode.MASTER -> "127.0.0.1" to 7420
            // An unreadable or missing member file gives no endpoint.
            Mode.MEMBER -> runCatching { json.decodeFromString<MemberState>(AppData.cipher.readText(memberFile)!!) }
                .getOrNull()?.let { it.host to it.port }

            Mode.NONE -> null
        }

    /** Read a sealed role file, or refuse with NET-008 when it cannot be read.
     *  A missing file gives [fresh]; null means the role must not start. */
    private fun <T> loadOrRefuse(file: File, read: (String) -> T, fresh: () -> T): T? {
        // No file yet means a first start, not an error.
        if (!file.exists()) return fresh()
        return try {
            // A file that exists but reads as null fails the !! and is refused like a corrupt one.
            read(AppData.cipher.readText(file)!!)
        } catch (e: Exception) {
            val err = ErrorCatalogue.find("NET-008")!!
            startProblem.value = "NET-008: ${err.message} ${err.fixSteps.first()}"
            status.value = "NET-008: ${err.message}"
            record("The network's file could not be read", mapOf("file" to file.name, "code" to "NET-008"))
            null
        }
    }

    /** Set when a role did not start; shown on the network selection screen. */
    val startProblem = MutableStateFlow<String?>(null)

    /** Re-establish the role from disk. Safe to call more than once. */
    @Synchronized
    fun start() {
        when (mode) {
            Mode.MASTER -> if (hub == null) startHub()
            Mode.MEMBER -> if (member == null) startMember(invite = null, password = Security.sessionPassword)
            Mode.NONE -> {}
        }
    }

    /** Make this PC the Master's hub under a network/domain. */
    fun becomeMaster(network: String) {
        if (mode != Mode.NONE) throw IllegalArgumentException("This PC is already on a network")
        // No hub without a plan that includes it.
        if (!LicenceState.hubAllowed())
            throw EagleError("LIC-004", "plan ${LicenceState.current()?.plan}")
        // A name that cleans to blank becomes "ship.com".
        val clean = cleanNetworkName(network).ifBlank { "ship.com" }
        AppData.cipher.writeText(hubFile, json.encodeToString(HubState.serializer(), HubState(clean)))
        setMode(Mode.MASTER)
        record("This PC became the Master's hub", mapOf("network" to clean))
        startHub()
    }

    private fun startHub() {
        // Also checked here: start() brings back a saved MASTER role.
        if (!LicenceState.hubAllowed()) {
            val why = ErrorCatalogue.find("LIC-004")!!.forProfile(AppData.profile)
            startProblem.value = "LIC-004: ${why.message} ${why.fixSteps[1]}"
            status.value = "LIC-004: ${why.message}"
            record("The hub did not start: the plan does not include it", mapOf("code" to "LIC-004"))
            return
        }
        // Missing file: a new hub state under the network name "ship".
        val state = loadOrRefuse(hubFile, { json.decodeFromString<HubState>(it) }, { HubState("ship") }) ?: return
        startProblem.value = null
        val id = identity()
        val h = Hub(
            state,
            id,
            {
                AppData.cipher.writeText(hubFile, json.encodeToString(HubState.serializer(), it))
                // Bumped after each save so windows re-render the hub's state.
                hubVersion.value++
                // The Master's own directory follows the hub's, as a member's follows its broadcasts (presence, names).
                if (roamingAs.value == null) directory.value = it.members.filter { m -> m.active }.map { m -> m.info } to it.groups
            },
            toMaster = { m -> keep(Kept(m, incoming = true)) },
            sendOutside = ::sendFromShipMailbox,
            event = { event, data ->
                record(event, data)
                // Every outside mail the Master decides is also logged as an approval.
                if (event == "Outside mail approved and sent" || event == "Outside mail returned") runCatching {
                    RecordsDesk.approvals.logDecided(
                        "Outside mail: " + (data["subject"] ?: ""),
                        "",
                        "To " + (data["to"] ?: ""),
                        addressOf(data["from"] ?: ""),
                        addressOf("master"),
                        event.endsWith("sent"),
                        (data["note"] ?: "").ifBlank { if (event.endsWith("sent")) "" else "returned" },
                        "outside-mail",
                    )
                    RecordsDesk.touched()
                }
            },
            lists = { Sanctions.shareLists() },
            shared = { NetShare.offered() },
            seats = { device, ask -> LicenceState.seatReply(device, ask) },
            company = { Company.payloads() },
            relayAddress = { Accounts.all().firstOrNull()?.email.orEmpty() },
            adminCode = { code -> Security.login.checkRemoteCode(code) },
            screen = { m ->
                runCatching {
                    Sanctions.screenOnce(
                        "outside:" + m.id, m.to, m.subject, m.body + "\n" + m.cc
                    ).joinToString(", ") { "${it.listed.name} (${it.listed.source.label})" }
                }.getOrDefault("")
            },
        )
        // A port already in use must show, not leave a hub that looks alive.
        runCatching { h.start(7420) }.onFailure { e ->
            val busy = e is BindException || (e.message ?: "").contains("in use", true)
            val err = ErrorCatalogue.find("NET-011")!!
            // Anything that is not a bind clash is reported as a firewall problem with the raw
            // message.
            status.value = if (busy) "NET-011: ${err.message}" else "Port 7420 is blocked: ${e.message}"
            startProblem.value = if (busy) "NET-011: ${err.message} ${err.fixSteps.first()}"
                else "Port 7420 could not be opened: ${e.message}. Allow Eagle Mail through the Windows firewall and try again."
            record("The hub did not start: port 7420",
                mapOf("code" to if (busy) "NET-011" else "", "detail" to (e.message ?: "")))
            return
        }
        // Set only after the port opened, so a failed start leaves hub null and start() tries
        // again.
        hub = h
        startSnapshotRoutine()
        startLegacy()
        MailLink.start()
        runCatching { SetupApply.crewFor(h) }
        // Answer "where is your hub?" broadcasts from devices joining by number.
        discovery = runCatching {
            // If the beacon cannot open, the hub still runs; devices then need the address typed
            // in.
            Discovery.answer(h.state.network, 7420, kind = if (AppData.profile == Profile.VESSEL) "ship" else "office")
        }.getOrNull()
        val where = localAddresses().joinToString { "$it:7420" }.ifBlank { "port 7420" }
        status.value = "Running on $where"
        // Inactive members are left out of the directory.
        directory.value = h.state.members.filter { it.active }.map { it.info } to h.state.groups
    }

    private val standbyKeyFile get() = File(AppData.dir, "net-standby.key")
    internal val standbyCopyFile get() = File(AppData.dir, "net-standby-copy.txt")

    val standbyReady: Boolean get() = standbyKeyFile.exists()

    /**
     * Set the Master's recovery passphrase: a new standby key is stored both
     * wrapped by the passphrase and as is, and a snapshot is sent at once.
     */
    // An update shared by the Master's PC is told once per version.
    private val updateTold get() = File(AppData.dir, "net-update-told.txt")

    internal fun tellUpdate() {
        val u = NetShare.forMe() ?: return
        // Told once per version; if the marker cannot be written, the same version is told again
        // next time.
        if (runCatching { updateTold.readText().trim() }.getOrNull() == u.version) return
        runCatching { updateTold.writeText(u.version) }
        val body = "Version ${u.version} is ready on the Master's PC. " +
            "Open About and updates to install it over the network."
        NewMail.add("Master's PC", "Update ${u.version} ready", Alerts.Go(Section.ABOUT))
        Alerts.show("Eagle Mail: update ready", body, Alerts.Go(Section.ABOUT))
    }

    /** The account an approved outside mail leaves from. Empty = the first account. */
    private val outsideFromFile get() = File(AppData.dir, "net-outside-from.txt")

    var outsideFrom: String
        get() = runCatching { AppData.cipher.readText(outsideFromFile)?.trim() }.getOrNull().orEmpty()
        set(v) {
            AppData.cipher.writeText(outsideFromFile, v)
            val who = Accounts.all().firstOrNull { it.id == v }?.email ?: v
            record("Approved outside mail leaves from another mailbox", mapOf("account" to who))
        }

    /** The mailbox approved outside mail leaves from: the chosen one, else
     *  the first. Null = no mailbox. */
    fun outsideAccount(): Account? {
        val all = Accounts.all()
        // A chosen account that no longer exists falls back to the first one.
        return all.firstOrNull { it.id == outsideFrom } ?: all.firstOrNull()
    }

    /** Send an approved outside mail from this PC's own mailbox with its files
     *  attached. Throws when there is no mailbox, no saved password, or the
     *  mail provider refuses. */
    internal fun sendFromShipMailbox(m: OutsideMail) {
        val acc = outsideAccount()
            ?: throw IllegalStateException(
                "Add the ${if (AppData.profile == Profile.VESSEL) "ship's" else "office's"} mailbox under Accounts first")
        val password = Accounts.password(acc.id)
            ?: throw IllegalStateException("The mailbox password is not saved on this PC")
        val files = m.files.map {
            OutgoingAttachment(it.name, it.mime, NetFiles.bytes(it))
        }
        // Blocks the calling thread until the provider answers; a failure propagates to the hub.
        runBlocking { sendFromShipMailbox(acc, password, m, files) }
    }

    /** Send as the Master through the hub on this PC. */
    fun sendAsMaster(to: String, subject: String, body: String, forwardOf: String = "", ref: String = "", ack: String = "", files: List<NetFile> = emptyList(), importance: Int = 0, cc: String = "", bcc: String = "", asGroup: String = "") {
        val h = hub ?: throw IllegalStateException("The hub is not running")
        keep(Kept(h.sendAsMaster(to, subject, body, files, forwardOf, ref, ack, importance, cc, bcc, asGroup), incoming = false))
    }

    /**
     * Example: "Chief_Eng" stays "chief_eng"; other characters are dropped and the result is cut
     * at 32.
     */
    private fun safeId(who: String) = who.lowercase().filter { it.isLetterOrDigit() || it in "._-" }.take(32)

    /** Join a network from its invite. [password] is the login's password. */
    fun join(invite: PairingInvite, password: String = "") {
        if (mode == Mode.MASTER) throw IllegalArgumentException("This PC is the Master's hub")
        // The mode is saved before starting, so a restart resumes as MEMBER even if pairing has
        // not finished.
        setMode(Mode.MEMBER)
        record("Joining the Master's network", mapOf("host" to invite.host))
        member?.close(); member = null
        // The last refusal goes with it, so the sign-in screen waits for this try's answer.
        needsPassword.value = null; status.value = ""
        startMember(invite, password)
        pendingInvite = null
    }

    private fun startMember(invite: PairingInvite? = null, password: String = "") {
        // A role file that cannot be read stops the start before any client exists.
        val s = loadOrRefuse(memberFile, { json.decodeFromString<MemberState>(it) }, { MemberState() })
            ?: return
        startProblem.value = null
        asked.value = s.asked
        val m = MemberClient(
            s,
            identity(),
            {
                AppData.cipher.writeText(memberFile, json.encodeToString(MemberState.serializer(), it))
                // While roaming, [asked] shows the other ID's list, so this PC's own updates are
                // only saved.
                if (roamingAs.value == null) asked.value = it.asked
            },
            NetMemberListener(),
        )
        // Set before pair/start so the first login already carries it.
        m.password = password
        member = m
        if (invite != null) m.pair(invite) else m.start()
        MailLink.start()
    }

    /** The Master unpaired this PC: close the session and wipe its network mail. */
    @Synchronized
    internal fun wipeAfterRevoke() {
        // Roaming ends first so its outbox is flushed and its mailbox unloaded before this PC's
        // own data is wiped.
        signOutRoaming("this PC was unpaired")
        member?.close(); member = null
        mailFile.delete()
        memberFile.delete()
        standbyCopyFile.delete()
        meFile.delete()
        me.value = null
        route.value = ""
        messages.value = emptyList()
        directory.value = emptyList<MemberInfo>() to emptyList()
        setMode(Mode.NONE)
        revoked.value = true
        record("This PC was unpaired by the Master; its network mail was wiped", emptyMap())
    }

    /** Send a mail through whatever session is active: a signed-in other ID,
     *  the Master's hub, or this PC's own Member session. */
    fun send(to: String, subject: String, body: String, forwardOf: String = "", ref: String = "", ack: String = "", despiteHits: Boolean = false, files: List<NetFile> = emptyList(), importance: Int = 0, cc: String = "", bcc: String = "", asGroup: String = "") {
        NetFiles.problem(NetFiles.size(files))?.let { throw IllegalArgumentException(it) }
        // Screened only when the Master forwards; despiteHits lets it through, but the send is
        // recorded.
        if (mode == Mode.MASTER && forwardOf.isNotEmpty()) {
            val hits = Sanctions.screenOnce("fwd:$forwardOf", "", subject, body)
            if (hits.isNotEmpty()) {
                if (!despiteHits) throw IllegalStateException(
                    "SANCTIONS: this mail names " +
                        hits.joinToString(", ") { "${it.listed.name} (${it.listed.source.label})" } +
                        ". Check it on the Sanctions page, or send it despite the hit.")
                record("Outside mail forwarded to an ID despite a sanctions hit", mapOf(
                    "to" to to,
                    "subject" to subject,
                    "hits" to hits.joinToString(", ") { it.listed.name },
                ))
            }
        }
        // Unlike the sanctions check, the payment shield has no override in this path.
        if (mode == Mode.MASTER && Shield.on()) {
            Shield.forwardConcern(body)?.let { why ->
                record("Forward to an ID stopped by the payment shield", mapOf("to" to to, "subject" to subject, "why" to why))
                throw IllegalStateException("PAYMENT SHIELD: $why. Check it by phone on the mail's red card first; after that it can go to crew.")
            }
        }
        // A signed-in other ID takes precedence over both roles, and its copy goes to that ID's
        // mailbox.
        roam?.let { r ->
            val mail = r.send(to, subject, body, files, forwardOf, ref, ack, importance, cc, bcc, asGroup)
            keep(Kept(mail, incoming = false), r.state.loginId)
            return
        }
        if (mode == Mode.MASTER) {
            sendAsMaster(to, subject, body, forwardOf, ref, ack, files, importance, cc, bcc, asGroup)
            return
        }
        val c = member ?: throw IllegalStateException("Not on a network")
        val mail = c.send(to, subject, body, files, forwardOf, ref, ack, importance, cc, bcc, asGroup)
        keep(Kept(mail, incoming = false))
        // Offline on the relay route: push it through the mail relay as well.
        if (!c.isOnline && route.value == "relay" && NetFiles.relayable(mail)) {
            // Daemon thread so send() returns at once and the relay never holds the app open.
            Thread({ MailLink.relayNow(mail, c.state.relayAddress) }, "eagle-relay")
                .apply { isDaemon = true }
                .start()
        }
    }

    fun canHandOver(): Boolean {
        val m = roam ?: member ?: return false
        // The master login never hands over.
        return m.isOnline && m.hubTakesHandover && m.state.loginId != "master"
    }

    /** Pack and send the mail with [notes] to the Master. Returns a status
     *  line, or throws with the hub's reason. */
    fun sendHandover(notes: String): String {
        val m = roam ?: member ?: throw IllegalStateException("Not on a network")
        // The name as the directory knows it, or the login ID.
        val name = when {
            roam != null -> roamMe.value?.name
            else -> meNow()?.name
        } ?: m.state.loginId
        // Taken from the mailbox on screen, which is the roaming ID's when one is signed in,
        // matching the session used above.
        val mails = messages.value
            .filter { it.folder != DELETED && it.folder != OLD }
            .map { it.mail }
        val pack = Handover.build(mails, name)
        val r = m.sendHandover(notes, pack)
        if (!r.ok) throw IllegalStateException(r.message)
        record("Handover pack sent", mapOf(
            "loginId" to m.state.loginId,
            "mails" to pack.mails.size.toString(),
            "leftOut" to pack.leftOut.toString(),
        ))
        // Example: "… 3 older messages did not fit."; one gives "message".
        return r.message + if (pack.leftOut > 0)
            " ${pack.leftOut} older message${if (pack.leftOut == 1) "" else "s"} did not fit." else ""
    }

    /** Resend a held outside mail through the active session. */
    fun retryOutside(id: String): Boolean = (roam ?: member)?.retryOutside(id) ?: false

    /** Withdraw a held outside mail. */
    fun forgetOutside(id: String) { (roam ?: member)?.forgetOutside(id) }

    /** Note on our own outgoing copy with this id that the hub refused it. */
    internal fun markRefused(id: String, code: String, reason: String) = runCatching {
        // Only our own outgoing copy is marked; its key is "out:" + id.
        if (messages.value.any { !it.incoming && it.mail.id == id }) {
            change(listOf("out:$id"), "Network message refused by the hub") {
                it.copy(note = "Not delivered ($code): $reason")
            }
        }
    }

    /** Send outside Eagle Mail via the hub, which holds it for approval first.
     *  Throws when not on a network. */
    fun askOutside(to: String, cc: String, subject: String, body: String, files: List<NetFile> = emptyList(), bcc: String = ""): OutsideMail {
        NetFiles.problem(NetFiles.size(files))?.let { throw IllegalArgumentException(it) }
        // The Master's own outside mail goes to the hub on this PC, which sends it at once from the ship's mailbox.
        val h = hub
        if (roam == null && mode == Mode.MASTER && h != null)
            return OutsideMail(java.util.UUID.randomUUID().toString(), "master", to, cc, subject, body, files, bcc = bcc)
                .also { h.outside("master", it) }
        val m = roam ?: member ?: throw IllegalStateException("Not on a network")
        return m.askOutside(to, cc, subject, body, files, bcc)
    }

    /** Role groups the active ID may send as. The Master may send as any. */
    fun sendAsGroups(): List<GroupInfo> {
        val groups = directory.value.second
        roam?.let { r ->
            if (!r.hubTakesMulti) return emptyList()
            // The master may use every role group; others only groups listing their login,
            // compared ignoring case.
            return groups.filter { g -> g.role && (r.state.loginId == "master" || g.members.any { it.equals(r.state.loginId, true) }) }
        }
        return when (mode) {
            Mode.MASTER -> groups.filter { it.role }
            // A hub that does not take multi-sender mail gives no groups.
            Mode.MEMBER -> if (member?.hubTakesMulti == true)
                groups.filter { g -> g.role && g.members.any { it.equals(member?.state?.loginId, true) } }
            else emptyList()
            Mode.NONE -> emptyList()
        }
    }

    val roamingAs = MutableStateFlow<String?>(null)
    val roamMe = MutableStateFlow<MemberInfo?>(null)

    @Volatile
    var roam: MemberClient? = null
        private set

    val roaming: Boolean get() = roamingAs.value != null

    /** The ID the main session runs as. */
    val ownLogin: String
        get() = when (mode) {
            Mode.MASTER -> "master"
            Mode.MEMBER -> member?.state?.loginId ?: ""
            Mode.NONE -> ""
        }

    /**
     * Open a separate live connection to the hub as another ID, leaving the
     * main session untouched. Reuses the hub this desktop already reaches.
     */
    fun signInAs(loginId: String, password: String) {
        val who = loginId.trim().lowercase().substringBefore('@')
        if (who.isEmpty() || password.isEmpty()) throw IllegalArgumentException("Type the login ID and its password")
        if (who == ownLogin) throw IllegalArgumentException("$who is this PC's own ID")
        val (host, port, fp) = when (mode) {
            // A hub port of 0 or less falls back to 7420.
            Mode.MASTER -> Triple("127.0.0.1", hub?.port?.takeIf { it > 0 } ?: 7420,
                hub?.fingerprint ?: throw IllegalStateException("The hub is not running"))
            Mode.MEMBER -> member?.state?.let { Triple(it.host, it.port, it.hubFingerprint) }
                ?: throw IllegalStateException("This PC is not connected to the network yet")
            Mode.NONE -> throw IllegalStateException("This PC is not on a network")
        }
        // Only one other ID can be signed in at a time; the previous one is closed before the new
        // one starts.
        signOutRoaming("another ID signed in")
        val saved = runCatching {
            json.decodeFromString<MemberState>(AppData.cipher.readText(roamStateFile(who))!!)
        }.getOrNull() ?: MemberState()
        // Only the non-connection fields come from the saved per-ID state; host, port, fingerprint
        // and network always follow the session this PC already has.
        val state = saved.copy(host = host, port = port, hubFingerprint = fp, loginId = who, network = network)
        // Completed with null once signed in, or with the reason it was refused.
        val answer = CompletableFuture<String?>()
        // The listener compares itself with [roam] through this holder, filled once the client
        // exists.
        val ref = Ref.ObjectRef<MemberClient>()
        val c = MemberClient(
            state,
            identity(),
            {
                AppData.cipher.writeText(roamStateFile(who), json.encodeToString(MemberState.serializer(), it))
                if (roamingAs.value == who) asked.value = it.asked
            },
            SignInListener(answer, who, ref),
            deviceName = "Eagle Mail desktop",
        )
        ref.element = c
        c.password = password
        c.start()
        // Wait for the hub's answer so a refused sign-in never leaves this PC roaming.
        val refused = runCatching { answer.get(20, TimeUnit.SECONDS) }
            .getOrElse { "The hub did not answer. Check this PC is connected to the network." }
        // A timeout, interruption or failed future also ends up here as reason text, so anything
        // but a clean "online" answer closes the client.
        if (refused != null) {
            c.close()
            record("Sign-in as another ID refused", mapOf("loginId" to who, "why" to refused.take(160)))
            throw IllegalStateException(refused)
        }
        // A hub without roaming support may still accept ordinary logins; only a master sign-in is
        // refused here.
        if (!c.hubRoams && who == "master") {
            c.close()
            throw IllegalStateException(
                "The hub PC runs an older Eagle Mail: update it first")
        }
        roam = c
        roamingAs.value = who
        asked.value = c.state.asked
        messages.value = loadMail(roamMailFile(who))
        status.value = "Signed in as ${addressOf(who)}"
        record("Another ID signed in on this PC", mapOf("loginId" to who))
    }

    /** End the other ID's session and return the desktop to this device's own ID. */
    @Synchronized
    fun signOutRoaming(why: String = "signed out") {
        // Not roaming: nothing to do.
        val c = roam ?: return
        val who = c.state.loginId
        // Held mail for that ID is pushed before the socket closes; a failure does not stop the
        // sign-out.
        runCatching { NetOutbox.sendNowFor(who) }
        c.close()
        roam = null
        roamingAs.value = null; roamMe.value = null
        asked.value = member?.state?.asked ?: emptyList()
        messages.value = loadMail() // back to this device's own mailbox
        hub?.let { h -> directory.value = h.state.members.filter { it.active }.map { it.info } to h.state.groups }
        status.value = if (member?.isOnline == true) "Connected as ${member?.state?.loginId}" else ""
        record("Another ID signed out on this PC", mapOf("loginId" to who, "why" to why))
    }

    /** Close every session and socket so the app can quit; nothing on disk changes. */
    fun shutDownForExit() {
        // Each step is guarded separately so one failure does not keep the others open.
        runCatching { signOutRoaming("Eagle Mail closed") }
        runCatching { stopLegacy() }
        runCatching { hub?.close() }
        runCatching { member?.close() }
    }

    /** Leave the network: close the sockets, delete the role files and move
     *  the network mail to the Network archive. */
    fun leave() {
        signOutRoaming("left the network")
        stopLegacy()
        legacyFile.delete()
        hub?.close(); hub = null
        standbyCopyFile.delete()
        discovery?.close(); discovery = null
        // Tell the hub we are gone before closing the socket; best-effort.
        member?.let { c -> runCatching { c.leave() } }
        member?.close(); member = null
        memberFile.delete()
        // Roaming ended above, so this archives this device's own mailbox.
        runCatching { archiveAll() }
        // Removes the per-ID sign-in states; the per-ID mailboxes (net-mail-*.json) stay.
        AppData.dir.listFiles { f -> f.name.startsWith("net-member-") && f.name.endsWith(".json") }
            ?.forEach { it.delete() }
        asked.value = emptyList()
        // Read before setMode(NONE), so the old role is recorded.
        record("Left the network", mapOf("was" to mode.name))
        meFile.delete(); me.value = null
        setMode(Mode.NONE)
        status.value = ""
    }

    /**
     * The Master-only bridge for v0.22 PCs on port 7421. It switches itself
     * off [LEGACY_DAYS] days after it was turned on.
     */
    const val LEGACY_DAYS = 90L

    private val legacyFile get() = File(AppData.dir, "net-legacy.txt")

    @Volatile
    var legacy: LegacyBridge? = null
        private set

    @Volatile private var mdns: JmDNS? = null

    val legacyOnSince: Long? get() = AppData.cipher.readText(legacyFile)?.trim()?.toLongOrNull()
    val legacyDaysLeft: Long? get() = legacyOnSince?.let {
        // Whole days, rounded down: turned on 89.5 days ago gives 90 - 89 = 1; at 90 days it is 0
        // and the bridge is switched off at the next start.
        LEGACY_DAYS - (System.currentTimeMillis() - it) / 86_400_000L
    }

    fun setLegacy(on: Boolean) {
        if (on) {
            AppData.cipher.writeText(legacyFile, System.currentTimeMillis().toString())
            record("v0.22 compatibility switch turned on", emptyMap())
            startLegacy()
        } else {
            legacyFile.delete()
            record("v0.22 compatibility switch turned off", emptyMap())
            stopLegacy()
        }
    }

    private fun startLegacy() {
        val h = hub ?: return
        legacyOnSince ?: return
        // Null cannot reach here after the line above; zero or less means expired.
        if ((legacyDaysLeft ?: 0L) <= 0L) {
            record("v0.22 compatibility switch expired after 90 days", emptyMap())
            legacyFile.delete()
            return
        }
        // Already running: keep the existing bridge and its announcement.
        if (legacy != null) return
        val b = LegacyBridge(h, event = { event, data -> record(event, data) })
        runCatching { b.start() }.onFailure { e ->
            status.value = "The compatibility port 7421 is in use: ${e.message}"
            return
        }
        legacy = b
        // Announce the bridge over mDNS so v0.22 PCs can find it.
        runCatching {
            // Bound to the first LAN address; with none, JmDNS picks its own. A failure only skips
            // the announcement, the bridge stays up.
            val addr = localAddresses().firstOrNull()
            val me = addr?.let { InetAddress.getByName(it) }
            val jmdns = JmDNS.create(me)
            jmdns.registerService(ServiceInfo.create(
                "_eaglemail._tcp.local.", h.state.network, b.port, "Eagle Mail ${h.state.network}"))
            mdns = jmdns
        }
        // Bumped so windows that show the hub's state re-read the bridge status.
        hubVersion.value++
    }

    private fun stopLegacy() {
        runCatching { mdns?.close() }; mdns = null
        runCatching { legacy?.close() }; legacy = null
        hubVersion.value++
    }

    /**
     * Set the Master's recovery passphrase: a new standby key is saved wrapped
     * by the passphrase, and a snapshot is sent at once.
     */
    fun setStandbyPassphrase(passphrase: CharArray) {
        val keyBytes = Standby.newKey()
        val wrapped = Standby.wrap(keyBytes, passphrase)
        // File layout: the passphrase-wrapped key, a newline, then the raw key in Base64;
        // sendSnapshotNow splits on that first newline.
        AppData.cipher.writeText(standbyKeyFile, wrapped + "\n" + Base64.getEncoder().encodeToString(keyBytes))
        record("Standby recovery passphrase set", emptyMap())
        sendSnapshotNow()
    }

    /**
     * Build, wrap and send a snapshot now. Returns whether it was delivered.
     * False when not the Master or no passphrase is set.
     */
    fun sendSnapshotNow(): Boolean {
        val h = hub ?: return false
        val text = AppData.cipher.readText(standbyKeyFile) ?: return false
        val wrapped = text.substringBefore('\n')
        val key = Base64.getDecoder().decode(text.substringAfter('\n').trim())
        val pkg = Standby.Package(
            state = h.state,
            certificate = identity().certificateBase64,
            privateKey = identity().privateKeyBase64,
            at = System.currentTimeMillis(),
        )
        return h.sendSnapshot(Standby.snapshot(pkg, key, wrapped))
    }

    /**
     * While the hub runs: every ten minutes, send a snapshot when the last is
     * older than [SNAPSHOT_EVERY_MS], and let the hub escalate.
     */
    private fun startSnapshotRoutine() {
        // One routine per process; start() may run startHub more than once.
        if (snapshotThread?.isAlive == true) return
        snapshotThread = Thread({
            while (hub != null) {
                runCatching {
                    val h = hub ?: return@runCatching
                    if (standbyReady && System.currentTimeMillis() - h.state.lastSnapshotAt > SNAPSHOT_EVERY_MS) {
                        sendSnapshotNow()
                    }
                }
                runCatching { hub?.escalate() }
                // The loop notices a stopped hub only after its ten-minute sleep, and keeps
                // running if a new hub is set meanwhile.
                Thread.sleep(10 * 60_000L)
            }
        }, "eagle-standby").apply { isDaemon = true; start() }
    }

    /**
     * 20 x 60 x 60 x 1000 = 72,000,000 ms.
     */
    private const val SNAPSHOT_EVERY_MS = 20 * 60 * 60 * 1000L // 20 hours
    @Volatile private var snapshotThread: Thread? = null
    val standbyCopyAt: Long? get() = runCatching {
        // The standby copy's first line is the time in milliseconds; takeOver reads the sealed
        // package from after that line.
        AppData.cipher.readText(standbyCopyFile)?.substringBefore('\n')?.toLong()
    }.getOrNull()

    /**
     * Take over from the held standby copy: restore the Master's identity and
     * hub state on this PC, switch to MASTER and start the hub.
     */
    fun takeOver(passphrase: CharArray) {
        val text = AppData.cipher.readText(standbyCopyFile) ?: throw IllegalStateException("This PC holds no standby copy")
        // Opened before anything changes, so a wrong passphrase leaves this PC's role and files as
        // they were.
        val pkg = Standby.open(text.substringAfter('\n'), passphrase)
        member?.close(); member = null
        Accounts.vault.put(KEY, pkg.privateKey)
        AppData.cipher.writeText(certFile, pkg.certificate)
        // Cleared so the next identity() call loads the restored Master key and certificate
        // instead of this PC's old ones.
        identityCache = null
        AppData.cipher.writeText(hubFile, json.encodeToString(HubState.serializer(), pkg.state))
        // The member state is removed so start() resumes as MASTER only.
        memberFile.delete()
        setMode(Mode.MASTER)
        record("This PC took over as the Master's hub from the standby copy", mapOf("copyAt" to pkg.at.toString(), "network" to pkg.state.network))
        startHub()
    }

    /** Try a live TCP connection to this PC's first LAN address on the hub port. */
    fun portReachable(): Boolean {
        val h = hub ?: return false
        val addr = localAddresses().firstOrNull() ?: return false
        return runCatching {
            // Waits at most 2 seconds for the connection.
            Socket().use { s ->
                s.connect(InetSocketAddress(addr, h.port), 2_000); true
            }
        }.getOrDefault(false)
    }

    /** Whether local-network discovery finds any hub. */
    fun discoveryWorks(): Boolean =
        runCatching { Discovery.find(waitMs = 1_500).isNotEmpty() }.getOrDefault(false)

    /** Open the Windows firewall for the hub port (TCP) and discovery (UDP) on
     *  private and public networks, via an elevated netsh call. Returns a status line. */
    fun allowThroughFirewall(): String {
        val os = System.getProperty("os.name") ?: ""
        if (!os.startsWith("Windows")) return "Only needed on Windows."
        val rule = "Eagle Mail hub (port 7420)"
        val tcp = "netsh advfirewall firewall add rule name=\"$rule\" dir=in action=allow protocol=TCP localport=7420 profile=private,public"
        val udp = "netsh advfirewall firewall add rule name=\"$rule discovery\" dir=in action=allow protocol=UDP localport=7420 profile=private,public"
        // Elevate cmd.exe running both adds - one UAC prompt, one exit code.
        val ps = "Start-Process -Verb RunAs -Wait -FilePath cmd.exe -ArgumentList '/c $tcp & $udp'"
        return runCatching {
            val p = ProcessBuilder("powershell", "-NoProfile", "-Command", ps)
                .redirectErrorStream(true).start()
            val out = p.inputStream.bufferedReader().readText()
            // A blank output is taken to mean the permission prompt was declined.
            val code = p.waitFor()
            if (code == 0) { record("Firewall rule added for port 7420", emptyMap()); "The firewall now allows port 7420 on private and public networks." }
            else "Windows did not add the rule: ${out.trim().take(200).ifBlank { "the permission prompt was declined" }}"
        }.getOrElse { "Could not run the firewall command: ${it.message}" }
    }

    /** This PC's own site-local IPv4 addresses. */
    fun localAddresses(): List<String> = runCatching {
        // Down, loopback and virtual interfaces are skipped; any failure gives an empty list.
        Collections.list(NetworkInterface.getNetworkInterfaces())
            .filter { it.isUp && !it.isLoopback && !it.isVirtual }
            .flatMap { Collections.list(it.inetAddresses) }
            .filterIsInstance<Inet4Address>()
            .filter { it.isSiteLocalAddress }
            .map { it.hostAddress }
    }.getOrDefault(emptyList())

    /** This device's identity, created and sealed on first use. */
    @Volatile private var identityCache: DeviceIdentity? = null

    private fun identity(): DeviceIdentity {
        identityCache?.let { return it }
        return synchronized(this) {
        // Checked again under the lock so two threads never create two identities.
        identityCache?.let { return@synchronized it }
        val certB64 = AppData.cipher.readText(certFile)
        val keyB64 = Accounts.vault.get(KEY)
        // Both halves are needed; if either is missing a new identity is created and replaces
        // both.
        val loaded = if (certB64 != null && keyB64 != null) DeviceIdentity.load(certB64, keyB64) else {
            val created = DeviceIdentity.create(System.getenv("COMPUTERNAME") ?: "Eagle Mail PC")
            Accounts.vault.put(KEY, created.privateKeyBase64)
            AppData.cipher.writeText(certFile, created.certificateBase64)
            created
        }
        identityCache = loaded
        loaded
        }
    }

    /** This device's public key fingerprint. */
    val fingerprint: String get() = identity().fingerprint

    /* ---------------- mail ---------------- */

    private fun loadMail(file: File = mailFile): List<Kept> =
        runCatching { json.decodeFromString<List<Kept>>(AppData.cipher.readText(file)!!) }.getOrDefault(emptyList())

    /** Store a mail in the mailbox of [viewOf] (this device's own when null),
     *  once per id and direction. Alerts are raised only for the mailbox on screen. */
    @Synchronized
    internal fun keep(k0: Kept, viewOf: String? = null) {
        // A handover copy is filed read in the Handover folder; it counts as
        // incoming unless this login wrote it.
        val k = if (k0.mail.handover.isEmpty()) k0
            else k0.copy(incoming = !k0.mail.from.equals(viewOf ?: member?.state?.loginId ?: "", true),
                read = true, folder = HANDOVER)
        // True when the target mailbox is the one on screen; null == null covers this device's own
        // mailbox while not roaming.
        val viewing = roamingAs.value == viewOf
        val file = if (viewOf != null) roamMailFile(viewOf) else mailFile
        // The on-screen mailbox is taken from memory; any other one is read from its file so a
        // mail for a hidden ID is still stored.
        val current = if (viewing) messages.value else loadMail(file)
        // The same NetMail id may be kept twice, once incoming and once outgoing (for example a
        // mail sent to this login), so a duplicate means same id and same direction; a repeat
        // delivery is then dropped without writing or alerting.
        if (current.any { it.mail.id == k.mail.id && it.incoming == k.incoming }) return
        val next = current + k
        AppData.cipher.writeText(file, json.encodeToString(ListSerializer(Kept.serializer()), next))
        if (viewing) messages.value = next
        // Receipt requests ("R:" acks) are looked up only for this device's own mailbox, never for
        // a roaming ID.
        if (viewOf == null && k.incoming && k.mail.ack.startsWith("R:")) runCatching { AckDesk.lookNet(k.mail) }
        if (!viewing) return
        // Handover copies never alert.
        if (k.mail.handover.isNotEmpty()) return
        // New-mail entries only for incoming mail in the mailbox on screen.
        if (k.incoming) NewMail.add(addressOf(k.mail.from), k.mail.subject, Alerts.Go(Section.INBOX, Place.NETWORK))
        // A desktop alert also needs notifications on and the app not in quiet mode.
        if (k.incoming && MailPrefs.state.notify && !Robot.quiet) runCatching {
            Alerts.show(
                "Network message from " + addressOf(k.mail.from),
                k.mail.subject.ifBlank { "(no subject)" },
                Alerts.Go(Section.INBOX, Place.NETWORK),
            )
        }
    }

    /** The mailbox of the ID shown, else this device's own. */
    private val activeMailFile get() = roamingAs.value?.let(::roamMailFile) ?: mailFile

    /** Apply [f] to the kept mails with these [keys] and persist. A non-empty
     *  [what] is recorded with the count. */
    @Synchronized
    fun change(keys: Collection<String>, what: String, f: (Kept) -> Kept) {
        // No keys: no write and no record.
        if (keys.isEmpty()) return
        val ids = keys.toSet()
        val updated = messages.value.map { if (it.key in ids) f(it) else it }
        // Written to the mailbox on screen, the same one [messages] holds.
        AppData.cipher.writeText(activeMailFile, json.encodeToString(ListSerializer(Kept.serializer()), updated))
        messages.value = updated
        if (what.isNotEmpty()) record(what, mapOf("count" to ids.size.toString()))
    }

    /** Move every mail not yet archived to the Network archive. */
    fun archiveAll() {
        // Mail already in the Network archive is not moved or counted again.
        val movable = messages.value.filter { it.folder != OLD }
        if (movable.isEmpty()) return
        change(movable.map { it.key }, "Network mail moved to Network archive on leaving") {
            it.copy(folder = OLD)
        }
    }

    /** The start of a mail's body, up to the quoted history. */
    fun previewOf(folder: String): String {
        // Folder ids look like "net:in:<id>" or "net:out:<id>".
        val kept = messages.value.firstOrNull { "net:${it.key}" == folder } ?: return ""
        // Stops at a line of underscores or a "… wrote:" line; lines are joined with spaces and
        // cut at 200 characters.
        return kept.mail.body.lineSequence()
            .takeWhile { it.trim() != "________________________________" && !it.trimEnd().endsWith("wrote:") }
            .joinToString(" ").take(200)
    }

    /** Delete for good the given mails that are in Deleted. Each is recorded
     *  by subject, sender and id; the body is not. */
    @Synchronized
    fun purge(keys: Collection<String>) {
        val ids = keys.toSet()
        // Keys for mail outside Deleted are ignored.
        val doomed = messages.value.filter { it.key in ids && it.folder == DELETED }
        if (doomed.isEmpty()) return
        val gone = doomed.toSet()
        val remaining = messages.value - gone
        AppData.cipher.writeText(activeMailFile, json.encodeToString(ListSerializer(Kept.serializer()), remaining))
        messages.value = remaining
        for (k in doomed) {
            // One record per mail, without the body.
            record(
                "Network message deleted for good by the admin",
                mapOf(
                    "subject" to k.mail.subject.take(120),
                    "from" to k.mail.from,
                    "id" to k.mail.id,
                ),
            )
        }
    }
}

/** A kept network mail as a mail-list row of the network mailbox [address]; its folder is
 *  "net:" plus the kept mail's key. */
fun netSummary(k: Net.Kept, address: String): MessageSummary {
    val from = Net.fromLine(k.mail)
    return MessageSummary(
        accountId = Net.ACCOUNT_ID,
        accountLabel = address,
        uid = k.key.hashCode().toLong() and 0xffffffffL,
        from = from,
        subject = k.mail.subject,
        date = k.mail.sentAt,
        seen = k.read || !k.incoming,
        folder = "net:" + k.key,
        flagged = k.flagged,
        messageId = k.mail.id,
        fromAddress = Net.addressOf(k.mail.from),
        recipients = (k.mail.to.split(',', ';') + k.mail.cc.split(',', ';'))
            .map { it.trim() }.filter { it.isNotEmpty() }.map { Net.addressOf(it) },
        hasAttachments = k.mail.files.isNotEmpty(),
        importance = k.mail.importance,
    )
}
