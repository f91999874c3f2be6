package com.dalrerio.mail.desktop

import com.sun.jna.Library
import com.sun.jna.Native
import com.sun.jna.Pointer

/** Whether the Windows session is locked, checked by whether the calling thread can open the
 *  input desktop. While the lock screen holds the secure desktop that open fails, so a
 *  *successful* open is the unlocked state. Off Windows, or when `user32` cannot be loaded, the
 *  session is reported as not locked.
 */
object WinSession {

    private val WINDOWS = (System.getProperty("os.name") ?: "").startsWith("Windows")

    private interface User32 : Library {
        fun OpenInputDesktop(flags: Int, inherit: Boolean, access: Int): Pointer?
        fun CloseDesktop(desktop: Pointer): Boolean
    }

    private val user32: User32? by lazy {
        if (!WINDOWS) null else runCatching { Native.load("user32", User32::class.java) }.getOrNull()
    }

    private const val DESKTOP_SWITCHDESKTOP = 0x0100

    /** True when the input desktop cannot be opened, including when the open call itself throws. */
    fun locked(): Boolean {
        // Without user32, which includes every non-Windows system, the session is reported as
        // unlocked.
        val u = user32 ?: return false
        // A null handle or a thrown call both count as locked, since either means the input
        // desktop could not be opened.
        val h = runCatching { u.OpenInputDesktop(0, false, DESKTOP_SWITCHDESKTOP) }.getOrNull() ?: return true
        // The handle is closed so repeated checks do not hold desktop handles; the result of
        // closing does not change the answer.
        runCatching { u.CloseDesktop(h) }
        return false
    }
}
