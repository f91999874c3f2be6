package com.dalrerio.mail.desktop

import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isAltPressed
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.key.utf16CodePoint
import androidx.compose.ui.res.loadImageBitmap
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Tray
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberTrayState
import androidx.compose.ui.window.rememberWindowState

import javax.net.ssl.SSLContext
import kotlin.system.exitProcess

// The application icon, loaded once and used for the window and the tray icon.
private val appIcon by lazy {
    // Throws on first use if the icon resource is missing.
    BitmapPainter(
        Thread.currentThread().contextClassLoader.getResourceAsStream("eagle-mail-256.png")!!
            .use { loadImageBitmap(it) }
    )
}

fun main(args: Array<String>) {
    // Handled before the single-instance check, so a self-test can run beside an open instance.
    if (args.contains("--selftest")) {
        selfTest()
        return
    }
    // A second launch hands over to the first process and exits, rather than opening a duplicate
    // window. The exception is a copy started by `StagedUpdate`.
    if (StagedUpdate.runningStaged == null && SingleInstance.showIfRunning()) return
    // A process started to apply an in-place update takes that path here and exits.
    if (InPlaceUpdate.handOff(args)) return
    // A copy launched out of the update staging area relaunches from elsewhere and exits.
    if (StagedUpdate.relaunchIfStaged(args)) return
    // Before any store is opened: a profile imported on the previous run is put in place.
    val importNotice = Profiles.applyPending()

    // Another process already holds the instance: back off without touching anything.
    if (!SingleInstance.claim()) return

    if (importNotice != null) AppLog.add(importNotice)
    // Restored before anything opens a store; the seal check is told whether a restore happened.
    val restoredThisRun = Backups.hasPending
    Backups.applyPending()
    // The restored folder carries its own profile id, which the ledger takes before the check.
    if (restoredThisRun) ProfileSeal.record()
    ProfileSeal.check(restoredThisRun)
    // Runs on any normal JVM exit, including System.exit and exitProcess.
    Runtime.getRuntime().addShutdownHook(Thread { ProfileSeal.record() })
    AppLog.install()
    // Runs a backup every hour, off the main thread, until the sleep fails.
    Thread {
        while (true) {
            Backups.routine()
            // The first backup runs at once; the loop ends only when the sleep is interrupted.
            if (runCatching { Thread.sleep(3_600_000) }.isFailure) return@Thread
        }
    }.apply { isDaemon = true }.start()

    val haveTray = "--tray" in args

    application {
        // Started with --tray, the window begins hidden.
        var windowVisible by remember { mutableStateOf(!haveTray) }
        val trayState = rememberTrayState()
        // Hand the tray icon to the alert path.
        Alerts.tray = trayState

        Tray(
            icon = appIcon,
            state = trayState,
            tooltip = "Eagle Mail",
            // A click on the icon brings the window back.
            onAction = { windowVisible = true; Alerts.trayClicked() },
            menu = {
                Item("Open Eagle Mail") { windowVisible = true }
                Item("Quit") { Net.shutDownForExit(); exitApplication() }
            },
        )

        val windowState = rememberWindowState(size = DpSize(1280.dp, 800.dp))
        // Each request from a second launch shows the window and restores it if minimised.
        val showRequests by SingleInstance.showRequests.collectAsState()
        // Keyed on the request count, so every new request runs this again; the starting value of
        // zero does nothing.
        LaunchedEffect(showRequests) { if (showRequests > 0) { windowVisible = true; windowState.isMinimized = false } }

        // The title shows how many new messages are waiting.
        val pending = NewMail.items.collectAsState().value.size
        // For example, three pending items give "Eagle Mail (3 new)".
        val title = if (pending == 0) "Eagle Mail" else "Eagle Mail ($pending new)"

        Window(
            onCloseRequest = {
                // As master, closing the window only hides it; otherwise the app exits.
                if (Net.mode == Net.Mode.MASTER) windowVisible = false
                else exitApplication()
            },
            state = windowState,
            visible = windowVisible,
            title = title,
            icon = appIcon,
            // Shortcuts are handled for the whole window, whatever view has focus.
            onPreviewKeyEvent = { e ->
                val shortcut = Shortcut.of(e)
                when {
                    // Alt+S sends: the typed "s" that follows the key press is swallowed too, so it never reaches the text.
                    e.type == KeyEventType.Unknown && e.isAltPressed && !e.isCtrlPressed && e.utf16CodePoint.toChar().lowercaseChar() == 's' -> true
                    shortcut == null -> false
                    // Flips bridgeNight in the current look and consumes the key.
                    shortcut == Shortcut.BRIDGE_NIGHT -> { Look.set(Look.current.copy(bridgeNight = !Look.current.bridgeNight)); true }
                    // Close is announced but the key is not consumed, so the focused view still gets it.
                    shortcut == Shortcut.CLOSE -> { Keys.emit(shortcut); false }
                    else -> Keys.emit(shortcut)
                }
            },
        ) {
            // Bring the window to the front when another launch asks for it.
            LaunchedEffect(showRequests) {
                if (showRequests > 0) {
                    // Toggling always-on-top around toFront lifts the window above other
                    // applications' windows, then clears the flag so it does not stay pinned above
                    // them.
                    window.isAlwaysOnTop = true
                    window.toFront()
                    window.requestFocus()
                    window.isAlwaysOnTop = false
                }
            }
            EagleTheme { DesktopRoot() }
        }
    }
    Net.shutDownForExit()
    // Reached once the application loop ends; System.exit ends the process even if non-daemon
    // threads are still running.
    System.exit(0)
}

// Exercises the machine-bound protection, the device code, the Windows Hello probe, and the TLS
// provider that mail delivery depends on, and reports the outcome of each on its own line. The
// exit code is 1 if any check failed.
private fun selfTest() {
    // Each check returns the text shown on success; any exception it throws counts as a failure.
    val checks = listOf(
        "Windows data protection" to {
            val sealed = WindowsSealer.seal("eagle".toByteArray()).also {
                // The sealed bytes must round-trip and must not contain the plaintext.
                check(String(WindowsSealer.open(it)) == "eagle" && !String(it).contains("eagle"))
            }
            "sealed and opened"
        },
        "Device code from this PC" to { LicenceState.deviceCode.also { check(it.length == 14) } },
        "Windows Hello script" to { val a = WindowsHello.availability(); check(a != null && Regex("[A-Za-z]+").matches(a)) { "no answer: $a" } ; a!! },
        // The protocols the runtime will offer a mail server.
        "Mail TLS ciphers in the runtime" to { SSLContext.getDefault().supportedSSLParameters.protocols.joinToString() },
    )
    var failures = 0
    for ((what, test) in checks) {
        val result = runCatching(test)
        // An exception without a message is reported by its class name.
        println("SELFTEST ${if (result.isSuccess) "PASS" else "FAIL"} $what: ${result.fold({ it }, { it.message ?: it.javaClass.simpleName })}")
        if (result.isFailure) failures++
    }
    exitProcess(if (failures == 0) 0 else 1)
}
