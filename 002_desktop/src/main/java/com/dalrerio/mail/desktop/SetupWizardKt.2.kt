package com.dalrerio.mail.desktop

import androidx.compose.animation.AnimatedContent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.dalrerio.mail.core.plan.PlanTier
import com.dalrerio.mail.core.plan.Profile

// The setup-wizard order differs by flow: a sync JOIN goes straight to a slim keys-first path
// (DETAILS / ORGANISE / PLAN are skipped); a new box keeps the full flow.
@Composable
private fun SetupWizard(onDone: () -> Unit) {
    var profile     by remember { mutableStateOf<Profile?>(null) }
    var plan        by remember { mutableStateOf(PlanTier.Free) }
    var joining     by remember { mutableStateOf(false) }  // true = sync JOIN (keys first), not create
    var restoring   by remember { mutableStateOf(false) }  // the Restore branch
    var passphrase  by remember { mutableStateOf("") }
    var error       by remember { mutableStateOf("") }
    val values = remember { mutableStateMapOf<String, String>() }

    // The ladder that `step` walks:
    //   classic  PROFILE, DETAILS, ORGANISE, PLAN, BACKUP, MAIL, REVIEW
    //   JOIN     PROFILE, JOIN, BACKUP, MAIL, REVIEW   (keys first)
    var step by remember { mutableStateOf(Step.PROFILE) }
    // Keyed on joining, so the ladder is rebuilt whenever the flow switches.
    val steps = remember(joining) {
        if (joining) listOf(Step.PROFILE, Step.JOIN, Step.BACKUP, Step.MAIL, Step.REVIEW)
        else listOf(Step.PROFILE, Step.DETAILS, Step.ORGANISE, Step.PLAN, Step.BACKUP, Step.MAIL, Step.REVIEW)
    }

    // Move one step along the active ladder (clamped) — used by every Next/Back so the two flows
    // traverse their own orders without per-step branching.
    fun go(delta: Int) {
        // Clamped: on the classic ladder, go(1) at REVIEW (index 6) stays on REVIEW, and go(-1) at
        // PROFILE stays on PROFILE. A step missing from the active ladder gives indexOf -1, so
        // go(1) lands on index 0.
        val i = (steps.indexOf(step) + delta).coerceIn(0, steps.lastIndex)
        step = steps[i]
    }

    // Sets joining too, so the rebuilt ladder contains JOIN and go() can find it.
    val toJoin = { joining = true; step = Step.JOIN }

    // A null target shows the restore branch.
    AnimatedContent(if (restoring) null else step) { s ->
      when (s) {
        // step is left untouched while restoring, so leaving restore returns to the step it was
        // opened from.
        null -> RestoreStep { restoring = false }
        Step.PROFILE -> ProfileStep(profile, { restoring = true }, toJoin) { profile = it }
        // Back clears joining as well as the step, so the classic ladder comes back. go(-1) would
        // also reach PROFILE but would keep the JOIN ladder.
        Step.JOIN -> JoinStep(profile, values, { p2 -> profile = p2 }, { joining = false; step = Step.PROFILE }) { go(1) }
        Step.DETAILS -> DetailsStep(profile!!, values, { go(-1) }, toJoin) { go(1) }
        Step.ORGANISE -> OrganiseStep(profile!!, values, { go(-1) }) { go(1) }
        Step.PLAN -> PlanStep(profile!!, values, plan, { plan = it }, { go(-1) }) { go(1) }
        Step.BACKUP -> BackupStep(values, passphrase, { passphrase = it }, { go(-1) }) { go(1) }
        Step.MAIL -> MailStep({ go(-1) }) { go(1) }
        Step.REVIEW -> ReviewStep(
            profile!!, values, plan, error,
            joining,
            { go(-1) },
        ) {
            // Clear any earlier error, then hand off to the caller.
            error = ""
            onDone()
        }
      }
    }
}
