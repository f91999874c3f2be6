package com.dalrerio.mail.desktop

import androidx.compose.runtime.MutableState
import com.dalrerio.mail.core.templates.Template

/** Leaves every mode of the templates screen: nothing selected, filled, added or edited. */
internal fun clearTemplatesScreen(
    selected: MutableState<Template?>,
    filling: MutableState<Template?>,
    adding: MutableState<Boolean>,
    editing: MutableState<Template?>,
    choosingWork: MutableState<Boolean>,
) {
    selected.value = null; filling.value = null; adding.value = false; editing.value = null; choosingWork.value = false
}
