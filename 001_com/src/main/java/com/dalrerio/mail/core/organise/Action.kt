/*
 * Models the actions an organising rule can apply as a sealed, kotlinx-serializable hierarchy;
 * each action supplies a readable label, and the actions that carry a value build their label from
 * it.
 */
package com.dalrerio.mail.core.organise

import kotlinx.serialization.Serializable

/** Actions a rule can apply to a message. */
@Serializable
sealed class Action {
    abstract val label: String

    @Serializable data object Pin : Action() { override val label = "Pin" }
    @Serializable data class  Categorise(val category: String) : Action() {
        /**
         * Computed on each read, so Categorise("Work") yields "Category: Work".
         */
        override val label get() = "Category: $category"
    }
    @Serializable data class  Focused(val on: Boolean) : Action() {
        /**
         * One class covers both directions: on = false gives "Move to Other" instead of needing a
         * separate action.
         */
        override val label get() = if (on) "Keep in Focused" else "Move to Other"
    }
    @Serializable data class  MoveTo(val folder: String) : Action() {
        override val label get() = "Move to $folder"
    }
    @Serializable data object Flag     : Action() { override val label = "Flag" }
    @Serializable data object MarkRead : Action() { override val label = "Mark as read" }
    @Serializable data object Delete   : Action() { override val label = "Delete" }
    /** Stop evaluating further rules for this message. */
    @Serializable data object Stop     : Action() { override val label = "Stop running rules" }
}
