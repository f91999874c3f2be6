/*
 * Builds the window's content as a chain of gates that ends in the shell: setup, then security,
 * then an auditor's read-only page or the lock screen, and finally the shell. DesktopRoot holds
 * the gate flags and one ShellState that survives locking. Jumps turns requests posted on shared
 * jump objects into section changes on that state. Shell draws the top bar, ribbon, banners, side
 * menu and the page for the current section. Background work starts on the root's coroutine scope,
 * at most once per process, the first time the install is set up, secured and unlocked. Locking
 * from the button and from the idle check goes through the onLock callback the root hands to
 * Shell.
 */
package com.dalrerio.mail.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.material3.LocalContentColor
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.dalrerio.mail.core.plan.Feature
import com.dalrerio.mail.core.plan.LockedPreviews
import com.dalrerio.mail.core.plan.PlanGate
import com.dalrerio.mail.core.plan.PlanTier
import com.dalrerio.mail.core.plan.Profile
import com.dalrerio.mail.core.records.Auditors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Whether the background work has been started in this process; it starts once, after the first unlock. */
private var backgroundStarted = false

/**
 * The window's content. The gates come in order: the setup wizard until the install is set up,
 * then the security setup until a sign-in exists, then the lock screen while locked, and then
 * the shell. Everything sits inside [AdminHost], which holds the admin-code gate.
 */
@Composable
fun DesktopRoot() {
    AdminHost {
        Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
            // Each flag is read once, on first composition. After that, only the onDone, onReset
            // and onLock callbacks below read them again, so a change made elsewhere shows here
            // only when one of those callbacks runs.
            var setUp by remember { mutableStateOf(AppData.isSetUp()) }
            var secured by remember { mutableStateOf(Security.login.isSetUp) }
            var locked by remember { mutableStateOf(!Security.login.isUnlocked) }
            // When not null, the auditor's read-only records page is shown instead of the lock
            // screen and the shell. It is set by the lock screen and cleared by Sign out.
            var auditor by remember { mutableStateOf<Auditors.Auditor?>(null) }
            // The shell's state lives here, so a lock and unlock come back to the same page.
            val shell = remember { ShellState(Section.homeFor(runCatching { AppData.profile }.getOrDefault(Profile.PERSONAL))) }
            // Kept by the root, so the work started below outlives a lock.
            val rootScope = rememberCoroutineScope()

            // Jumps sits outside the gates, so a request still changes shell.section while the
            // window is locked or in setup. The shell opens on that section once it is reached.
            Jumps(shell)
            // Keyed on the three gate flags, so the check runs again each time one of them
            // changes. The process-wide backgroundStarted flag keeps startBackground to one call,
            // even if DesktopRoot is composed again.
            LaunchedEffect(locked, setUp, secured) {
                if (setUp && secured && !locked && !backgroundStarted) {
                    backgroundStarted = true
                    startBackground(rootScope)
                }
            }

            when {
                // The shell state was built with PERSONAL as the fallback when the profile could
                // not be read. onDone therefore resets the section to the home of the profile the
                // wizard just recorded.
                !setUp -> SetupWizard(onDone = {
                    setUp = AppData.isSetUp()
                    shell.section.value = Section.homeFor(AppData.profile)
                })
                !secured -> SecuritySetup(onDone = {
                    secured = Security.login.isSetUp
                    locked = !Security.login.isUnlocked
                })
                // The auditor branch comes after the setup and security gates but before the lock
                // check, so an auditor's page replaces the lock screen without unlocking. The `!!`
                // holds because this branch only runs when auditor is not null.
                auditor != null -> AuditorPage(auditor!!) { auditor = null }
                // The shell's onLock below hides the locked folder before locking and sets locked
                // to true. Once locked is true, the shell leaves composition and its coroutines
                // are cancelled, while the shell state kept above is not.
                locked -> LockScreen(
                    onUnlocked = { locked = false },
                    onAuditor = { auditor = it },
                    // A reset clears the sign-in, so the security setup runs again.
                    onReset = { secured = Security.login.isSetUp; locked = !Security.login.isUnlocked },
                )
                else -> Shell(shell, onLock = {
                    LockedFolder.hide()
                    Security.login.lock()
                    locked = true
                    // A sign-in reset from the network page leaves no sign-in: the security setup runs again.
                    secured = Security.login.isSetUp
                })
            }

            // A profile changed outside Eagle Mail is told before anything else goes on.
            ProfileSeal.alert?.let { text ->
                AlertDialog(
                    onDismissRequest = {},
                    title = { Text("Profile changed") },
                    text = { Text(text) },
                    confirmButton = { TextButton({ ProfileSeal.accept() }) { Text("I understand") } },
                )
            }
        }
    }
}

/** The shell's state: the open section, the mail place, the compose key and the keys list. */
internal class ShellState(home: Section) {
    /**
     * The open section. Shell reads and writes it by delegation, and the jump effects, shortcut
     * collector and alert collector all write it.
     */
    val section = mutableStateOf(home)
    /**
     * The mail place handed to the inbox. It starts at Place.ALL and is changed by
     * MailJump.goPlace and the collectors.
     */
    val place = mutableStateOf(Place.ALL)
    /**
     * Passed to ComposeScreen together with Drafts.pending. Every compose request increments it,
     * so two requests in a row give different values even when the section is already COMPOSE.
     */
    val composeKey = mutableStateOf(0)
    val showKeys = mutableStateOf(false)
    /**
     * The time of the last pointer input, in milliseconds. The shell's pointer handler writes it
     * and the idle-lock loop compares it with the clock every 5 seconds.
     */
    val lastInput = mutableStateOf(System.currentTimeMillis())

    val go: (Section) -> Unit = { section.value = it }
    /**
     * Drafts.pending is set before the section changes. By the time the Drafts.pending effect in
     * Jumps runs, the section is already COMPOSE, so it does not increment composeKey a second
     * time.
     */
    val onCompose: (Draft) -> Unit = { Drafts.pending = it; section.value = Section.COMPOSE; composeKey.value++ }
}

/** Other screens and alerts ask for a section through these objects; each ask opens it. */
@Composable
private fun Jumps(shell: ShellState) {
    // Each counter-based jump is keyed on its counter, so every increment opens the section again,
    // even if the user has left it. The "> 0" test stops a counter that is still 0 from opening
    // anything on first composition.
    LaunchedEffect(AccountsJump.asked) { if (AccountsJump.asked > 0) shell.section.value = Section.ACCOUNTS }
    LaunchedEffect(AiJump.asked) { if (AiJump.asked > 0) shell.section.value = Section.AI }
    // The draft is cleared before it is passed on, so each AiJump.compose is handed to onCompose
    // once.
    LaunchedEffect(AiJump.compose) { AiJump.compose?.let { AiJump.compose = null; shell.onCompose(it) } }
    // This catches drafts set directly on Drafts.pending elsewhere. A change to null does nothing,
    // and a draft that arrives while already in COMPOSE does not bump the key again.
    LaunchedEffect(Drafts.pending) {
        if (Drafts.pending != null && shell.section.value != Section.COMPOSE) {
            shell.section.value = Section.COMPOSE; shell.composeKey.value++
        }
    }
    // Only goPlace is consumed here, by setting it back to null after applying it. The pending
    // mail, search and AI-open requests are left as they are, and this effect only switches the
    // section to INBOX.
    LaunchedEffect(MailJump.pending, MailJump.goPlace, MailJump.search, AiJump.open) {
        MailJump.goPlace?.let { shell.place.value = it; MailJump.goPlace = null }
        if (MailJump.pending != null || MailJump.search != null || AiJump.open != null) shell.section.value = Section.INBOX
    }
    LaunchedEffect(FilesJump.asked) { if (FilesJump.asked > 0) shell.section.value = Section.FILES }
    LaunchedEffect(IntakeJump.asked) { if (IntakeJump.asked > 0) shell.section.value = Section.INTAKE }
    LaunchedEffect(MarineJump.asked) { if (MarineJump.asked > 0) shell.section.value = Section.MARINE }
}

/** The work that runs for the life of the program, started once after the first unlock. */
private fun startBackground(scope: CoroutineScope) {
    // Each start is wrapped in runCatching, so one that throws does not stop those after it. The
    // failure is dropped without any report.
    runCatching { InPlaceUpdate.started() }
    runCatching { StagedUpdate.started() }
    runCatching { Net.start() }
    // The onSent hook is set before Outbox.start(), so it is already in place when the outbox
    // starts.
    Outbox.onSent = { PhishingReport.sent(it.subject) }
    runCatching { Outbox.start() }
    runCatching { Sanctions.start() }
    // These loops run on the IO dispatcher as children of the root scope. They end only when that
    // scope is cancelled, which happens when DesktopRoot leaves composition.
    scope.launch(Dispatchers.IO) { NewMailWatch.run() }
    scope.launch(Dispatchers.IO) { Organiser.snoozeWatch() }
    scope.launch(Dispatchers.IO) { watchAcks() }
    scope.launch(Dispatchers.IO) { NetOutbox.watch() }
    // Alerts.watch runs on the scope's own dispatcher, not IO. acksOn is read once, here, so a
    // later plan change does not reach this watcher.
    scope.launch { Alerts.watch(acksOn = planAllows(Feature.ACKNOWLEDGEMENTS)) }
    scope.launch(Dispatchers.IO) { checkForUpdateQuietly() }
    scope.launch(Dispatchers.IO) {
        // Each warning is due once; the check marks it, so a daily pass tells each step once.
        while (true) {
            // A failed check gives null and is skipped for that day. An ended key raises a red
            // alert; any other warning raises a normal one. Both open the licence page.
            keyExpiryWarnings().getOrNull()?.forEach { w ->
                val go = Alerts.Go(Section.LICENCE)
                if (w.ended) Alerts.red("Eagle Mail", w.text, go) else Alerts.show("Eagle Mail", w.text, go)
            }
            // 24 × 3,600,000 ms = 86,400,000 ms, so the check runs once a day.
            delay(24 * 3_600_000L)
        }
    }
    scope.launch(Dispatchers.IO) {
        // The owner's desk files report mail only while the console is on.
        while (true) {
            // OwnerConsole.shown is tested on every pass, every 5 × 60,000 = 300,000 ms. A failed
            // scan is dropped and tried again on the next pass.
            if (OwnerConsole.shown) runCatching { OwnerConsole.scanReports(); OwnerApps.scanMail() }
            delay(5 * 60_000L)
        }
    }
}

/**
 * The unlocked main window. It wires shortcuts, alert clicks, the idle and session lock, and focus
 * loss, then lays out the top bar, ribbon, banners, the side menu and either the section's page or
 * its locked preview.
 */
@Composable
private fun Shell(shell: ShellState, onLock: () -> Unit) {
    val admin = LocalAdmin.current
    val profile = remember { AppData.profile }
    // The tier is read again only when the licence version changes. profile, by contrast, is read
    // once, when Shell enters composition.
    val licence by LicenceState.version.collectAsState()
    val tier = remember(licence) { AppData.tier() }
    var section by shell.section

    // Keyed on Unit, so each collector starts when Shell enters composition and is cancelled when
    // a lock removes it. It starts again after the next unlock.
    LaunchedEffect(Unit) {
        Keys.events.collect(ShortcutCollector(onLock, admin, profile, shell.section, shell.composeKey, shell.showKeys, shell.place))
    }
    LaunchedEffect(Unit) { Alerts.clicked.collect(GoAlertCollector(shell.place, shell.section)) }
    // Idle for too long, or the Windows session locked: lock Eagle Mail too.
    LaunchedEffect(Unit) {
        // Reset on entry so the unlock counts as input. Without it, a lock lasting longer than
        // IDLE_LOCK_MS would leave a stale time, and the first 5-second check would lock again at
        // once.
        shell.lastInput.value = System.currentTimeMillis()
        while (true) {
            delay(5_000)
            // The check runs every 5 seconds, so the lock can come up to 5 seconds after the idle
            // limit. The break ends the loop, because onLock sets locked and removes Shell.
            if (System.currentTimeMillis() - shell.lastInput.value > Security.IDLE_LOCK_MS || WinSession.locked()) {
                onLock(); break
            }
        }
    }
    val focused = LocalWindowInfo.current.isWindowFocused
    // Also runs on first composition, when the window is already unfocused.
    LaunchedEffect(focused) { if (!focused) Security.windowLostFocus() }

    // The pointer handler covers the whole shell, including the overlays drawn inside this box, so
    // any pointer input there can update lastInput.
    BoxWithConstraints(Modifier.fillMaxSize().pointerInput(Unit) { awaitPointerEventScope { awaitIdleInput(shell.lastInput) } }) {
        // A window under 640 dp tall counts as short, and only the ribbon is told.
        val short = maxHeight < 640.dp
        Column(Modifier.fillMaxSize()) {
            TopBar(onLock)
            Ribbon(
                profile, tier,
                onGo = shell.go,
                onNewMail = { Drafts.pending = null; section = Section.COMPOSE; shell.composeKey.value++ },
                onKeys = { shell.showKeys.value = true },
                short = short,
            )
            Banners(shell)
            Row(Modifier.weight(1f).fillMaxWidth()) {
                Menu(profile, tier, section, shell.go)
                Box(Modifier.weight(1f).fillMaxHeight().padding(16.dp)) {
                    val feature = section.feature
                    // A section with no feature is always shown. Otherwise PlanGate decides from
                    // the tier and profile, and a refused feature shows its preview with a way to
                    // the licence page instead of the screen.
                    if (feature != null && !PlanGate.allows(tier, profile, feature)) LockedSection(section, profile, tier, feature, shell.go)
                    else SectionPage(section, profile, shell)
                }
            }
        }
        // These are drawn after the column inside the same box, so they sit on top of the page.
        ActionCueOverlay()
        FolderDialogs()
        if (shell.showKeys.value) KeysDialog { shell.showKeys.value = false }
    }
}

/** The bar across the top: the profile with its drawer, new mail and the lock button. */
@Composable
private fun TopBar(onLock: () -> Unit) {
    val chrome = LocalChrome.current
    val admin = LocalAdmin.current
    var drawer by remember { mutableStateOf(false) }
    var mailList by remember { mutableStateOf(false) }
    val newMail by NewMail.items.collectAsState()
    // Read once, so the drawer keeps this name until Shell is composed again. It is also passed as
    // keepAs when switching or starting a profile.
    val name = remember { Profiles.currentName() }
    CompositionLocalProvider(LocalContentColor provides chrome.onBar) {
        Row(
            Modifier.fillMaxWidth().background(chrome.barBrush).padding(horizontal = 12.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box {
                TextButton({ drawer = true }) { Text(name, color = chrome.onBar, fontWeight = FontWeight.SemiBold) }
                DropdownMenu(drawer, { drawer = false }) {
                    // Each parked profile gets its own entry. The switch runs through admin.run
                    // with a description of the action.
                    for (p in Profiles.parked()) {
                        DropdownMenuItem({ Text("Switch to $p") }, { drawer = false; admin.run("Switching to the profile $p") { Profiles.switchTo(p, keepAs = name) } })
                    }
                    DropdownMenuItem({ Text("Start another profile") }, { drawer = false; admin.run("Starting another profile") { Profiles.startAnother(keepAs = name) } })
                }
            }
            Spacer(Modifier.weight(1f))
            Box {
                TextButton({ mailList = true }) {
                    GlyphIcon(Glyph.MAIL, tint = chrome.onBar)
                    // The count shows only when there is new mail; with none, only the mail glyph
                    // shows.
                    if (newMail.isNotEmpty()) Text("  ${newMail.size} new", color = chrome.onBar)
                }
                DropdownMenu(mailList, { mailList = false }) {
                    // With no new mail the list shows a single entry that just closes the menu.
                    // "Clear the list" appears only when there is something to clear.
                    if (newMail.isEmpty()) DropdownMenuItem({ Text("No new mail") }, { mailList = false })
                    for (i in newMail) {
                        DropdownMenuItem({ Text("${i.from}: ${i.subject}") }, { mailList = false; NewMail.open(i) })
                    }
                    if (newMail.isNotEmpty()) DropdownMenuItem({ Text("Clear the list") }, { mailList = false; NewMail.clear() })
                }
            }
            // The same onLock the root passed in, so this button and the idle lock take the same
            // path.
            IconButton(onLock) { GlyphIcon(Glyph.LOCK, tint = chrome.onBar) }
        }
    }
}

/** The side menu: the sections shown for the profile, under their group names. */
@Composable
private fun Menu(profile: Profile, tier: PlanTier, selected: Section, go: (Section) -> Unit) {
    val chrome = LocalChrome.current
    // Recomputed only when the profile changes. groupBy keeps the groups in the order their first
    // section appears in Section.entries, and each group's sections in entry order.
    val groups = remember(profile) { Section.entries.filter { it.inMenu && it.shownFor(profile) }.groupBy { it.group } }
    LazyColumn(Modifier.width(230.dp).fillMaxHeight().background(chrome.menu).padding(vertical = 8.dp)) {
        for ((group, sections) in groups) {
            // Group names and section names serve as keys in the same lazy list, so no group may
            // share a name with a section.
            item(group) {
                Text(
                    group, Modifier.padding(start = 16.dp, top = 10.dp, bottom = 2.dp),
                    color = chrome.onMenuMuted, style = MaterialTheme.typography.labelMedium,
                )
            }
            items(sections, key = { it.name }) { s ->
                val on = s == selected
                val fg = if (on) chrome.onMenuSelected else chrome.onMenu
                CompositionLocalProvider(LocalContentColor provides fg) {
                    Row(
                        Modifier.fillMaxWidth().padding(horizontal = 6.dp)
                            .background(if (on) chrome.menuSelected else chrome.menu, MaterialTheme.shapes.small)
                            .clickable { go(s) }.padding(horizontal = 10.dp, vertical = 7.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        SectionIcon(s, on)
                        Spacer(Modifier.width(10.dp))
                        Text(s.labelFor(profile), Modifier.weight(1f), color = fg, style = MaterialTheme.typography.bodyMedium)
                        // A section with no feature, or one PlanGate gives no badge for, shows no
                        // badge text.
                        val badge = s.feature?.let { PlanGate.badge(tier, profile, it) }.orEmpty()
                        if (badge.isNotEmpty()) Text(badge, color = chrome.onMenuMuted, style = MaterialTheme.typography.labelSmall)
                    }
                }
            }
        }
    }
}

/** A section the plan does not include: what it does, and the way to the licence page. */
@Composable
private fun LockedSection(s: Section, profile: Profile, tier: PlanTier, feature: Feature, go: (Section) -> Unit) {
    val badge = PlanGate.badge(tier, profile, feature)
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        PageTitle(s.labelFor(profile))
        // Preview lines are looked up by the section's name, the badge and whether the profile is
        // marine.
        for (line in LockedPreviews.lines(s.name, badge, profile.marine)) Text(line)
        Spacer(Modifier.height(8.dp))
        Button({ go(Section.LICENCE) }) { Text("Licence") }
    }
}

/** The notes across the top of the shell; each can be hidden for the day. */
@Composable
private fun Banners(shell: ShellState) {
    // Read again each minute, not on every recomposition.
    var tick by remember { mutableStateOf(0) }
    // A minute-long tick drives the rereads; the banner texts are rebuilt only when the tick, the
    // network problem or the wake note changes.
    LaunchedEffect(Unit) { while (true) { delay(60_000); tick++ } }
    val netProblem by Net.startProblem.collectAsState()
    val woke = Organiser.woke
    val texts = remember(tick, netProblem, woke) {
        // Each source is wrapped in runCatching, so one that fails simply shows no note.
        // listOfNotNull drops the failed and absent ones.
        listOfNotNull(
            runCatching { LicenceState.warning() }.getOrNull(),
            runCatching { KeyExpiry.banner() }.getOrNull(),
            runCatching { ProfileDesk.banner() }.getOrNull(),
            runCatching { Backups.reminder() }.getOrNull(),
            woke,
            runCatching { Updates.installerOutcome() }.getOrNull(),
            netProblem,
        )
    }
    Column(Modifier.fillMaxWidth()) {
        CrashCard(shell.onCompose)
        // Notes hidden for the day through Reminders are filtered out, and the match is on the
        // text itself.
        for (text in texts.filter { Reminders.shown(it) }) {
            Surface(color = MaterialTheme.colorScheme.secondaryContainer, modifier = Modifier.fillMaxWidth()) {
                Row(Modifier.padding(horizontal = 16.dp, vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(text, Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
                    // Hiding the wake note also clears Organiser.woke, so that note does not
                    // return on the next rebuild.
                    TextButton({ Reminders.hide(text); if (text == woke) Organiser.woke = null }) { Text("Hide for today") }
                }
            }
        }
    }
}

/** The keyboard keys, listed from [Shortcut]. */
@Composable
private fun KeysDialog(onClose: () -> Unit) {
    AlertDialog(
        onDismissRequest = onClose,
        title = { Text("Keyboard keys") },
        text = {
            LazyColumn {
                // One row for each Shortcut entry, showing its keys beside its label.
                items(Shortcut.entries) { k ->
                    Row(Modifier.padding(vertical = 3.dp)) {
                        Text(k.keys, Modifier.width(160.dp), fontWeight = FontWeight.SemiBold)
                        Text(k.label)
                    }
                }
            }
        },
        confirmButton = { TextButton(onClose) { Text("Close") } },
    )
}

/** An auditor signed in from the lock screen: the records, read only. */
@Composable
private fun AuditorPage(a: Auditors.Auditor, onLeave: () -> Unit) {
    Column(Modifier.fillMaxSize().padding(24.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            PageTitle("Records, read only", Modifier.weight(1f))
            TextButton(onLeave) { Text("Sign out") }
        }
        Text(a.email, style = MaterialTheme.typography.labelMedium)
        Spacer(Modifier.height(12.dp))
        // The records screen is given the auditor, unlike the RECORDS section, which opens it
        // without one.
        RecordsScreen(a)
    }
}

/** The page for a section: its screen. */
@Composable
private fun SectionPage(s: Section, profile: Profile, shell: ShellState) {
    // There is no else branch, so each Section entry needs its own branch here.
    when (s) {
        Section.SECURITY -> SecuritySettingsScreen()
        Section.BACKUPS -> BackupScreen()
        Section.MANUAL -> UserManualScreen()
        Section.SETUP_HELPER -> SetupHelperScreen(shell.go)
        Section.POLICIES -> PoliciesScreen()
        Section.HELP -> TroubleshootingScreen(shell.onCompose)
        // When compose finishes, the page returns to the inbox.
        Section.COMPOSE -> ComposeScreen(Drafts.pending, shell.composeKey.value) { shell.go(Section.INBOX) }
        // The inbox, desk and files screens are told whether the plan allows the correspondence
        // register.
        Section.INBOX -> InboxScreen(shell.place, planAllows(Feature.CORRESPONDENCE_REGISTER), shell.onCompose)
        Section.SETTINGS -> SettingsScreen(shell.go)
        Section.ACCOUNTS -> AccountsScreen()
        Section.PEOPLE -> PeopleScreen(shell.onCompose)
        Section.TEMPLATES -> TemplatesScreen(shell.onCompose)
        Section.RULES -> RulesScreen()
        Section.AI -> AiSettingsScreen()
        Section.APPEARANCE -> AppearanceScreen()
        Section.SETUP -> SetupScreen(shell.go)
        Section.PRICING -> PricingScreen()
        Section.LICENCE -> LicenceScreen(shell.onCompose)
        Section.ABOUT -> AboutScreen()
        Section.ASSIST -> AssistantScreen(shell.go)
        Section.HOME -> HomeScreen(shell.go, shell.onCompose)
        Section.CALENDAR -> CalendarScreen()
        Section.BRIEF -> BriefScreen()
        Section.TASKS -> TasksScreen()
        Section.NOTES -> NotesScreen()
        Section.FOLLOWUPS -> FollowUpsScreen()
        Section.INTAKE -> IntakeScreen()
        Section.DESK -> DeskScreen(planAllows(Feature.CORRESPONDENCE_REGISTER), shell.onCompose)
        Section.FILES -> FilesScreen(planAllows(Feature.CORRESPONDENCE_REGISTER), shell.onCompose)
        // Goes to the inbox only when MailJump.open reports true; otherwise the register stays
        // open.
        Section.REGISTER -> RegisterScreen { id, ref -> MailJump.open(id, ref).also { if (it) shell.go(Section.INBOX) } }
        Section.REFERENCES -> ReferencesScreen()
        Section.SHIP -> ShipScreen(shell.onCompose)
        Section.MARINE -> MarineScreen()
        Section.ACKS -> AcksScreen()
        Section.FLEET -> FleetScreen()
        Section.FLEET_SCREENING -> FleetScreeningScreen()
        Section.DIRECTOR -> DirectorScreen()
        Section.NETWORK -> NetworkScreen()
        Section.SANCTIONS -> SanctionsScreen()
        Section.CERTIFICATES -> CertificatesScreen()
        Section.RECORDS -> RecordsScreen()
        Section.DEPARTMENTS -> DepartmentsScreen()
        Section.DETAILS -> DetailsScreen()
        Section.CONSOLE_OWNER -> OwnerConsoleScreen()
        Section.CONSOLE_CLIENT -> ClientConsoleScreen()
    }
}
