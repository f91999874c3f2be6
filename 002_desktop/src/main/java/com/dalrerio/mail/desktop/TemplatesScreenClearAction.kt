/*
 * A callback that resets the templates screen's modes, then selects one template.
 */
package com.dalrerio.mail.desktop

import androidx.compose.runtime.MutableState
import com.dalrerio.mail.core.templates.Template

/** Selects [t] on the templates screen after clearing every other mode. */
internal class TemplatesScreenClearAction(private val t: Template, private val selected: MutableState<Template?>, private val filling: MutableState<Template?>, private val adding: MutableState<Boolean>, private val editing: MutableState<Template?>, private val choosingWork: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        // Order matters: selected is written after clearTemplatesScreen, which is also handed
        // selected and so may change it.
        clearTemplatesScreen(selected, filling, adding, editing, choosingWork); selected.value = t
    }
}
