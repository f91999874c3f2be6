package com.dalrerio.mail.desktop

import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.unit.dp
import com.dalrerio.mail.core.net.Discovery
import com.dalrerio.mail.core.plan.OrgKinds
import com.dalrerio.mail.core.plan.PlanTier
import com.dalrerio.mail.core.plan.Profile
import com.dalrerio.mail.core.plan.SetupPages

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
  // Stored as "host:port" from the discovered server, replacing whatever was typed.
  writeHost(host, "${found.host}:${found.port}")
  val kind = found.kind
  // A ship server always forces the vessel profile. An office server switches to the company
  // office profile unless the choice is already company office or ship management, which are kept.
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
  // A recorded error for this key replaces the hint text and turns it the error colour. With no
  // error, the hint shows in the muted colour.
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
  // The step, profile and plan are saved by enum name, with no profile saved as an empty string.
  // The answers are saved as a snapshot copy of the map.
  SetupDraft.save(
    SetupDraft.State(readStep(step).name, readProfile(profile)?.name.orEmpty(), readPlan(plan).name, values.toMap()),
  )
  // The declared Nothing return means this never comes back to the caller.
  Robot.exit()
}

// ── Animated content scope ───────────────────────────────────────────────────────

private fun progressFraction(
  steps: List<Step>,
  restoring: MutableState<Boolean>,
  step: MutableState<Step>,
): Float = if (readRestoring(restoring)) 0f else (steps.indexOf(readStep(step)) + 1) / steps.size.toFloat()

/**
 * New content starts one eighth of its width to the right. For example, 800 px wide starts 100 px
 * over.
 */
private fun slideDistance(size: Int): Int = size / 8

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
  val org = OrgKinds.forProfile(picked)
  val resolved = if (org != null) Profile.COMMON else picked
  // Only a changed choice (or an org kind) resets the answers, keeping the link and
  // ship time; re-clicking the already-selected card keeps what was typed.
  if (resolved != readProfile(profile) || org != null) {
    // Removing from the key set removes those entries from the map itself.
    values.keys.retainAll(
      setOf("link", "shipTime"),
    )
    // The vessel profile gets no default departments even when it has departments.
    if (resolved.hasDepartments && resolved != Profile.VESSEL) {
      values["departments"] = SetupPages.defaultDepartments(resolved)
    }
    // Runs after the defaults so the org kind's departments overwrite them.
    if (org != null) {
      values["orgKind"] = org.id
      values["departments"] = OrgKinds.departmentsText(org, "")
    }
  }
  writeProfile(profile, resolved)
  // Any plan chosen earlier is reset. Personal gets the free tier and everything else gets
  // business.
  writePlan(
    plan,
    if (resolved == Profile.PERSONAL) {
      PlanTier.FREE
    } else {
      PlanTier.BUSINESS
    },
  )
  // Choosing a profile always leaves join mode.
  writeJoining(joining, false)
  writeStep(step, Step.DETAILS)
}

// ── Shared event handlers ────────────────────────────────────────────────────────

private fun onProfileChosen(
  profile: MutableState<Profile?>,
  plan: MutableState<PlanTier>,
  picked: Profile,
) {
  writeProfile(profile, picked)
  // Any profile chosen here forces the business plan.
  writePlan(plan, PlanTier.BUSINESS)
}

private fun onPlanChosen(
  plan: MutableState<PlanTier>,
  tier: PlanTier,
) {
  writePlan(plan, tier)
}

private fun onPassphraseChanged(
  passphrase: MutableState<String>,
  text: String,
) {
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
  // Any exception from finish, including a missing profile, becomes the error message. Success
  // clears it to null.
  runCatching {
    finish(
      readProfile(profile)!!,
      values.toMap(),
      readPlan(plan),
      readPassphrase(passphrase),
      readJoining(joining),
    )
  }.also { writeError(error, it.exceptionOrNull()?.message) }
  // The draft is cleared only on success, so a failed finish keeps it for another try.
  if (readError(error) == null) {
    SetupDraft.clear()
    // When not joining a business and no mailbox exists yet, go on to adding one.
    if (!readJoining(joining) && Accounts.all().isEmpty()) {
      AccountsJump.add()
    }
    onDone()
  }
}
