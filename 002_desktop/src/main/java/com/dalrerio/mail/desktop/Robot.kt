package com.dalrerio.mail.desktop

import kotlin.system.exitProcess

/**
 * Keeps a headless (robot-driven) self-test from terminating the JVM.
 *
 * While [quiet] is set, [exit] throws instead of halting the process.
 */
object Robot {
    /**
     * Volatile so a flag set on one thread is seen by whichever thread calls exit.
     */
    @Volatile
    var quiet = false

    /** Drop-in for `System.exit(0)` that throws during robot runs instead of terminating the JVM. */
    fun exit(): Nothing {
        if (quiet) throw IllegalStateException("Eagle Mail would close now")
        exitProcess(0)
    }
}
