package com.dalrerio.mail.desktop

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.SizeTransform
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import com.dalrerio.mail.core.plan.PlanTier
import com.dalrerio.mail.core.plan.Profile
import com.dalrerio.mail.core.plan.SetupPages

@Composable
fun SetupWizard(onDone: () -> Unit) {
    val draft = remember { SetupDraft.load() }
    // A stored profile name that matches no Profile entry restores as null, the same as having no
    // draft.
    var profile by remember { mutableStateOf(draft?.profile?.let { name -> Profile.entries.find { it.name == name } }) }
    var step by remember {
        val saved = draft?.step?.let { name -> Step.entries.find { it.name == name } }
        // A saved step is resumed only when the profile was restored too; otherwise the wizard
        // starts again at PROFILE.
        mutableStateOf(if (saved != null && profile != null) saved else Step.PROFILE)
    }
    val values = remember { mutableStateMapOf<String, String>().also { map -> draft?.values?.let { map.putAll(it) } } }
    // Defaults to Business unless a saved draft names a plan.
    var plan by remember { mutableStateOf(draft?.plan?.let { p -> PlanTier.entries.find { it.name == p } } ?: PlanTier.BUSINESS) }
    var error by remember { mutableStateOf<String?>(null) }
    var passphrase by remember { mutableStateOf("") }
    var restoring by remember { mutableStateOf(false) }
    // The join flow is restored only when the saved draft was the join (its step, or a stored member login).
    var joining by remember {
        // A missing member login counts as blank, so only a non-blank login turns the join flow
        // on.
        mutableStateOf(draft?.step == "JOIN" || draft?.values?.get("memberLogin").orEmpty().isNotBlank())
    }
    // The join flow is four steps long. ORGANISE is dropped only when the chosen profile has no
    // parts; with no profile yet it stays in the list.
    val steps =
        if (joining) listOf(Step.PROFILE, Step.JOIN, Step.BACKUP, Step.REVIEW)
        else Step.entries.filter {
            it != Step.JOIN &&
                !(it == Step.ORGANISE && profile?.let { pr -> SetupPages.partsFor(pr).isEmpty() } == true)
        }
    val resume = { saveDraft(values, step, profile, plan) }
    // Puts every piece of state back to what a first launch shows and deletes the stored draft.
    val startOver = {
        SetupDraft.clear()
        values.clear()
        profile = null
        plan = PlanTier.BUSINESS
        passphrase = ""
        joining = false
        error = null
        step = Step.PROFILE
    }
    val joinCompany = { // profile step → Join my company
        joining = true
        error = null
        step = Step.JOIN
    }

    Column(Modifier.fillMaxSize().padding(32.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Column(Modifier.widthIn(max = 880.dp).fillMaxWidth(), horizontalAlignment = Alignment.Start) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Set up Eagle Mail", style = MaterialTheme.typography.headlineMedium, modifier = Modifier.weight(1f))
                // Hidden only while nothing has been entered yet.
                if (step != Step.PROFILE || profile != null || values.isNotEmpty()) {
                    TextButton(onClick = startOver) { Text("Start over") }
                }
                if (step != Step.PROFILE) TextButton(onClick = resume) {
                    Text("Save & continue later")
                }
            }
            Spacer(Modifier.height(8.dp))
            // Where you are in the flow; restoring shows its own title instead.
            if (restoring) Text("Restore from a backup", style = MaterialTheme.typography.titleMedium)
            else Text("Step ${steps.indexOf(step) + 1} of ${steps.size}: ${step.title}", style = MaterialTheme.typography.titleMedium)
            Spacer(Modifier.height(8.dp))
            LinearProgressIndicator(
                progress = { if (restoring) 0.98f else (steps.indexOf(step) + 1) / steps.size.toFloat() },
                modifier = Modifier.fillMaxWidth(),
            )
            Spacer(Modifier.height(14.dp))
            // While restoring no step is shown (null target).
            val displayed = if (restoring) null else step
            AnimatedContent(
                displayed,
                Modifier.weight(1f),
                transitionSpec = {
                    // Forward slides up, back slides down; anything else crossfades.
                    val anim = tween<IntOffset>(300)
                    val initial = initialState
                    val target = targetState
                    when {
                        // Slide direction follows Step declaration order, not position in steps.
                        // Anything to or from the restoring spinner crossfades.
                        target == null || initial == null -> fadeIn() togetherWith fadeOut()
                        // Pages move by an eighth of their height, so a 400 px page enters 50 px
                        // below its final place.
                        target.ordinal > initial.ordinal -> (slideInVertically(animationSpec = anim) { it / 8 } + fadeIn()) togetherWith
                            (slideOutVertically(animationSpec = anim) { -it / 8 } + fadeOut())
                        target.ordinal < initial.ordinal -> (slideInVertically(animationSpec = anim) { -it / 8 } + fadeIn()) togetherWith
                            (slideOutVertically(animationSpec = anim) { it / 8 } + fadeOut())
                        else -> fadeIn() togetherWith fadeOut()
                    }.using(SizeTransform(clip = false))
                },
            ) { shown ->
                when (shown) {
                    null -> CircularProgressIndicator()
                    // Picking a profile wipes every earlier answer and keeps only the profile
                    // name.
                    Step.PROFILE -> ProfileStep(profile, values, joining, joinCompany) { values.clear(); values["profile"] = it.name; step = Step.COMPANY }
                    // A successful sign-in clears the answers and goes straight to review,
                    // skipping the remaining join-flow steps.
                    Step.JOIN -> JoinTeamStep(values, onSignedIn = { values.clear(); step = Step.REVIEW })
                    Step.COMPANY -> CompanyStep(values) { step = Step.IDENTITY }
                    // Clearing the skip flag while staying on this step makes the page show the
                    // persona editor again.
                    Step.IDENTITY -> SkipEdge(
                        skipped = values["personas.skipped"] == "true",
                        whileSkipped = "You chose to set up the profile and personas later, so this page is skipped.",
                        onRebuild = { values["personas.skipped"] = "false"; step = Step.IDENTITY },
                    ) {
                        PersonaStep(values, onNext = { step = Step.BRANDING }, onSkip = { values["personas.skipped"] = "true"; step = Step.BRANDING })
                    }
                    Step.BRANDING -> SkipEdge(
                        skipped = values["signature.skipped"] == "true",
                        whileSkipped = "You chose to set up the signature later, so this page is skipped.",
                        onRebuild = { values["signature.skipped"] = "false"; step = Step.BRANDING },
                    ) {
                        BrandingStep(values, onNext = { step = Step.BACKUP }, onSkip = { values["signature.skipped"] = "true"; step = Step.BACKUP })
                    }
                    // Every answer is cleared once the backup step ends, so review only sees what
                    // is set after this point.
                    Step.BACKUP -> BackupStep(values, firstPin = joining, onEnded = { values.clear(); step = Step.REVIEW })
                    Step.REVIEW -> ReviewStep(
                        values = values,
                        profile = profile,
                        passphrase = if (values["providerMode"] == "simple") passphrase else "",
                        error = error,
                        inProgress = values["planActivating"] != null,
                        onOpen = onDone,
                    )
                    // Without a chosen profile, organising uses the PERSONAL parts.
                    Step.ORGANISE -> OrganiseStep(values, profile ?: Profile.PERSONAL) { step = Step.REVIEW }
                    else -> Text("This step isn’t ready yet.")
                }
            }
        }
    }
}
