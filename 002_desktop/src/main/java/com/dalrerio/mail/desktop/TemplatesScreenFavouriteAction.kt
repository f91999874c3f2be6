/*
 * A callback that flips one template's favourite mark and counts each flip.
 */
package com.dalrerio.mail.desktop

import androidx.compose.runtime.MutableState
import com.dalrerio.mail.core.templates.Template
import com.dalrerio.mail.core.templates.TemplateGallery

/** Toggles the favourite mark on [t] and bumps [version]. */
internal class TemplatesScreenFavouriteAction(private val g: TemplateGallery, private val t: Template, private val version: MutableState<Int>) : () -> Unit {
    override fun invoke() {
        // Each toggle raises version by one, a state change Compose readers observe.
        g.toggleFavourite(t.id); version.value = version.value + 1
    }
}
