package com.dalrerio.mail.desktop

import com.dalrerio.mail.core.errors.EagleError

/** Runs the work and returns its text. An [EagleError] is told by its code, its message and
 *  its incident; any other failure by its message. */
internal suspend fun runWork(work: () -> String): String = try {
    work()
} catch (e: EagleError) {
    "${e.code.code}: ${e.code.message} (incident ${e.incident})"
} catch (e: Throwable) {
    // Catches every Throwable, so the caller always gets text and never an exception.
    e.message ?: "It did not work."
}
