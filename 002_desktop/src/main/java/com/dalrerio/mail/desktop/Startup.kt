package com.dalrerio.mail.desktop

import com.sun.jna.platform.win32.Advapi32Util
import com.sun.jna.platform.win32.WinReg

/**
 * Whether the app is set to start with Windows, kept as an HKCU Run value.
 */
object Startup {

    /**
     * A missing os.name counts as not Windows.
     */
    private val windows = (System.getProperty("os.name") ?: "").startsWith("Windows")

    /**
     * Under HKEY_CURRENT_USER, so it applies to this user only.
     */
    private const val KEY = "Software\\Microsoft\\Windows\\CurrentVersion\\Run"
    private const val NAME = "EagleMail"

    /** The command to run at login: the launcher of this process, quoted, with --tray; null when the OS doesn't say. */
    fun command(): String? = ProcessHandle.current().info().command().orElse(null)?.let { "\"$it\" --tray" }

    /** Whether the Run value exists; false off Windows or when the registry can't be read. */
    fun enabled(): Boolean =
        windows && runCatching { Advapi32Util.registryValueExists(WinReg.HKEY_CURRENT_USER, KEY, NAME) }.getOrDefault(false)

    /**
     * Turns start-with-Windows on or off, logs a failure, and returns what is actually the case now.
     */
    fun set(on: Boolean): Boolean {
        if (!windows) return false
        runCatching {
            // When command() is null nothing is written, and the read-back below reports off.
            if (on) command()?.let { Advapi32Util.registrySetStringValue(WinReg.HKEY_CURRENT_USER, KEY, NAME, it) }
            else if (enabled()) Advapi32Util.registryDeleteValue(WinReg.HKEY_CURRENT_USER, KEY, NAME)
        }.onFailure { AppLog.add("Start with Windows: ${it.message ?: it.javaClass.simpleName}") }
        // Read back rather than trusting on, so a failed write or delete returns the real state.
        return enabled()
    }
}
