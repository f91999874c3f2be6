/*
 * Defines a serializable, named, ordered list of mail actions, plus three preset steps built from
 * Action values.
 */
package com.dalrerio.mail.core.organise

import kotlinx.serialization.Serializable

@Serializable
data class QuickStep(
    val id:      String,
    val name:    String,
    val actions: List<Action>,
) {
    companion object {
        /**
         * The ids "done" and "read-archive" differ, but both steps mark the message read and then
         * move it to "Archive".
         */
        val DEFAULTS = listOf(
            QuickStep("done", "Done",
                listOf(Action.MarkRead, Action.MoveTo("Archive"))),
            QuickStep("to-manager", "File for the manager",
                listOf(Action.Flag, Action.Categorise("For the manager"))),
            QuickStep("read-archive", "Read and archive",
                listOf(Action.MarkRead, Action.MoveTo("Archive"))),
        )
    }
}
