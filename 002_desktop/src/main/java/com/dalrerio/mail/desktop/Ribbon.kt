package com.dalrerio.mail.desktop

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.dalrerio.mail.core.plan.PlanGate
import com.dalrerio.mail.core.plan.PlanTier
import com.dalrerio.mail.core.plan.Profile

@Composable
private fun SendIcon() {
    GlyphIcon(
        glyph = Glyph.SEND, size = 20.dp,
    )
}

@Composable
private fun ThemeToggleButton() {
    // The label names the state a click switches to, not the current one: while bridgeNight is on
    // it reads "Day view".
    val toggleText =
        if (Look.current.bridgeNight)
            "Day view"
        else
            "Bridge night"

    RibbonButton(
        label = toggleText,
        onClick = {
            Look.set(Look.current.copy(bridgeNight = !Look.current.bridgeNight))
        },
        icon = {
            GlyphIcon(
                glyph = if (Look.current.bridgeNight) Glyph.SUN else Glyph.MOON,
                size = 20.dp,
            )
        },
    )
}

@Composable
private fun SystemThemeButton() {
    // The mode buttons are disabled while bridgeNight is on. Each click changes only mode, so the
    // selected mode is kept while bridge night is active.
    RibbonButton(label = ThemeMode.SYSTEM.label, enabled = !Look.current.bridgeNight, selected = Look.current.mode == ThemeMode.SYSTEM, onClick = { Look.set(Look.current.copy(mode = ThemeMode.SYSTEM)) }, icon = { GlyphIcon(glyph = Glyph.SUN, size = 20.dp) })
}

@Composable
private fun LightThemeButton() {
    RibbonButton(label = "Light", enabled = !Look.current.bridgeNight, selected = Look.current.mode == ThemeMode.LIGHT, onClick = { Look.set(Look.current.copy(mode = ThemeMode.LIGHT)) }, icon = { GlyphIcon(glyph = Glyph.SUN, size = 20.dp) })
}

@Composable
private fun DarkThemeButton() {
    RibbonButton(label = "Dark", enabled = !Look.current.bridgeNight, selected = Look.current.mode == ThemeMode.DARK, onClick = { Look.set(Look.current.copy(mode = ThemeMode.DARK)) }, icon = { GlyphIcon(glyph = Glyph.MOON, size = 20.dp) })
}

@Composable
private fun KeyIcon() {
    GlyphIcon(
        glyph = Glyph.KEY, size = 20.dp,
    )
}

/**
 * The command-bar Ribbon. Install the live actions for the active screen with
 * [OfferCommands]; the matching Ribbon buttons light up.
 */
@Composable
fun OfferCommands(key: Any?, actions: Map<Cmd, () -> Unit>) {
    // Always call the latest lambdas (captured state churns each recomposition).
    // The reading stays in this composable, not inside DisposableEffect.
    val latest = rememberUpdatedState(actions)
    // Keyed on the command set, not the lambdas, so commands are re-installed only when `key` or
    // the set of offered commands changes. Fresh lambdas for the same commands reach the buttons
    // through `latest` without any re-install.
    DisposableEffect(key, actions.keys) {
        // Copy the keys now so that onDispose removes exactly the commands this pass installed,
        // even if `actions` later holds a different set.
        val mine = actions.keys.toList()
        // Each wrapper looks its command up in the newest map at call time. If that map no longer
        // holds the command, the call does nothing.
        mine.forEach { c -> MailCommands.live[c] = { latest.value[c]?.invoke() } }
        // Leaving the screen takes its commands out of the live map, which disables their Ribbon
        // buttons again.
        onDispose { mine.forEach { MailCommands.live.remove(it) } }
    }
}

/**
 * The Ribbon toolbar. [onGo] opens a screen. Mail commands live in
 * MailCommands.live and are wired while their screen is showing.
 */
@Composable
fun Ribbon(
    profile: Profile,
    tier: PlanTier,
    onGo: (Section) -> Unit,
    onNewMail: () -> Unit,
    onKeys: () -> Unit,
    short: Boolean = false
) {
    var tab by remember { mutableStateOf(RibbonTab.HOME) }
    // On a short window the bar starts folded to its tabs; the caret at its
    // right end swings it out on demand.
    var folded by remember(short) { mutableStateOf(short) }
    // Hide a whole tab when nothing in it applies rather than show an empty one,
    // and drop or keep the AI tab against the agent's real state.
    val tabs = RibbonTab.entries.filter {
        // SHIP and RECORDS test opposite sides of `profile.marine`, so exactly one of the two tabs
        // is ever listed.
        when (it) {
            RibbonTab.SHIP -> profile.marine
            RibbonTab.RECORDS -> !profile.marine
            // Both conditions must hold: consent alone without a key, or a key without consent,
            // hides the AI tab.
            // Reading Ai.changes recomposes the ribbon when AI is set up or turned off.
            RibbonTab.AI -> Ai.changes >= 0 && Ai.prefs.consented && Ai.hasKey
            else -> true
        }
    }
    // A selected tab that drops out of the list falls back to HOME.
    LaunchedEffect(tabs) { if (tab !in tabs) tab = RibbonTab.HOME }
    // `live` is snapshot state, so each command button recomposes as screens install or remove
    // their commands.
    val live = MailCommands.live
    Column(Modifier.fillMaxWidth().background(MaterialTheme.colorScheme.surface)) {
        // The tabs, and the one item that belongs beside them: the caret, which
        // folds or reveals the bar.
        Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
            // Picking a tab also unfolds the bar, so a tap on a folded Ribbon shows that tab's
            // buttons.
            tabs.forEach { t ->
                RibbonTabLabel(t.label, on = t == tab) { tab = t; folded = false }
            }
            // The weighted spacer pushes the caret to the right end of the tab row.
            Spacer(Modifier.weight(1f))
            Text(
                text = if (folded) "▾" else "▴",
                modifier = Modifier.clip(CircleShape)
                    .clickable { folded = !folded }
                    .padding(horizontal = 10.dp, vertical = 4.dp)
                    .semantics {
                        // The description names what a tap will do next, not the bar's current
                        // state.
                        contentDescription = if (folded) "Show the toolbar" else "Fold the toolbar"
                    },
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
        // AnimatedVisibility eases the bar out and back rather than popping it.
        AnimatedVisibility(visible = !folded) {
            // A tab wider than the window scrolls sideways instead of clipping its last buttons.
            Row(
                Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = 12.dp, vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // listOf(...).forEachIndexed places a divider between groups on every tab,
                // not a trailing one after the last.
                val items = when (tab) {
                    // The explicit element type makes this single lambda a composable item, like
                    // the cmdItem entries beside it.
                    RibbonTab.HOME -> listOf(
                        listOf<@Composable () -> Unit>({
                            RibbonButton("New mail", primary = true, icon = { SendIcon() }, onClick = onNewMail)
                        }),
                        listOf(cmdItem(live, Cmd.REPLY), cmdItem(live, Cmd.REPLY_ALL), cmdItem(live, Cmd.FORWARD)),
                        listOf(cmdItem(live, Cmd.ARCHIVE), cmdItem(live, Cmd.DELETE), cmdItem(live, Cmd.MOVE)),
                        listOf(cmdItem(live, Cmd.FLAG), cmdItem(live, Cmd.UNREAD), cmdItem(live, Cmd.SNOOZE)),
                        listOf(cmdItem(live, Cmd.PRINT), cmdItem(live, Cmd.REFRESH))
                    )
                    RibbonTab.ORGANISE -> listOf(
                        listOf(goItem(profile, onGo, tier, Section.RULES), goItem(profile, onGo, tier, Section.TEMPLATES)),
                        listOf(goItem(profile, onGo, tier, Section.TASKS), goItem(profile, onGo, tier, Section.NOTES), goItem(profile, onGo, tier, Section.FOLLOWUPS)),
                        listOf(goItem(profile, onGo, tier, Section.CALENDAR), goItem(profile, onGo, tier, Section.PEOPLE), goItem(profile, onGo, tier, Section.FILES), goItem(profile, onGo, tier, Section.DESK))
                    )
                    RibbonTab.AI -> listOf(
                        listOf(
                            goItem(profile, onGo, tier, Section.ASSIST),
                            cmdItem(live, Cmd.TRANSLATE)
                        ),
                        listOf(goItem(profile, onGo, tier, Section.AI))
                    )
                    RibbonTab.SHIP -> listOf(
                        listOf(
                            goItem(profile, onGo, tier, Section.REFERENCES),
                            goItem(profile, onGo, tier, Section.REGISTER),
                            goItem(profile, onGo, tier, Section.ACKS)
                        ),
                        listOf(
                            goItem(profile, onGo, tier, Section.MARINE),
                            goItem(profile, onGo, tier, Section.SANCTIONS),
                            goItem(profile, onGo, tier, Section.CERTIFICATES)
                        ),
                        listOf(
                            goItem(profile, onGo, tier, Section.NETWORK),
                            goItem(profile, onGo, tier, Section.FLEET),
                            goItem(profile, onGo, tier, Section.RECORDS)
                        )
                    )
                    RibbonTab.VIEW -> listOf(
                        listOf(goItem(profile, onGo, tier, Section.APPEARANCE)),
                        listOf<@Composable () -> Unit>({ ThemeToggleButton() }, { SystemThemeButton() }, { LightThemeButton() }, { DarkThemeButton() })
                    )
                    // The element type is spelled out as nullable because this group mixes
                    // goItem's nullable result with a plain lambda.
                    RibbonTab.HELP -> listOf(
                        listOf<(@Composable () -> Unit)?>(
                            goItem(profile, onGo, tier, Section.HELP),
                            { RibbonButton("Keyboard keys", icon = { KeyIcon() }, onClick = onKeys) }
                        ),
                        listOf(goItem(profile, onGo, tier, Section.ABOUT), goItem(profile, onGo, tier, Section.LICENCE))
                    )
                    // These groups match SHIP's. Only one of the two tabs shows for a profile, so
                    // a change to one list should be mirrored in the other.
                    RibbonTab.RECORDS -> listOf(
                        listOf(
                            goItem(profile, onGo, tier, Section.REFERENCES),
                            goItem(profile, onGo, tier, Section.REGISTER),
                            goItem(profile, onGo, tier, Section.ACKS)
                        ),
                        listOf(
                            goItem(profile, onGo, tier, Section.MARINE),
                            goItem(profile, onGo, tier, Section.SANCTIONS),
                            goItem(profile, onGo, tier, Section.CERTIFICATES)
                        ),
                        listOf(
                            goItem(profile, onGo, tier, Section.NETWORK),
                            goItem(profile, onGo, tier, Section.FLEET),
                            goItem(profile, onGo, tier, Section.RECORDS)
                        )
                    )
                }
                // Join groups with dividers: one before every group after the first.
                items
                    .map { group -> group.filterNotNull() }
                    .filter { group -> group.isNotEmpty() }
                    .forEachIndexed { index, group ->
                        if (index > 0) {
                            // Only the first surviving group has no divider. A group emptied by
                            // the filter above leaves no doubled divider behind.
                            VerticalDivider(
                                Modifier.height(40.dp).padding(horizontal = 6.dp),
                                color = MaterialTheme.colorScheme.outlineVariant
                            )
                        }
                        group.forEach { item -> item() }
                    }
            }
        }
        // The bottom rule is drawn whether the bar is folded or not.
        HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
    }
}

/** A tab label with the MD3 active indicator: a primary underline under the selected one. */
@Composable
private fun RibbonTabLabel(label: String, on: Boolean, onClick: () -> Unit) {
    // Ease the underline in and out over the short tick rather than snapping.
    val lineColor by animateColorAsState(
        if (on) MaterialTheme.colorScheme.primary else androidx.compose.ui.graphics.Color.Transparent,
        animationSpec = Motion.small()
    )
    // The whole column, underline included, takes the click.
    Column(Modifier.clickable(onClick = onClick).padding(horizontal = 12.dp).padding(top = 8.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Text(
            label,
            color = if (on) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
            fontWeight = if (on) FontWeight.Bold else FontWeight.Medium,
            style = MaterialTheme.typography.labelLarge
        )
        // The underline has a fixed 24dp width whatever the label's length. It stays laid out,
        // only transparent, when unselected, so switching tabs never shifts the row.
        Box(Modifier.padding(top = 6.dp).width(24.dp).height(3.dp).clip(CircleShape).background(lineColor))
    }
}

/**
 * One Ribbon button: a glyph over a one-line label, with an optional plan badge.
 */
@Composable
private fun RibbonButton(
    label: String,
    enabled: Boolean = true,
    primary: Boolean = false,
    selected: Boolean = false,
    // A badge marking a section a plan does not include; empty where it is
    // plain. It rides right after the label, with a space.
    badge: String = "",
    // The button's glyph, drawn above the label.
    icon: @Composable () -> Unit,
    onClick: () -> Unit
) {
    val cs = MaterialTheme.colorScheme
    // Content colour: dimmed when disabled, on-primary on the primary button,
    // on-surface otherwise.
    val press = remember { MutableInteractionSource() }
    // 0.38 alpha is the Material 3 opacity for disabled content. A disabled primary button takes
    // this dimmed colour on a transparent fill.
    val fg = when {
        !enabled -> cs.onSurface.copy(alpha = 0.38f)
        primary -> cs.onPrimary
        else -> cs.onSurface
    }
    // The icon inherits this colour, so the glyph dims and inverts together with the label.
    CompositionLocalProvider(LocalContentColor provides fg) {
        // Icon stacked on the label, both centred.
        Column(
            Modifier
                // A button grows to its label, from a floor of 64dp.
                .padding(horizontal = 2.dp).widthIn(min = 64.dp).pressFeedback(press).clip(MaterialTheme.shapes.small)
                .background(
                    when {
                        // Accent lives only on the one bright button.
                        primary && enabled -> cs.primary
                        // A selected button: secondary-container fill.
                        selected -> cs.secondaryContainer
                        else -> androidx.compose.ui.graphics.Color.Transparent
                    }
                )
                .clickable(interactionSource = press, indication = LocalIndication.current, enabled = enabled, onClick = onClick)
                .padding(horizontal = 8.dp, vertical = 6.dp)
                .semantics {
                    // With label "Rules" and badge "B", screen readers hear "Rules, B plan".
                    contentDescription = if (badge.isEmpty()) label else "$label, $badge plan"
                },
            verticalArrangement = Arrangement.spacedBy(3.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            icon()
            // The badge rides the label so it reads as attached.
            Row(verticalAlignment = Alignment.CenterVertically) {
                // A single line keeps every button the same height, so a long label widens the
                // button instead.
                Text(label, style = MaterialTheme.typography.labelMedium, fontWeight = if (selected) FontWeight.Bold else null, textAlign = TextAlign.Center, maxLines = 1)
                // The badge is only drawn when non-empty, and its leading space separates it from
                // the label.
                if (badge.isNotEmpty())
                    Text(" $badge", color = cs.primary, maxLines = 1, style = MaterialTheme.typography.labelSmall)
            }
        }
    }
}

// goItem returns null where a section does not apply; the groups drop those,
// and a group left empty is dropped too.

// Opens a section's panel.
private fun goItem(
    profile: Profile,
    onGo: (Section) -> Unit,
    tier: PlanTier,
    section: Section,
    label: String = section.labelFor(profile)
): (@Composable () -> Unit)? =
    // The profile is the gate first; the badge only decorates what remains.
    if (!section.shownFor(profile)) null else
        { -> RibbonButton(label, badge = ribbonBadge(tier, profile, section),
            icon = { SectionIcon(section, false) }) { onGo(section) } }

/** A command whose actions are wired live only while its screen is showing. `live` is the
 *  composable state map, so existence here means "this screen offers the command". */
private fun cmdItem(live: SnapshotStateMap<Cmd, () -> Unit>, c: Cmd): @Composable () -> Unit =
    { RibbonButton(c.label, enabled = live[c] != null,
            icon = { GlyphIcon(c.glyph, size = 20.dp) }) { live[c]?.invoke() } }

/** The plan badge for a Ribbon section a tier lacks, or "" when it is plain. Gates via
 *  [PlanGate], so the badge and the lock agree. */
private fun ribbonBadge(tier: PlanTier, profile: Profile, s: Section): String =
    s.feature?.let { PlanGate.badge(tier, profile, it) } ?: ""
