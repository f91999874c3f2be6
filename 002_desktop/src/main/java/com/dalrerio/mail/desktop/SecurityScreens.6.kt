package com.dalrerio.mail.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.tooling.preview.PreviewParameter
import androidx.compose.ui.unit.dp
import com.dalrerio.mail.core.records.Auditors
import kotlinx.coroutines.delay

/** Fill the window and keep the card clear of the on-screen keyboard while it's open. */
private fun Modifier.screen() = fillMaxSize().imePadding()

// Every screen has the same shape: the content sized into a centered column.
// The card scrolls if it ever can't fit (small window, on-screen keyboard) so
// nothing can hang unreachable below the bottom edge.
@Composable
private fun Centered(content: @Composable () -> Unit) {
    Box(
        modifier = Modifier.screen().background(EagleTheme.Bg).backdrop(),
        contentAlignment = Alignment.Center,
    ) {
        // Scroll comes before padding, so the padding scrolls with the content; the width cap
        // keeps the card narrow in wide windows.
        Column(
            modifier = Modifier
                .widthIn(max = 380.dp)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 28.dp, vertical = 24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) { content() }
    }
}
@Composable
fun LockScreen(
    onUnlocked: () -> Unit,
    onAuditor: ((Auditors.Auditor) -> Unit)? = null,
    onReset: () -> Unit = {},
) {
    var auditorMode by remember { mutableStateOf(false) }
    var lost by remember { mutableStateOf(false) }
    var resetNote by remember { mutableStateOf<String?>(null) }
    var asking by remember { mutableStateOf(false) }
    var pin by remember { mutableStateOf("") }
    var problem by remember { mutableStateOf<String?>(null) }
    // Lockout countdown in milliseconds; refreshed once a second while it runs.
    var wait by remember { mutableStateOf(Security.login.waitMs()) }
    var forgot by remember { mutableStateOf(false) }
    var recovered by remember { mutableStateOf(false) }
    var code by remember { mutableStateOf("") }
    val field = remember { FocusRequester() }
    // Keyed on `wait`, so each new value from waitMs() restarts this effect for another one-second
    // tick; once waitMs() returns 0 it stops.
    LaunchedEffect(wait) {
        if (wait > 0) { delay(1000); wait = Security.login.waitMs() }
    }
    // Give the field focus whenever `forgot` changes.
    LaunchedEffect(forgot) {
        // requestFocus() throws when `field` isn't attached to a composed focus target, so that
        // failure is ignored rather than crashing the screen.
        runCatching { field.requestFocus() }
    }
    // Ask Hello once on entry when it is on, the login isn't in password mode
    // and there is no standing lockout.
    var helloBusy by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // Read on every recomposition, not remembered, so a change to the login mode shows up on the
    // next recomposition.
    val byPassword = Security.login.passwordMode
    // Keyed on Unit, so this runs once per entry into composition, not on recomposition; it reads
    // waitMs() fresh instead of the `wait` state.
    LaunchedEffect(Unit) {
        if (Security.helloOn && !byPassword && Security.login.waitMs() == 0L) {
            hello(scope, helloBusy, onUnlocked, problem)
        }
    }
    var checking by remember { mutableStateOf(false) }
    Centered { lockScreenContent(onAuditor, auditorMode, forgot, recovered, onUnlocked, byPassword, field, code, problem, wait, lost, resetNote, onReset, scope, asking, pin, checking, helloBusy) }
}

@Preview(name = "phone", widthDp = 380, heightDp = 760, showBackground = true)
@Composable private fun LockPhonePreview(@PreviewParameter(EagleThemePreviewProvider::class) name: String) =
    EagleThemePreview(name) { LockScreen(onUnlocked = {}) }

/**
 * The 360dp height is short enough to exercise the card's scrolling.
 */
@Preview(name = "landscape", widthDp = 692, heightDp = 360, showBackground = true)
@Composable private fun LockLandscapePreview(@PreviewParameter(EagleThemePreviewProvider::class) name: String) =
    EagleThemePreview(name) { LockScreen(onUnlocked = {}) }
