/*
 * Runs the first-run setup wizard as one Compose screen. SetupWizard holds all wizard state:
 * profile, plan, current step, the answers map, the passphrase, and the join and restore flags. It
 * passes slices of that state to one composable per step, and each step calls back to move along
 * the active step ladder. Every answer is a string in one map keyed by field name, and each step
 * checks its own keys through the core plan rules before its Next callback runs. A draft can be
 * saved and reloaded, and Finish passes everything to finish(), which creates the setup and writes
 * a first backup with the chosen passphrase.
 */
package com.dalrerio.mail.desktop

import kotlinx.coroutines.withContext
import kotlinx.coroutines.Dispatchers
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.SizeTransform
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import com.dalrerio.mail.core.backup.Backup
import com.dalrerio.mail.core.net.Discovery
import com.dalrerio.mail.core.net.PairingInvite
import com.dalrerio.mail.core.plan.OrgKinds
import com.dalrerio.mail.core.plan.PlanTier
import com.dalrerio.mail.core.plan.Profile
import com.dalrerio.mail.core.plan.ProfileDetails
import com.dalrerio.mail.core.plan.Region
import com.dalrerio.mail.core.plan.RegionRule
import com.dalrerio.mail.core.plan.SetupBackup
import com.dalrerio.mail.core.plan.SetupPages
import com.dalrerio.mail.core.plan.SetupRecord
import com.dalrerio.mail.core.plan.Trial
import java.awt.FileDialog
import java.awt.Frame
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
fun SetupWizard(onDone: () -> Unit) {
    // Read once per composition of the wizard; a null result means no saved draft, and every later
    // lookup then falls back to its default.
    val draft = remember { SetupDraft.load() }
    // The profile is restored by matching the saved enum name. A name that matches no entry gives
    // null, the same as having no draft.
    val profileState = remember { mutableStateOf(draft?.profile?.let { name -> Profile.entries.find { it.name == name } }) }
    var profile by profileState
    // Held as a state object so that helpers below, such as saveDraftAndExit and onPicked, can
    // read and write it outside the composable.
    val stepState = remember {
        val saved = draft?.step?.let { name -> Step.entries.find { it.name == name } }
        // The saved step is used only when a profile was also restored. Most steps render nothing
        // without a profile, so without one the wizard reopens at PROFILE.
        mutableStateOf(if (saved != null && profile != null) saved else Step.PROFILE)
    }
    // A snapshot map, so any step writing an answer recomposes every reader. The draft's answers
    // are copied in once, when the map is first remembered.
    val values = remember { mutableStateMapOf<String, String>().also { map -> draft?.values?.let { map.putAll(it) } } }
    var step by stepState
    // Defaults to Free unless a saved draft names a plan; choosing a profile sets its usual plan.
    val planState = remember { mutableStateOf(draft?.plan?.let { p -> PlanTier.entries.find { it.name == p } } ?: PlanTier.FREE) }
    var plan by planState
    // The message from a failed finish. The Review step shows it, and a successful finish writes
    // it back to null.
    val errorState = remember { mutableStateOf<String?>(null) }
    val error by errorState
    // Kept only in memory: the draft that saveDraftAndExit writes carries step, profile, plan and
    // answers but not the passphrase, so after resuming the passphrase must be typed again.
    val passphraseState = remember { mutableStateOf("") }
    val passphrase by passphraseState
    // While true, the animated content switches to RestoreStep and the progress bar reads zero.
    // RestoreStep's Back sets it false again.
    val restoringState = remember { mutableStateOf(false) }
    var restoring by restoringState
    // The join flow is restored only when the saved draft was the join (its step, or a stored member login).
    val joiningState = remember {
        mutableStateOf(draft?.step == "JOIN" || draft?.values?.get("memberLogin").orEmpty().isNotBlank())
    }
    var joining by joiningState
    // The ladder that `step` walks:
    //   classic  PROFILE, DETAILS, ORGANISE, PLAN, BACKUP, MAIL, REVIEW
    //   JOIN     PROFILE, JOIN, BACKUP, MAIL, REVIEW   (keys first)
    // ORGANISE is dropped only when the chosen profile has no parts; with no profile yet it stays.
    // Keyed on joining and the profile, so the ladder is rebuilt whenever either changes.
    val steps = remember(joining, profile) {
        // Example: with joining false and a profile whose parts list is empty, ORGANISE is
        // filtered out and the header reads "Step 1 of 6" instead of "Step 1 of 7".
        if (joining) listOf(Step.PROFILE, Step.JOIN, Step.BACKUP, Step.MAIL, Step.REVIEW)
        else listOf(Step.PROFILE, Step.DETAILS, Step.ORGANISE, Step.PLAN, Step.BACKUP, Step.MAIL, Step.REVIEW)
            .filter { !(it == Step.ORGANISE && profile?.let { pr -> SetupPages.partsFor(pr).isEmpty() } == true) }
    }

    // Move one step along the active ladder (clamped) — used by every Next/Back so the two flows
    // traverse their own orders without per-step branching.
    fun go(delta: Int) {
        // Example: at REVIEW, index 6 of 7, go(1) gives 7, which is clamped to 6, so the wizard
        // stays at REVIEW. If the current step is not on the ladder, indexOf gives -1, so go(1)
        // lands on the first step.
        val i = (steps.indexOf(step) + delta).coerceIn(0, steps.lastIndex)
        step = steps[i]
    }

    // joining is set before the step, so the rebuilt ladder already contains JOIN when the step
    // moves there.
    val toJoin = { joining = true; step = Step.JOIN }

    // saveDraftAndExit is typed Nothing, so this button does not return to the wizard.
    val resume = { saveDraftAndExit(values, stepState, profileState, planState) }
    // Resets every piece of wizard state to its starting value after clearing the stored draft.
    // Unlike resume, the app keeps running and the wizard restarts at PROFILE with the Free plan.
    val startOver = {
        SetupDraft.clear()
        values.clear()
        profile = null
        plan = PlanTier.FREE
        passphraseState.value = ""
        joining = false
        errorState.value = null
        step = Step.PROFILE
    }

    // The outer column centres a content column that is capped at 880dp wide, so wide windows keep
    // a readable line length.
    Column(Modifier.fillMaxSize().padding(32.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Column(Modifier.widthIn(max = 880.dp).fillMaxWidth(), horizontalAlignment = Alignment.Start) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Set up Eagle Mail", style = MaterialTheme.typography.headlineMedium, modifier = Modifier.weight(1f))
                // Hidden only while nothing has been entered yet.
                if (step != Step.PROFILE || profile != null || values.isNotEmpty()) {
                    TextButton(onClick = startOver) { Text("Start over") }
                }
                // Saving is offered only after the first step, because a draft saved at PROFILE
                // would have no profile to restore.
                if (step != Step.PROFILE) TextButton(onClick = resume) {
                    Text("Save & continue later")
                }
            }
            Spacer(Modifier.height(8.dp))
            // Where you are in the flow; restoring shows its own title instead.
            if (restoring) Text("Restore from a backup", style = MaterialTheme.typography.titleMedium)
            else Text("Step ${steps.indexOf(step) + 1} of ${steps.size}: ${step.title}", style = MaterialTheme.typography.titleMedium)
            Spacer(Modifier.height(8.dp))
            // The lambda form is read at draw time. Example: the third of seven steps gives 3/7 ≈
            // 0.43, and restoring gives 0.
            LinearProgressIndicator(
                progress = { progressFraction(steps, restoringState, stepState) },
                modifier = Modifier.fillMaxWidth(),
            )
            Spacer(Modifier.height(14.dp))
            // While restoring no step is shown (null target).
            AnimatedContent(if (restoring) null else step, Modifier.weight(1f), transitionSpec = { contentTransform() }) { s ->
                when (s) {
                  // RestoreStep's Back clears restoring, which makes the target the current step
                  // again, so the wizard returns to where it was.
                  null -> RestoreStep { restoring = false }
                  // A pick goes through onPicked, which may reset the answers, sets the plan,
                  // leaves the join flow and jumps to DETAILS.
                  Step.PROFILE -> ProfileStep(profile, { restoring = true }, toJoin) { onPicked(values, profileState, planState, joiningState, stepState, it) }
                  // A profile chosen on the join page only sets the profile and the Business plan,
                  // without clearing answers. Back leaves the join flow so the classic ladder
                  // returns.
                  Step.JOIN -> JoinStep(profile, values, { p2 -> onProfileChosen(profileState, planState, p2) }, { joining = false; step = Step.PROFILE }) { go(1) }
                  // Steps that need a profile render nothing while it is null:
                  // return@AnimatedContent ends the content lambda early.
                  Step.DETAILS -> DetailsStep(profile ?: return@AnimatedContent, values, { go(-1) }, toJoin) { go(1) }
                  Step.ORGANISE -> OrganiseStep(profile ?: return@AnimatedContent, values, { go(-1) }) { go(1) }
                  Step.PLAN -> PlanStep(profile ?: return@AnimatedContent, values, plan, { onPlanChosen(planState, it) }, { go(-1) }) { go(1) }
                  // The passphrase lives in wizard state rather than inside BackupStep, so it
                  // survives going back and forth and reaches finish().
                  Step.BACKUP -> BackupStep(values, passphrase, { onPassphraseChanged(passphraseState, it) }, { go(-1) }) { go(1) }
                  Step.MAIL -> MailStep({ go(-1) }) { go(1) }
                  // Review receives the last finish error, so a failure stays visible on that page
                  // until Finish is pressed again.
                  Step.REVIEW -> ReviewStep(
                      profile ?: return@AnimatedContent, values, plan, error,
                      joining,
                      { go(-1) },
                  ) {
                      // Saves the setup and makes the first backup; an error stays on the page.
                      onFinish(onDone, values, profileState, planState, passphraseState, joiningState, errorState)
                  }
                }
            }
        }
    }
}

/**
 * Lets the user add a first mailbox or skip; both choices move on with onNext.
 */
@Composable
private fun MailStep(onBack: () -> Unit, onNext: () -> Unit) {
    // Seeded from the existing accounts, so coming back to this step after adding a mailbox shows
    // the added state instead of the form.
    var added by remember { mutableStateOf(Accounts.all().isNotEmpty()) }
    Column(Modifier.verticalScroll(rememberScrollState())) {
        if (added) {
            // Only the first account's address is shown, even when more than one exists.
            Text("Mailbox added: ${Accounts.all().firstOrNull()?.email ?: ""}. You can add more later under Accounts.", style = MaterialTheme.typography.bodyMedium)
        } else {
            Text("Add the mailbox you read and send from. You can skip this and add it later under Accounts.", style = MaterialTheme.typography.bodyMedium)
            Spacer(Modifier.height(8.dp))
            // After the form reports back, the accounts are checked again. If none exists yet, the
            // form stays on screen.
            AddAccount { added = Accounts.all().isNotEmpty() }
        }
        Spacer(Modifier.height(10.dp))
        // The Next button's label changes to "Skip for now" when no mailbox exists, but both
        // labels call the same onNext.
        NavButtons(onBack, onNext, if (added) "Next" else "Skip for now")
    }
}

/** Create the setup or join this computer, then make a first backup. */
private fun finish(profile: Profile, values: Map<String, String>, plan: PlanTier, passphrase: String, joining: Boolean = false) {
    // The passphrase is passed twice below as both entry and confirmation, because the Backup step
    // has already checked that the two copies match.
    val place = values["backupPlace"].orEmpty()
    // Enforce the backup rules before anything is written.
    val blocked = SetupBackup.problems(passphrase, passphrase, place, BackupPlace.writable(place))
    // require throws IllegalArgumentException, and its message carries the first problem. onFinish
    // catches it and shows that text on the Review page.
    require(blocked.isEmpty()) { "Backups: ${blocked.values.first()}. Go back to the Backups step." }

    val invite = if (joining) {
        // Reached only on the join path. parse returning null, for a missing or unreadable
        // invitation, turns into an IllegalStateException through error().
        PairingInvite.parse(values["joinInvite"].orEmpty()) ?: error("The invitation is missing. Go back to the Join step.")
    } else null
    // Evaluated left to right: three keys are removed, then plan and backupPlace are added back.
    // Example: {name=A, joinHost=h:7420, backupPlace=/x} becomes {name=A, plan=BUSINESS,
    // backupPlace=/x}.
    val clean = values - setOf("backupPlace", "joinInvite", "joinHost") + mapOf("plan" to plan.name, "backupPlace" to place)
    // When a setup already exists, creation is skipped and only the first backup below is made.
    if (!AppData.isSetUp()) {
        if (invite != null) {
            // A second computer joins: its setup is created and the invitation is kept for pairing.
            AppData.setup.create(profile, values["memberLogin"] ?: "member", clean, true)
            // Net.pendingInvite holds the parsed invitation once the member's setup has been
            // created.
            Net.pendingInvite = invite
        } else {
            // The owner is the first non-null of adminEmail, masterEmail, email, then "admin".
            // Elvis tests only for null, so a blank stored value is used as it is.
            AppData.setup.create(profile, values["adminEmail"] ?: values["masterEmail"] ?: values["email"] ?: "admin", clean)
            // SetupApply.organise() is called only on the hub path, after the setup record exists.
            SetupApply.organise()
        }
    }
    // The backup is made after the setup exists.
    BackupPlace.folder = place
    // The date in the file name comes from the local clock in yyyy-MM-dd form, so two first
    // backups made on the same day get the same file name.
    val date = SimpleDateFormat("yyyy-MM-dd").format(Date())
    Backups.export(File(place, "EagleMail-first-backup-$date.eaglebak"), passphrase.toCharArray(), "First backup, made at setup")
}

// Profile step of the setup wizard: offers restoring a backup, joining an already
// set-up company, or picking a profile for this PC as the hub from a grid.
@Composable
private fun ProfileStep(
    selected: Profile?,
    onRestore: () -> Unit,
    onJoin: () -> Unit,
    onPick: (Profile) -> Unit,
) = Column {
    Text("Your profile sets how Eagle Mail is organised: who the main admin is, and whether there are departments or vessels. The profile is kept in the setup record: changing it later needs a new setup (Settings › Setup and profile).")
    Spacer(Modifier.height(8.dp))
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text("Moving to a new PC, or reinstalling?", style = MaterialTheme.typography.bodyMedium)
        TextButton(onClick = onRestore) { Text("Restore from a backup…") }
    }
    Spacer(Modifier.height(8.dp))
    // The whole card is clickable and calls onJoin, which switches the wizard to the join ladder.
    Card(modifier = Modifier.fillMaxWidth().clickable { onJoin() }, border = BorderStroke(1.dp, MaterialTheme.colorScheme.primary)) {
        Column(Modifier.padding(12.dp)) {
            Text("Join a set-up company", style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.SemiBold)
            Text("I'm a new hire — my admin already set up the company and sent me a profile invite (on a USB key or by email). I right-click that file → Open with Eagle Mail.", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
    Spacer(Modifier.height(12.dp))
    Text("Or set this PC up as the main admin's own PC (the hub):", style = MaterialTheme.typography.bodyMedium)
    Spacer(Modifier.height(8.dp))
    // Adaptive columns at least 240dp wide with 12dp gaps: at the 880dp cap, three columns fit,
    // because four would need 996dp.
    LazyVerticalGrid(
        columns = GridCells.Adaptive(minSize = 240.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) { profileStepGridItems(onPick, selected, this) }
}

/** Opens an existing backup to bring it back. Mail passwords are not in a backup, so they are
 *  asked for again under Accounts. */
@Composable
private fun RestoreStep(onBack: () -> Unit) {
    // The chosen backup file. It stays null until the file dialog returns a name.
    val fileState = remember { mutableStateOf<File?>(null) }
    val passState = remember { mutableStateOf("") }
    val noteState = remember { mutableStateOf<String?>(null) }
    // Becomes true once a backup has been staged. It then disables Back, turns Restore into Finish
    // and colours the note as a success.
    val stagedState = remember { mutableStateOf(false) }
    // Lets restoreSubmit put the cursor back in the passphrase field when it is empty.
    val focus = remember { FocusRequester() }

    Column(Modifier.verticalScroll(rememberScrollState())) {
        Text(
            "Choose the backup file (.eaglebak) and type the passphrase it was saved with. Mail " +
                "passwords are not in a backup; you type them again under Accounts.",
        )
        Spacer(Modifier.height(10.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            OutlinedButton(onClick = {
                val d = FileDialog(null as Frame?, "Choose the backup", FileDialog.LOAD).apply {
                    isVisible = true
                }
                val f = d.file
                if (f != null) {
                    fileState.value = File(d.directory, f)
                    // A new file clears any note left from an earlier attempt.
                    noteState.value = null
                }
            }) { Text("Choose file") }
            Spacer(Modifier.width(12.dp))
            val file = fileState.value
            Text(
                file?.name ?: "No file chosen",
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        Spacer(Modifier.height(12.dp))
        OutlinedTextField(
            value = passState.value,
            onValueChange = { restorePassChanged(passState, noteState, it) },
            label = { Text("Backup passphrase") },
            singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
            modifier = Modifier.fillMaxWidth().focusRequester(focus),
        )
        // One note line serves both errors and the success message; stagedState decides its
        // colour.
        noteState.value?.let {
            CueOn(it)
            Text(
                it,
                color = if (stagedState.value) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.error,
            )
        }
        Spacer(Modifier.height(10.dp))
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.Top) {
            // Once staged, only Finish remains, because the restore is applied on the next start.
            OutlinedButton(onClick = onBack, enabled = !stagedState.value) {
                Text("Back")
            }
            Spacer(Modifier.width(12.dp))
            if (!stagedState.value) {
                // Checks the file and the passphrase in that order, then tries to stage the
                // backup. The result goes into the note.
                Button(onClick = { restoreSubmit(fileState, noteState, passState, focus, stagedState) }) { Text("Restore") }
            } else {
                // Calls Robot.exit(), so the staged backup is picked up when the app is opened
                // again.
                Button(onClick = { Robot.exit() }) { Text("Finish") }
            }
        }
    }
}

@Composable
private fun JoinStep(
    profile: Profile?,
    values: MutableMap<String, String>,
    onProfile: (Profile) -> Unit,
    onBack: () -> Unit,
    onNext: () -> Unit,
) {
    // Runs the hub search. This scope is tied to this step's composition, so leaving the step
    // cancels a search that is still running.
    val scope = rememberCoroutineScope()

    // Invitation, hub and login ID are seeded from the answers, so returning to this step shows
    // them again. Code and fingerprint are not stored and start empty.
    val inviteText = remember { mutableStateOf(values["joinInvite"] ?: "") }
    val host = remember { mutableStateOf(values["joinHost"] ?: "") }
    // Hubs from the last search, each shown as a chip.
    val found = remember { mutableStateOf(emptyList<Discovery.Found>()) }
    val finding = remember { mutableStateOf(false) }
    val code = remember { mutableStateOf("") }
    val fp = remember { mutableStateOf("") }
    val loginId = remember { mutableStateOf(values["memberLogin"] ?: "") }

    // Maps field keys ("invite", "login", "code", "fp", "profile") to their problem. Error styling
    // tests only whether a key is present.
    val shown = remember { mutableStateOf<Map<String, String>>(emptyMap()) }
    // Parsed again only when the invitation text changes. A null result means no usable
    // invitation, which brings up the manual code and fingerprint fields.
    val pasted = remember(inviteTextValue(inviteText)) { PairingInvite.parse(inviteTextValue(inviteText)) }

    val keys = listOf("invite", "login", "code", "fp")
    // One focus requester per key. "profile" has none, so a profile problem on its own moves no
    // focus.
    val focus = remember { keys.associateWith { FocusRequester() } }
    val focusOn = remember { mutableStateOf<String?>(null) }
    // Moves focus to the field named by focusOn whenever it changes.
    LaunchedEffect(focusTarget(focusOn)) { focusTarget(focusOn)?.let { focus[it]?.requestFocus() } }
    // A pasted invitation fills in its login ID.
    LaunchedEffect(pasted) {
        // Only a non-blank login ID from the invitation is copied, and it overwrites whatever was
        // typed in the login field.
        pasted?.loginId?.takeIf { it.isNotBlank() }?.let { setLoginIdValue(loginId, it) }
    }

    // The name used in every hint on this page. It falls back to a fixed phrase while no profile
    // is chosen.
    val boss = profile?.mainAdmin ?: "Master or Director"
    Column(
        modifier = Modifier.verticalScroll(rememberScrollState()),
    ) {
        Text(
            "The $boss creates your login ID on the hub PC (Ship network, Login IDs, Invite a PC) " +
                "and gives you the invitation. Vessel or company details are not typed here: the hub sends them once this PC is paired.",
        )
        Spacer(Modifier.height(10.dp))
        Text("1 Find the hub", style = MaterialTheme.typography.titleSmall)
        OutlinedTextField(
            value = inviteTextValue(inviteText),
            onValueChange = { value -> onInviteTextChange(inviteText, shown, value) },
            modifier = Modifier.fillMaxWidth().focusRequester(focus.getValue("invite")),
            label = { Text("Invitation from the hub PC") },
            supportingText = { inviteSupport(shown) },
            isError = shownFields(shown).containsKey("invite"),
            singleLine = true,
        )
        Text("or", style = MaterialTheme.typography.labelMedium, modifier = Modifier.padding(vertical = 4.dp))
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // Shows the search button plus one chip per hub found.
            findHubButtons(scope, boss, onProfile, profile, finding, shown, found, host)
        }
        OutlinedTextField(
            value = hostValue(host),
            onValueChange = { value -> onHostChange(host, shown, value) },
            modifier = Modifier.width(360.dp),
            label = { Text("Hub address") },
            singleLine = true,
        )
        Spacer(Modifier.height(10.dp))
        Text("2 Your login ID", style = MaterialTheme.typography.titleSmall)
        // Shown only for a usable invitation. It confirms the login ID and hub address read from
        // it.
        if (pasted != null) {
            Text(
                "Invitation for ${pasted.loginId?.takeIf { it.isNotBlank() } ?: "this PC"} at ${pasted.host}:${pasted.port}.",
                style = MaterialTheme.typography.bodySmall,
            )
        }
        Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedTextField(
                value = loginIdValue(loginId),
                onValueChange = { value -> onLoginIdChange(loginId, shown, value) },
                modifier = Modifier.weight(1f).focusRequester(focus.getValue("login")),
                label = { Text("Your login ID (e.g. bridge2)") },
                supportingText = { loginIdSupport(boss, shown) },
                isError = shownFields(shown).containsKey("login"),
                singleLine = true,
            )
            // A pasted invitation already carries the code and fingerprint, so these two fields
            // appear only without one.
            if (pasted == null) {
                OutlinedTextField(
                    value = codeValue(code),
                    onValueChange = { value -> onCodeChange(code, shown, value) },
                    modifier = Modifier.weight(1f).focusRequester(focus.getValue("code")),
                    label = { Text("Code shown on the PC") },
                    supportingText = { codeSupport(boss, shown) },
                    isError = shownFields(shown).containsKey("code"),
                    singleLine = true,
                )
                OutlinedTextField(
                    value = fingerprintValue(fp),
                    onValueChange = { value -> onFingerprintChange(fp, shown, value) },
                    modifier = Modifier.weight(1f).focusRequester(focus.getValue("fp")),
                    label = { Text("Certificate fingerprint") },
                    supportingText = { fingerprintSupport(shown) },
                    isError = shownFields(shown).containsKey("fp"),
                    singleLine = true,
                )
            }
        }
        Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Name and email are written straight into the answers and are not validated here;
            // joinNext only fills in a missing name.
            OutlinedTextField(
                value = values["name"].orEmpty(),
                onValueChange = { value -> onNameChange(values, value) },
                modifier = Modifier.weight(1f),
                label = { Text("Your name") },
                singleLine = true,
            )
            OutlinedTextField(
                value = values["email"].orEmpty(),
                onValueChange = { value -> onEmailChange(values, value) },
                modifier = Modifier.weight(1f),
                label = { Text("Your email") },
                singleLine = true,
            )
        }
        Spacer(Modifier.height(10.dp))
        Text("3 This PC belongs to", style = MaterialTheme.typography.titleSmall)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Offers the three profiles a joined PC can belong to.
            profileChoices(profile, onProfile, shown)
        }
        JoinStepNote(
            shown,
            "profile",
            "A vessel's network is run by the Master, an office's by the Director. " +
                "A hub found above sets this by itself.",
        )
        Spacer(Modifier.height(10.dp))
        NavButtons(
            onBack = onBack,
            onNext = {
                joinNext(boss, pasted, this, profile, keys, values, onNext, loginId, host, shown, code, fp, focusOn)
            },
        )
    }
}

/*
 * The DetailsStep screen: lays out the detail fields of the profile, validates them on Next
 * and moves focus to the first field in error.
 */
@Composable
private fun DetailsStep(
    profile: Profile,
    values: MutableMap<String, String>,
    onBack: () -> Unit,
    onJoin: () -> Unit,
    onNext: () -> Unit,
) {
    // Recomputed only when the profile changes, so the list and its requesters stay stable while
    // typing.
    val fields = remember(profile) { ProfileDetails.fieldsFor(profile) }
    // requesters => you can focus a specific field by key
    val requesters = remember(profile) { fields.associate { it.key to FocusRequester() } }
    // Field key to problem text; a field shows as an error while its key is present.
    var shown by remember { mutableStateOf(mapOf<String, String>()) }
    var focusOn by remember { mutableStateOf<String?>(null) }

    // Moves the cursor to the field named by focusOn whenever it changes.
    LaunchedEffect(focusOn) {
        focusOn?.let { key -> requesters[key]?.requestFocus() }
    }

    Column(Modifier.verticalScroll(rememberScrollState())) {
        Text("Fields marked * are required.", style = MaterialTheme.typography.bodyMedium)

        // Non-personal profiles can join a PC that is already set up.
        if (profile != Profile.PERSONAL) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    "Is the ${profile.mainAdmin}'s PC already set up?",
                    style = MaterialTheme.typography.bodyMedium
                )
                TextButton(onClick = onJoin) { Text("Join it") }
            }
        }

        Spacer(Modifier.height(12.dp))

        // One text field per detail, in the order ProfileDetails gives them.
        fields.forEach { f ->
            val v = values[f.key].orEmpty()
            val err = shown.containsKey(f.key)

            // Editing a field clears only that field's error. Other errors stay until the next
            // press of Next.
            OutlinedTextField(
                value = v,
                onValueChange = {
                    values[f.key] = it
                    shown = shown - f.key
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .focusRequester(requesters.getValue(f.key)),
                label = { Text(f.label + if (f.required) " *" else "") },
                supportingText = { shown[f.key]?.let { Text(it, color = MaterialTheme.colorScheme.error) } },
                isError = err,
                singleLine = true
            )
        }

        Spacer(Modifier.height(10.dp))
        // Each press checks every field again and replaces the shown errors wholesale.
        NavButtons(onBack = onBack, onNext = {
            val errors = ProfileDetails.problems(profile, values)
            if (errors.isEmpty()) {
                // With no problems, errors and focus are cleared before moving on, so coming back
                // shows a clean form.
                shown = emptyMap(); focusOn = null; onNext()
            } else {
                // Show the errors and move focus to the first field in error
                shown = errors
                focusOn = fields.firstOrNull { errors.containsKey(it.key) }?.key
            }
        })
    }
}

@Composable
private fun OrganiseStep(
    profile: Profile, values: MutableMap<String, String>, onBack: () -> Unit, onNext: () -> Unit
) {
    // The parts this profile's organise page shows, in display order.
    val parts = remember(profile) { SetupPages.partsFor(profile) }

    // Errors to show, by field key.
    val shown = remember { mutableStateOf(mapOf<String, String>()) }

    // Field keys in page order. Focus goes to the first key in this list that has a problem.
    val keys = listOf("orgKind", "orgKindOther", "shipTime", "masterName", "crew", "departments", "fleet")
    val focus = remember { keys.associateWith { FocusRequester() } }

    // Field to focus next; the effect below requests focus whenever it changes.
    val focusOn = remember { mutableStateOf<String?>(null) }
    LaunchedEffect(focusOn.value) {
        focusOn.value?.let { focus[it]?.requestFocus() }
    }

    Column(Modifier.verticalScroll(rememberScrollState())) {
        Text(
            "Fields marked * are required. Lists take one item per line, " +
                "with commas between the parts.",
            style = MaterialTheme.typography.bodyMedium
        )
        Spacer(Modifier.height(12.dp))

        for (part in parts) {
            when (part) {
                // Organisation kind, with its hint or error below the choices.
                SetupPages.Part.KIND -> {
                    val domain = listOf("adminEmail", "email")
                        .firstNotNullOfOrNull { values[it]?.substringAfter('@', "")?.takeIf(String::isNotBlank) }
                        .orEmpty().lowercase()
                    Text("What kind of organisation is it? *", style = MaterialTheme.typography.titleSmall)
                    Text(
                        "Eagle Mail starts with the departments and shared mailboxes " +
                            "such an organisation usually has. Change any of them below.",
                        style = MaterialTheme.typography.bodySmall
                    )
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Kind chips; picking one also fills in the departments for this domain.
                        organiseDomainRow(values, domain, shown, this)
                    }
                    // null while no kind is chosen, which leaves the hint below empty.
                    val chosen = OrgKinds.byId(values["orgKind"])
                    // An error replaces the kind's hint and turns the line red.
                    val hint = shown.value["orgKind"]
                        ?: chosen?.let { "${it.examples}. Main admin: ${it.mainAdmin}." }.orEmpty()
                    Text(
                        hint,
                        color = if (shown.value.containsKey("orgKind")) MaterialTheme.colorScheme.error
                        else MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall
                    )

                    Spacer(Modifier.height(8.dp))
                    // The free-text description is asked for only when the "other" kind is chosen.
                    if (values["orgKind"] == "other") OrganiseStepField(
                        values, focus, shown, key = "orgKindOther",
                        label = "What does your organisation do? *",
                        hint = "A few words, for example: Dairy cooperative, Film " +
                            "studio, Temple trust. Shown on the profile and in the records."
                    )
                    Spacer(Modifier.height(4.dp))
                }
                SetupPages.Part.LINK -> {
                    Text(
                        "How does the vessel connect? *",
                        style = MaterialTheme.typography.titleSmall
                    )
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        OrganiseStepLinkRow(values, shown, this)
                    }
                    // The chosen link is matched by enum name, and null while none is chosen.
                    val chosen = SetupPages.Link.entries.firstOrNull { it.name == values["link"] }
                    val hint = shown.value["link"]
                        ?: chosen?.let {
                            // Links flagged dataLean add a sentence about hourly checks and
                            // held-back pictures to their hint.
                            it.hint + if (it.dataLean)
                                ". Eagle Mail will check mail hourly and hold back " +
                                    "pictures until you ask." else ""
                        }.orEmpty()
                    Text(
                        hint,
                        color = if (shown.value.containsKey("link")) MaterialTheme.colorScheme.error
                        else MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall
                    )
                    Spacer(Modifier.height(12.dp))
                }
                SetupPages.Part.SHIP_TIME -> OrganiseStepField(
                    values, focus, shown, "shipTime", "Ship's time *",
                    hint = "For example UTC+5:30. Shown beside the PC's clock and used in the records.",
                )
                SetupPages.Part.MASTER -> OrganiseStepField(
                    values, focus, shown, "masterName", "Master's name *",
                    hint = "The Master holds ID #1 on the ship network and " +
                        "approves outside mail.",
                )
                SetupPages.Part.CREW -> OrganiseStepField(
                    values, focus, shown, "crew", "Crew IDs (optional)",
                    hint = "One per line: login, name, rank. For example: " +
                        "chiefoff, the officer's name, Chief Officer. " +
                        "Made when this PC starts the ship network.",
                    multi = true
                )
                SetupPages.Part.DEPARTMENTS -> OrganiseStepField(
                    values, focus, shown, "departments", "Departments and desks *",
                    hint = "One per line: code, name, shared mailbox (optional). " +
                        "For example: OPS, Operations, ops@company.com",
                    multi = true
                )
                SetupPages.Part.FLEET -> OrganiseStepField(
                    values, focus, shown, "fleet", "Fleet vessels (optional)",
                    hint = "One per line: vessel name, IMO number, flag. For example: " +
                        "MV Example, its IMO number, Panama",
                    multi = true
                )
            }
        }

        Spacer(Modifier.height(8.dp))
        // Checks every part, shows the problems and focuses the first one in page order.
        NavButtons(onBack, onNext = {
            organiseStepNext(profile, values, keys, onNext, shown, focusOn)
        })
    }
}

// The plan-selection step: a note about the trial, a region note when a flag
// is given, a scrolling list of plan cards, followed by the back and next buttons.
@Composable
private fun PlanStep(
    profile: Profile,
    values: Map<String, String>,
    plan: PlanTier,
    onPick: (PlanTier) -> Unit,
    onBack: () -> Unit,
    onNext: () -> Unit,
) {
    // Only plans that fit this profile are offered.
    val choices = PlanTier.entries
        .filterNot { it == PlanTier.FULL }
        .filter { it.atLeast(profile.minimumTier) }

    Column(Modifier.verticalScroll(rememberScrollState())) {
        Text(
            "Every new setup starts with a trial: 30 days for a company or " +
                "vessel, 14 days for a personal profile. Choose the plan you " +
                "expect to use; you can buy it from the Licence page any time.",
        )
        // The flag comes from the answers. A missing or blank flag shows no price-list note.
        val flag = values["flag"]?.takeIf { it.isNotBlank() }
        if (flag != null) {
            // Every region other than INDIA is described as the International list.
            val region = RegionRule.forVessel(flag)
            Spacer(Modifier.height(8.dp))
            Text(
                if (region == Region.INDIA) "Indian flag: the India price list applies."
                else "Flag $flag: the International price list applies.",
                style = MaterialTheme.typography.labelLarge,
            )
        }
        Spacer(Modifier.height(10.dp))
        for (t in choices) {
            // Clicking a card picks that plan, and the picked plan gets a 2dp primary border.
            Card(
                Modifier
                    .fillMaxWidth()
                    .padding(vertical = 6.dp)
                    .clickable { onPick(t) },
                border = if (t == plan) BorderStroke(2.dp, MaterialTheme.colorScheme.primary) else null,
            ) {
                Column(Modifier.padding(14.dp)) {
                    Text(PlanCatalog.name(t), fontWeight = FontWeight(700))
                    Text("${PlanCatalog.monthlyUsd(t)}/month")
                    Text(PlanCatalog.featureSummary(t), style = MaterialTheme.typography.bodySmall)
                }
            }
        }
        Spacer(Modifier.height(10.dp))
        NavButtons(onBack = onBack, onNext = onNext)
    }
}

// Backup step of the setup wizard: the backup folder chooser, the passphrase
// and its confirmation, and the navigation buttons. Focus moves to the first
// field that needs attention.
@Composable
private fun BackupStep(
    values: MutableMap<String, String>,
    passphrase: String,
    onPassphrase: (String) -> Unit,
    onBack: () -> Unit,
    onNext: () -> Unit,
) {
    // Seeded from the current passphrase, so returning to this step shows both fields filled and
    // matching.
    val againState = remember { mutableStateOf(passphrase) }
    val again by againState
    // Inline validation, one message per field.
    val shownState = remember { mutableStateOf<Map<String, String>>(emptyMap()) }
    var shown by shownState
    // Only the two passphrase fields can take focus. A folder problem shows its message but moves
    // no focus.
    val focus = remember { mapOf("passphrase" to FocusRequester(), "again" to FocusRequester()) }
    val focusOnState = remember { mutableStateOf<String?>(null) }
    val focusOn by focusOnState
    LaunchedEffect(focusOn) { focusOn?.let { focus[it]?.requestFocus() } }
    // Read again on every recomposition, so a newly chosen folder shows at once.
    val place = values["backupPlace"].orEmpty()

    Column(
        modifier = Modifier.verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            "A ship PC can fail at sea. Choose where backups go (a USB stick is best) and a " +
                "passphrase that seals them. Eagle Mail never stores the passphrase: write it " +
                "in the ship's or office's safe place. Without it, a backup can't be opened.",
        )
        Spacer(Modifier.height(10.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            OutlinedButton(onClick = {
                BackupPlace.choose("Choose the backup folder or USB stick")?.let {
                    values["backupPlace"] = it
                    shown = shown - "place"
                }
            }) { Text("Browse for a folder or USB drive…") }
            Spacer(Modifier.width(12.dp))
            Text(
                place.ifBlank { "Not chosen" },
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        // The folder error slides in and out instead of shifting the fields abruptly.
        AnimatedVisibility(visible = shown.containsKey("place")) { placeError(shownState) }
        Spacer(Modifier.height(12.dp))
        // The passphrase itself is held by the wizard; this field only reports changes through
        // onPassphrase.
        OutlinedTextField(
            value = passphrase,
            onValueChange = { onPassphraseChange(onPassphrase, shownState, it) },
            label = { Text("Backup passphrase") },
            modifier = Modifier
                .fillMaxWidth()
                .focusRequester(focus.getValue("passphrase")),
            isError = shown.containsKey("passphrase"),
            supportingText = { passphraseHint(shownState) },
            visualTransformation = PasswordVisualTransformation(),
            singleLine = true,
        )
        OutlinedTextField(
            value = again,
            onValueChange = { onAgainChange(againState, shownState, it) },
            label = { Text("Passphrase again") },
            modifier = Modifier
                .fillMaxWidth()
                .focusRequester(focus.getValue("again")),
            isError = shown.containsKey("again"),
            supportingText = { againHint(shownState) },
            visualTransformation = PasswordVisualTransformation(),
            singleLine = true,
        )
        Spacer(Modifier.height(10.dp))
        // The same rules as finish() checks: a passphrase of 12 or more characters, typed twice, and
        // a folder that can be written.
        NavButtons(onBack, { onBackupNext(passphrase, place, onNext, againState, shownState, focusOnState) })
    }
}

// Last wizard step: lists the chosen profile, plan and entered details before finishing.
@Composable
private fun ReviewStep(
    profile: Profile,
    values: Map<String, String>,
    plan: PlanTier,
    error: String?,
    joining: Boolean,
    onBack: () -> Unit,
    onFinish: () -> Unit,
) {
    Column(Modifier.verticalScroll(rememberScrollState())) {
        Text(
            "Profile: ${profile.label}" + (if (joining) " (crew or staff PC)" else ""),
            style = MaterialTheme.typography.titleMedium,
        )
        // The trial length depends on the profile and is computed with the current time.
        Text("Plan: ${plan.label} (${Trial.days(profile, System.currentTimeMillis())}-day trial first)")
        Spacer(Modifier.height(8.dp))
        if (joining) {
            // The invitation is parsed again from the stored text. If that fails, the host shows
            // empty and the port shows 7420.
            val invite = PairingInvite.parse(values["joinInvite"] ?: "")
            Text(
                "Joins the ${profile.mainAdmin}'s network as ${values["memberLogin"] ?: ""} " +
                    "(hub ${invite?.host ?: ""}:${invite?.port ?: 7420})",
                style = MaterialTheme.typography.bodyMedium,
            )
            values["name"]?.takeIf { it.isNotBlank() }?.let {
                Text("Name: $it", style = MaterialTheme.typography.bodyMedium)
            }
            values["email"]?.takeIf { it.isNotBlank() }?.let {
                Text("Email: $it", style = MaterialTheme.typography.bodyMedium)
            }
        } else {
            // Only details with a non-blank answer are listed, in the profile's field order.
            ProfileDetails.fieldsFor(profile).forEach { f ->
                values[f.key]?.takeIf { it.isNotBlank() }?.let {
                    Text("${f.label}: $it", style = MaterialTheme.typography.bodyMedium)
                }
            }
            // One line per organise answer, built by SetupSummary.
            SetupSummary.organiseLines(values).forEach {
                Text(it, style = MaterialTheme.typography.bodyMedium)
            }
        }
        Text("Backups go to: ${values["backupPlace"] ?: ""}", style = MaterialTheme.typography.bodyMedium)
        Spacer(Modifier.height(12.dp))
        if (joining) {
            Text(
                "Finishing saves this setup and makes the first backup. After the security setup, Eagle Mail opens on the network page: press Join there to pair this PC (an authenticator code is asked for).",
                style = MaterialTheme.typography.bodySmall,
            )
        } else {
            Text(
                "Finishing saves this as your setup record and makes the first backup. Every later change is recorded with who made it and when." +
                    (if (Accounts.all().isEmpty()) " Next you add your mail account: Eagle Mail opens Accounts for it." else ""),
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // Set by onFinish when finish() throws; it stays shown until a later press succeeds.
        error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        Spacer(Modifier.height(10.dp))
        NavButtons(onBack, onFinish, "Finish setup")
    }
}

/**
 * Plain accessors for the login state; writing it recomposes every reader.
 */
private fun readLoginId(loginId: MutableState<String>): String = loginId.value

private fun writeLoginId(
  loginId: MutableState<String>,
  value: String,
) {
  loginId.value = value
}

// ── Step: join a business ────────────────────────────────────────────────────────

// Field errors by key and the field to focus, for Join.
private fun readJoinShown(shown: MutableState<Map<String, String>>): Map<String, String> = shown.value

private fun writeJoinShown(
  shown: MutableState<Map<String, String>>,
  value: Map<String, String>,
) {
  shown.value = value
}

private fun readJoinFocus(focusOn: MutableState<String>): String = focusOn.value

private fun writeJoinFocus(
  focusOn: MutableState<String>,
  value: String,
) {
  focusOn.value = value
}

/** Takes a discovered server's address; a ship or office server also switches the profile to match. */
private fun joinPick(
  onProfile: (Profile) -> Unit,
  profile: Profile?,
  host: MutableState<String>,
  found: Discovery.Found,
) {
  // Stored as "host:port", the same form the hub chips compare against to show the selected one.
  writeHost(host, "${found.host}:${found.port}")
  val kind = found.kind
  // A ship hub always selects the vessel profile. An office hub switches to COMPANY_OFFICE only
  // when neither office profile is already chosen, so SHIP_MANAGEMENT is kept.
  if (kind == "ship") {
    onProfile(Profile.VESSEL)
  } else if (kind == "office" && profile != Profile.COMPANY_OFFICE && profile != Profile.SHIP_MANAGEMENT) {
    onProfile(Profile.COMPANY_OFFICE)
  }
}

@Composable
private fun joinNote(
  shown: MutableState<Map<String, String>>,
  key: String,
  hint: String,
) {
  // A problem for this key replaces the hint and turns the text red; otherwise the hint shows in
  // the muted colour.
  val message = readJoinShown(shown)[key] ?: hint
  Text(
    text = message,
    style = MaterialTheme.typography.bodySmall,
    color =
      if (readJoinShown(shown).containsKey(key)) {
        MaterialTheme.colorScheme.error
      } else {
        MaterialTheme.colorScheme.onSurfaceVariant
      },
  )
}

// Field errors by key and the field to focus, for the details form.
private fun readDetailsShown(shown: MutableState<Map<String, String>>): Map<String, String> = shown.value

private fun writeDetailsShown(
  shown: MutableState<Map<String, String>>,
  value: Map<String, String>,
) {
  shown.value = value
}

private fun readDetailsFocus(focusOn: MutableState<String>): String = focusOn.value

private fun writeDetailsFocus(
  focusOn: MutableState<String>,
  value: String,
) {
  focusOn.value = value
}

// ── Step: organise ───────────────────────────────────────────────────────────────

// Field errors by key and the field to focus, for Organise.
private fun readOrgShown(shown: MutableState<Map<String, String>>): Map<String, String> = shown.value

private fun writeOrgShown(
  shown: MutableState<Map<String, String>>,
  value: Map<String, String>,
) {
  shown.value = value
}

private fun readOrgFocus(focusOn: MutableState<String>): String = focusOn.value

private fun writeOrgFocus(
  focusOn: MutableState<String>,
  value: String,
) {
  focusOn.value = value
}

@Composable
private fun organiseField(
  values: MutableMap<String, String>,
  focus: Map<String, FocusRequester>,
  shown: MutableState<Map<String, String>>,
  key: String,
  label: String,
  hint: String,
  multi: Boolean = false,
) {
  OutlinedTextField(
    value = values[key].orEmpty(),
    onValueChange = remember(values, key) { { fieldValueChanged(values, key, shown, it) } },
    label = { fieldLabel(label) },
    supportingText = { fieldHint(key, hint, shown) },
    isError = readOrgShown(shown).containsKey(key),
    singleLine = !multi,
    minLines = if (multi) 4 else 1,
    modifier =
      Modifier
        .fillMaxWidth()
        .run { if (multi) heightIn(max = 240.dp) else this }
        .focusRequester(focus.getValue(key)),
  )
  Spacer(Modifier.height(8.dp))
}

// ── Step: backup ─────────────────────────────────────────────────────────────────

// The repeated passphrase, for confirmation.
private fun readAgain(again: MutableState<String>): String = again.value

private fun writeAgain(
  again: MutableState<String>,
  value: String,
) {
  again.value = value
}

// Field errors by key and the field to focus, for Backup.
private fun readBackupShown(shown: MutableState<Map<String, String>>): Map<String, String> = shown.value

private fun writeBackupShown(
  shown: MutableState<Map<String, String>>,
  value: Map<String, String>,
) {
  shown.value = value
}

private fun readBackupFocus(focusOn: MutableState<String>): String = focusOn.value

private fun writeBackupFocus(
  focusOn: MutableState<String>,
  value: String,
) {
  focusOn.value = value
}

// ── Draft persistence ────────────────────────────────────────────────────────────

/** Saves progress (step, profile, plan and every answer) and exits. */
private fun saveDraftAndExit(
  values: SnapshotStateMap<String, String>,
  step: MutableState<Step>,
  profile: MutableState<Profile?>,
  plan: MutableState<PlanTier>,
): Nothing {
  // A null profile is saved as a name that matches no profile, so loading it reopens at PROFILE.
  // The passphrase is not part of the saved state.
  SetupDraft.save(
    SetupDraft.State(readStep(step).name, readProfile(profile)?.name.orEmpty(), readPlan(plan).name, values.toMap()),
  )
  // Robot.exit() ends this function, which is typed Nothing.
  Robot.exit()
}

// ── Animated content scope ───────────────────────────────────────────────────────

private fun progressFraction(
  steps: List<Step>,
  restoring: MutableState<Boolean>,
  step: MutableState<Step>,
): Float = if (readRestoring(restoring)) 0f else (steps.indexOf(readStep(step)) + 1) / steps.size.toFloat()

/**
 * Example: content 800px wide starts 100px to the right of its final place.
 */
private fun slideDistance(size: Int): Int = size / 8

/**
 * The new step slides in from the right while fading in, and the old one fades out at the same
 * time. Back uses the same transition as Next.
 */
private fun AnimatedContentTransitionScope<*>.contentTransform(): ContentTransform =
  (slideInHorizontally { slideDistance(it) } + fadeIn()) togetherWith fadeOut()

// ── Profile chooser ──────────────────────────────────────────────────────────────

/** Picks a profile; an org kind switches to the common profile and seeds its kind and departments. Then moves on to the details form. */
private fun onPicked(
  values: SnapshotStateMap<String, String>,
  profile: MutableState<Profile?>,
  plan: MutableState<PlanTier>,
  joining: MutableState<Boolean>,
  step: MutableState<Step>,
  picked: Profile,
) {
  // A non-null result means the picked card stands for an organisation kind rather than a profile
  // of its own.
  val org = OrgKinds.forProfile(picked)
  val resolved = if (org != null) Profile.COMMON else picked
  // Only a changed choice (or an org kind) resets the answers, keeping the link and
  // ship time; re-clicking the already-selected card keeps what was typed.
  if (resolved != readProfile(profile) || org != null) {
    values.keys.retainAll(
      setOf("link", "shipTime"),
    )
    // Profiles with departments get their default list, except VESSEL.
    if (resolved.hasDepartments && resolved != Profile.VESSEL) {
      values["departments"] = SetupPages.defaultDepartments(resolved)
    }
    if (org != null) {
      values["orgKind"] = org.id
      // The kind's departments replace the default list. The domain is blank because the answers
      // holding an email were just cleared.
      values["departments"] = OrgKinds.departmentsText(org, "")
    }
  }
  writeProfile(profile, resolved)
  // The plan is reset on every pick, including a re-pick: PERSONAL gets Free, any other profile
  // gets Business, replacing a plan chosen earlier.
  writePlan(
    plan,
    if (resolved == Profile.PERSONAL) {
      PlanTier.FREE
    } else {
      PlanTier.BUSINESS
    },
  )
  // Picking from the grid always leaves the join flow and goes to the details form.
  writeJoining(joining, false)
  writeStep(step, Step.DETAILS)
}

// ── Shared event handlers ────────────────────────────────────────────────────────

private fun onProfileChosen(
  profile: MutableState<Profile?>,
  plan: MutableState<PlanTier>,
  picked: Profile,
) {
  // Used by the join page. It sets the profile and the Business plan but leaves the answers as
  // they are.
  writeProfile(profile, picked)
  writePlan(plan, PlanTier.BUSINESS)
}

private fun onPlanChosen(
  plan: MutableState<PlanTier>,
  tier: PlanTier,
) {
  // Only stores the tier; the PlanStep cards read it to draw the border.
  writePlan(plan, tier)
}

private fun onPassphraseChanged(
  passphrase: MutableState<String>,
  text: String,
) {
  // Only stores the text; BackupStep's own handler clears the field errors.
  writePassphrase(passphrase, text)
}

private fun onFinish(
  onDone: () -> Unit,
  values: SnapshotStateMap<String, String>,
  profile: MutableState<Profile?>,
  plan: MutableState<PlanTier>,
  passphrase: MutableState<String>,
  joining: MutableState<Boolean>,
  error: MutableState<String?>,
) {
  // Any exception from finish(), including the require and error checks, is caught. Its message,
  // or its toString when it has none, becomes the error shown on Review.
  runCatching {
    finish(
      readProfile(profile)!!,
      values.toMap(),
      readPlan(plan),
      readPassphrase(passphrase),
      readJoining(joining),
    )
  }.also { writeError(error, it.exceptionOrNull()?.let { e -> e.message ?: e.toString() }) }
  // Success is read back from the error state, which the line above has just written as null.
  if (readError(error) == null) {
    SetupDraft.clear()
    // When not joining a business and no mailbox exists yet, go on to adding one.
    if (!readJoining(joining) && Accounts.all().isEmpty()) {
      AccountsJump.add()
    }
    // onDone is called only on success. On failure the wizard stays on Review with the message.
    onDone()
  }
}

/**
 * Typing a new passphrase clears the previous note, error or otherwise.
 */
private fun restorePassChanged(pass: MutableState<String>, note: MutableState<String?>, s: String) {
    setRestorePass(pass, s)
    setRestoreNote(note, null)
}

/**
 * Checks run in order, and only the first problem is reported: with no file and no passphrase,
 * only the file note appears.
 */
private fun RowScope.restoreSubmit(
    file: MutableState<File?>,
    note: MutableState<String?>,
    pass: MutableState<String>,
    focus: FocusRequester,
    restoreStaged: MutableState<Boolean>,
) {
    val f = restoreStepFile(file)
    when {
        f == null ->
            setRestoreNote(note, "Choose the backup file first.")
        restoreStepPass(pass).isEmpty() -> {
            setRestoreNote(note, "Type the passphrase.")
            // Put the cursor back in the passphrase field; a failure to focus is ignored.
            runCatching { focus.requestFocus() }
        }
        else -> {
            // The whole file is read into memory and staged with the passphrase. A read failure
            // and a wrong passphrase both give the same message.
            val msg = runCatching {
                Backups.stage(
                    f.readBytes(),
                    restoreStepPass(pass).toCharArray(),
                )
            }.fold(
                onSuccess = { h: Backup.Header ->
                    // The staged backup is applied on the next start.
                    setRestoreStaged(restoreStaged, true)
                    "The backup from " +
                        SimpleDateFormat("d MMM yyyy HH:mm").format(Date(h.createdAt)) +
                        " is ready. Eagle Mail closes now; open it again to finish."
                },
                onFailure = {
                    "That passphrase does not open this backup (BAK-002), or the file is damaged."
                },
            )
            setRestoreNote(note, msg)
        }
    }
}

/**
 * The invitation is trimmed as it is typed, and any invitation error is cleared.
 */
private fun joinInviteChanged(
    inviteText: MutableState<String>,
    shown: MutableState<Map<String, String>>,
    s: String,
) = setJoinInviteText(inviteText, s.trim()).also {
    setJoinShown(shown, joinShown(shown) - "invite")
}

@Composable
private fun joinInviteNote(shown: MutableState<Map<String, String>>) {
    JoinNote(
        shown,
        "invite",
        "Paste the whole invitation; it carries the address, your login ID and the code.",
    )
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun FlowRowScope.joinHubChips(
    scope: CoroutineScope,
    boss: String,
    onProfile: (Profile) -> Unit,
    profile: Profile?,
    finding: MutableState<Boolean>,
    shown: MutableState<Map<String, String>>,
    found: MutableState<List<com.dalrerio.mail.core.net.Discovery.Found>>,
    host: MutableState<String>,
) {
    // Look for hubs announcing themselves on the local network.
    OutlinedButton(
        enabled = !joinFinding(finding),
        onClick = {
            setJoinFinding(finding, true)
            setJoinShown(shown, joinShown(shown) - "invite")
            scope.launch {
                // The finally resets the busy flag even when the search throws; a failed search
                // counts as finding no hub, so the note below is shown.
                val hubs: List<Discovery.Found> = try {
                    withContext(Dispatchers.IO) { Discovery.find() }
                } catch (e: CancellationException) {
                    // Cancellation is rethrown, so leaving the step stops the search instead of
                    // reporting that no hub was found.
                    throw e
                } catch (e: Exception) {
                    emptyList()
                } finally {
                    setJoinFinding(finding, false)
                }
                // Each search replaces the earlier results, so the chips show only the latest
                // hubs.
                setJoinFound(found, hubs)
                when {
                    hubs.isEmpty() ->
                        setJoinShown(shown, joinShown(shown) + ("invite" to "No hub announces itself on this network. Ask the $boss for the invitation."))
                    // A single hub is picked at once, which may also change the profile; several
                    // hubs leave a prompt to choose one.
                    hubs.size == 1 ->
                        joinPickFound(onProfile, profile, host, hubs[0])
                    else ->
                        setJoinShown(shown, joinShown(shown) + ("invite" to "Choose which hub to join."))
                }
            }
        },
    ) { Text(if (joinFinding(finding)) "Looking…" else "Find the hub on this network") }
    // A chip shows as selected when the hub address equals its "host:port" exactly, so typing the
    // same address also selects it.
    joinFound(found).forEach { f ->
        FilterChip(
            selected = joinHost(host) == "${f.host}:${f.port}",
            onClick = { joinPickFound(onProfile, profile, host, f) },
            label = { Text("${f.network} (${f.host})") },
        )
    }
}

/**
 * The invitation problem covers both the invitation and the hub address, so editing the address
 * clears it too.
 */
private fun joinHostChanged(
    host: MutableState<String>,
    shown: MutableState<Map<String, String>>,
    s: String,
) = setJoinHost(host, s.trim()).also {
    setJoinShown(shown, joinShown(shown) - "invite")
}

/**
 * Example: "  Bosun " becomes "bosun" as it is typed.
 */
private fun joinLoginChanged(
    loginId: MutableState<String>,
    shown: MutableState<Map<String, String>>,
    s: String,
) = setJoinLoginId(loginId, s.lowercase().trim()).also {
    setJoinShown(shown, joinShown(shown) - "login")
}

@Composable
private fun joinLoginNote(boss: String, shown: MutableState<Map<String, String>>) {
    JoinNote(
        shown,
        "login",
        "As the $boss made it, for example bosun",
    )
}

/**
 * Example: "ab-12 cd" becomes "AB12CD". Anything past 10 characters is dropped, matching the
 * length joinNext requires.
 */
private fun joinCodeChanged(
    code: MutableState<String>,
    shown: MutableState<Map<String, String>>,
    s: String,
) = setJoinCode(code, s.uppercase().filter { it.isLetterOrDigit() }.take(10)).also {
    setJoinShown(shown, joinShown(shown) - "code")
}

/**
 * Shown inside AnimatedVisibility only while a folder problem exists.
 */
@Composable
private fun AnimatedVisibilityScope.placeError(shown: MutableState<Map<String, String>>) {
    Text(shown.value["place"] ?: "", color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
}

/** Editing the passphrase clears the problems shown for both passphrase fields. */
private fun onPassphraseChange(onPassphrase: (String) -> Unit, shown: MutableState<Map<String, String>>, it: String) {
    onPassphrase(it)
    shown.value = shown.value - "passphrase" - "again"
}

@Composable
private fun passphraseHint(shown: MutableState<Map<String, String>>) {
    // The length rule shows as the hint until a problem replaces it.
    Text(shown.value["passphrase"] ?: "At least 12 characters. A short sentence works well.")
}

private fun onAgainChange(again: MutableState<String>, shown: MutableState<Map<String, String>>, it: String) {
    again.value = it
    shown.value = shown.value - "again"
}

@Composable
private fun againHint(shown: MutableState<Map<String, String>>) {
    Text(shown.value["again"] ?: "")
}

private fun onBackupNext(
    passphrase: String,
    place: String,
    onNext: () -> Unit,
    again: MutableState<String>,
    shown: MutableState<Map<String, String>>,
    focusOn: MutableState<String?>,
) {
    // The same rule set finish() applies, but with the real confirmation, and the folder is
    // checked for writing when Next is pressed.
    val problems = SetupBackup.problems(passphrase, again.value, place, BackupPlace.writable(place))
    // Each press replaces all shown problems.
    shown.value = problems
    // Move focus to the first passphrase field that has a problem, if any.
    focusOn.value = listOf("passphrase", "again").firstOrNull { problems.containsKey(it) }
    if (problems.isEmpty()) {
        onNext()
    }
}

@Composable
private fun RowScope.nextLabelText(nextLabel: String) {
    Text(nextLabel)
}

/**
 * Stores the answer and clears only this field's error.
 */
private fun onFieldChange(values: MutableMap<String, String>, key: String, shown: MutableState<Map<String, String>>, it: String) {
    values[key] = it
    shown.value = shown.value - key
}

@Composable
private fun fieldLabel(label: String) {
    Text(label)
}

@Composable
private fun fieldHint(key: String, hint: String, shown: MutableState<Map<String, String>>) {
    // The field's problem, when present, replaces its hint.
    Text(shown.value[key] ?: hint)
}

// ── The state the lifted pieces above read and write ─────────────────────────

private fun readStep(step: MutableState<Step>) = step.value
/**
 * State accessors shared by the handlers above; each write recomposes every reader of that state.
 */
private fun writeStep(step: MutableState<Step>, v: Step) { step.value = v }
private fun readProfile(profile: MutableState<Profile?>) = profile.value
private fun writeProfile(profile: MutableState<Profile?>, v: Profile?) { profile.value = v }
private fun readPlan(plan: MutableState<PlanTier>) = plan.value
private fun writePlan(plan: MutableState<PlanTier>, v: PlanTier) { plan.value = v }
private fun readJoining(joining: MutableState<Boolean>) = joining.value
private fun writeJoining(joining: MutableState<Boolean>, v: Boolean) { joining.value = v }
private fun readRestoring(restoring: MutableState<Boolean>) = restoring.value
private fun readPassphrase(passphrase: MutableState<String>) = passphrase.value
private fun writePassphrase(passphrase: MutableState<String>, v: String) { passphrase.value = v }
private fun readError(error: MutableState<String?>) = error.value
private fun writeError(error: MutableState<String?>, v: String?) { error.value = v }
private fun writeHost(host: MutableState<String>, v: String) { host.value = v }

private fun restoreStepFile(file: MutableState<File?>) = file.value
private fun restoreStepPass(pass: MutableState<String>) = pass.value
private fun setRestorePass(pass: MutableState<String>, v: String) { pass.value = v }
private fun setRestoreNote(note: MutableState<String?>, v: String?) { note.value = v }
private fun setRestoreStaged(staged: MutableState<Boolean>, v: Boolean) { staged.value = v }

/**
 * Accessors for the join page's local state.
 */
private fun inviteTextValue(inviteText: MutableState<String>) = inviteText.value
private fun setJoinInviteText(inviteText: MutableState<String>, v: String) { inviteText.value = v }
private fun hostValue(host: MutableState<String>) = host.value
private fun joinHost(host: MutableState<String>) = host.value
private fun setJoinHost(host: MutableState<String>, v: String) { host.value = v }
private fun loginIdValue(loginId: MutableState<String>) = loginId.value
private fun setLoginIdValue(loginId: MutableState<String>, v: String) { loginId.value = v }
private fun setJoinLoginId(loginId: MutableState<String>, v: String) { loginId.value = v }
private fun codeValue(code: MutableState<String>) = code.value
private fun setJoinCode(code: MutableState<String>, v: String) { code.value = v }
private fun fingerprintValue(fp: MutableState<String>) = fp.value
private fun shownFields(shown: MutableState<Map<String, String>>) = shown.value
private fun joinShown(shown: MutableState<Map<String, String>>) = shown.value
private fun setJoinShown(shown: MutableState<Map<String, String>>, v: Map<String, String>) { shown.value = v }
private fun joinFinding(finding: MutableState<Boolean>) = finding.value
private fun setJoinFinding(finding: MutableState<Boolean>, v: Boolean) { finding.value = v }
private fun joinFound(found: MutableState<List<Discovery.Found>>) = found.value
private fun setJoinFound(found: MutableState<List<Discovery.Found>>, v: List<Discovery.Found>) { found.value = v }
/**
 * The join page's focus target; the LaunchedEffect is keyed on this value.
 */
private fun focusTarget(focusOn: MutableState<String?>) = focusOn.value

private fun onInviteTextChange(inviteText: MutableState<String>, shown: MutableState<Map<String, String>>, s: String) =
    joinInviteChanged(inviteText, shown, s)
private fun onHostChange(host: MutableState<String>, shown: MutableState<Map<String, String>>, s: String) =
    joinHostChanged(host, shown, s)
private fun onLoginIdChange(loginId: MutableState<String>, shown: MutableState<Map<String, String>>, s: String) =
    joinLoginChanged(loginId, shown, s)
private fun onCodeChange(code: MutableState<String>, shown: MutableState<Map<String, String>>, s: String) =
    joinCodeChanged(code, shown, s)

/** The certificate fingerprint: 16 letters and digits. */
private fun onFingerprintChange(fp: MutableState<String>, shown: MutableState<Map<String, String>>, s: String) {
    // Example: "ab:cd-12" becomes "ABCD12". Input is capped at 16, the length joinNext requires.
    fp.value = s.uppercase().filter { it.isLetterOrDigit() }.take(16)
    shown.value = shown.value - "fp"
}

/**
 * The name is stored as typed, while the email is trimmed.
 */
private fun onNameChange(values: MutableMap<String, String>, s: String) { values["name"] = s }

private fun onEmailChange(values: MutableMap<String, String>, s: String) { values["email"] = s.trim() }

@Composable
private fun inviteSupport(shown: MutableState<Map<String, String>>) = joinInviteNote(shown)

@Composable
private fun loginIdSupport(boss: String, shown: MutableState<Map<String, String>>) = joinLoginNote(boss, shown)

@Composable
private fun codeSupport(boss: String, shown: MutableState<Map<String, String>>) =
    JoinNote(shown, "code", "The 10 characters the $boss's PC shows")

@Composable
private fun fingerprintSupport(shown: MutableState<Map<String, String>>) =
    JoinNote(shown, "fp", "The 16-character check code shown beside it")

@Composable
private fun JoinNote(shown: MutableState<Map<String, String>>, key: String, hint: String) = joinNote(shown, key, hint)

@Composable
private fun JoinStepNote(shown: MutableState<Map<String, String>>, key: String, hint: String) = joinNote(shown, key, hint)

private fun joinPickFound(onProfile: (Profile) -> Unit, profile: Profile?, host: MutableState<String>, found: Discovery.Found) =
    joinPick(onProfile, profile, host, found)

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun FlowRowScope.findHubButtons(
    scope: CoroutineScope, boss: String, onProfile: (Profile) -> Unit, profile: Profile?,
    finding: MutableState<Boolean>, shown: MutableState<Map<String, String>>,
    found: MutableState<List<Discovery.Found>>, host: MutableState<String>,
) = joinHubChips(scope, boss, onProfile, profile, finding, shown, found, host)

/** What this PC belongs to: a vessel, or an office of either kind. */
@Composable
private fun profileChoices(profile: Profile?, onProfile: (Profile) -> Unit, shown: MutableState<Map<String, String>>) {
    // Three chips. Picking one also clears the profile problem.
    listOf(Profile.VESSEL, Profile.COMPANY_OFFICE, Profile.SHIP_MANAGEMENT).forEach { p ->
        FilterChip(profile == p, { onProfile(p); shown.value = shown.value - "profile" }, { Text(p.label) })
    }
}

/** Checks the join fields; with no problem the invitation, hub and login are kept and the step moves on. */
private fun joinNext(
    boss: String, pasted: PairingInvite?, column: ColumnScope, profile: Profile?, keys: List<String>,
    values: MutableMap<String, String>, onNext: () -> Unit, loginId: MutableState<String>,
    host: MutableState<String>, shown: MutableState<Map<String, String>>, code: MutableState<String>,
    fp: MutableState<String>, focusOn: MutableState<String?>,
) {
    // Collects every problem before any of them is shown, so all errors appear together.
    val problems = linkedMapOf<String, String>()
    // Normalised again here, so a value typed before the field's own lowercasing still compares
    // the same way.
    val id = loginId.value.trim().lowercase()
    if (id.isBlank()) problems["login"] = "Login ID is required; the $boss gave it with the code"
    val invite = pasted ?: run {
        // The hub text splits at its first colon; a missing or non-numeric port falls back to 7420.
        val h = host.value.substringBefore(':')
        val p = host.value.substringAfter(':', "").toIntOrNull() ?: 7420
        if (h.isBlank()) problems["invite"] = "Paste the invitation, or find or type the hub's address"
        // Checked only without a pasted invitation, which already carries the code and
        // fingerprint.
        if (code.value.length != 10) problems["code"] = "The code has 10 characters"
        if (fp.value.length != 16) problems["fp"] = "The check code has 16 characters"
        // Built even when problems exist, but used only when there are none.
        PairingInvite(h, p, fp.value, code.value, id, 0L)
    }
    if (profile == null) problems["profile"] = "Choose what this PC belongs to"
    shown.value = problems
    // Focus follows the keys order (invite, login, code, fp), not the order the checks ran.
    focusOn.value = keys.firstOrNull { it in problems }
    if (problems.isEmpty()) {
        // The login ID from the field replaces the invitation's, and the result is stored as its
        // uri text.
        values["joinInvite"] = invite.copy(loginId = id).uri
        values["joinHost"] = host.value
        values["memberLogin"] = id
        // A missing or blank name falls back to the login ID.
        if (values["name"].isNullOrBlank()) values["name"] = id
        onNext()
    }
}

/** The profile cards, in the order the profiles are offered. */
private fun profileStepGridItems(onPick: (Profile) -> Unit, selected: Profile?, scope: LazyGridScope) {
    // Profiles sorted by ProfileMvpOrder; the same list builds the items, so grid order and item
    // content stay aligned.
    val ordered = Profile.entries.sortedWith(ProfileMvpOrder())
    val item = ProfileItem(ordered, onPick, selected)
    scope.items(ordered.size) { i -> item(this, i) }
}

// ── Organise ─────────────────────────────────────────────────────────────────────

@Composable
private fun OrganiseStepField(
    values: MutableMap<String, String>, focus: Map<String, FocusRequester>, shown: MutableState<Map<String, String>>,
    key: String, label: String, hint: String, multi: Boolean = false,
) = organiseField(values, focus, shown, key, label, hint, multi)

private fun fieldValueChanged(values: MutableMap<String, String>, key: String, shown: MutableState<Map<String, String>>, it: String) =
    onFieldChange(values, key, shown, it)

/** The organisation kinds; picking one also fills in its usual departments for the mail domain. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun organiseDomainRow(values: MutableMap<String, String>, domain: String, shown: MutableState<Map<String, String>>, row: FlowRowScope) {
    // Picking a kind overwrites the departments with that kind's text for the domain, replacing
    // any edits, and clears both related errors.
    OrgKinds.ALL.forEach { k ->
        FilterChip(
            selected = values["orgKind"] == k.id,
            onClick = {
                values["orgKind"] = k.id
                values["departments"] = OrgKinds.departmentsText(k, domain)
                shown.value = shown.value - "orgKind" - "departments"
            },
            label = { Text(k.label) },
        )
    }
}

/** How the vessel connects. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun OrganiseStepLinkRow(values: MutableMap<String, String>, shown: MutableState<Map<String, String>>, row: FlowRowScope) {
    // Picking a link stores its enum name and clears the link error.
    SetupPages.Link.entries.forEach { l ->
        FilterChip(
            selected = values["link"] == l.name,
            onClick = { values["link"] = l.name; shown.value = shown.value - "link" },
            label = { Text(l.label) },
        )
    }
}

/** Each press replaces all shown problems; the step moves on only when there are none. */
private fun organiseStepNext(
    profile: Profile, values: Map<String, String>, keys: List<String>, onNext: () -> Unit,
    shown: MutableState<Map<String, String>>, focusOn: MutableState<String?>,
) {
    // Problems come from SetupPages for this profile's parts and answers.
    val problems = SetupPages.problems(profile, values)
    shown.value = problems
    // Focus the first field, in page order, that has a problem.
    focusOn.value = keys.firstOrNull { problems.containsKey(it) }
    if (problems.isEmpty()) onNext()
}

/**
 * Back and Next in one row. Back is the outlined button, and Next can take a custom label.
 */
@Composable
private fun NavButtons(onBack: () -> Unit, onNext: () -> Unit, nextLabel: String = "Next") {
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        OutlinedButton(onClick = onBack) { Text("Back") }
        Button(onClick = onNext) { nextLabelText(nextLabel) }
    }
}
