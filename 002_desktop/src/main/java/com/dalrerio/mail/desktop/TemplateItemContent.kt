/*
 * Draws one template row from shared Compose state. Click handlers are action objects built once
 * per template with remember, one for the row and one for the star. The row is highlighted when
 * its template id matches the selected state. The edited marker and favourite star are read from
 * the gallery each time the row composes.
 */
package com.dalrerio.mail.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.dalrerio.mail.core.templates.Template
import com.dalrerio.mail.core.templates.TemplateGallery

/**
 * Row content for one template in the gallery's LazyColumn: the template's
 * name, an "Edited" marker for modified pack templates and a favourite star.
 */
internal class TemplateItemContent(
    private val items: List<Template>,
    private val row: Dp,
    private val selected: MutableState<Template?>,
    private val filling: MutableState<Template?>,
    private val adding: MutableState<Boolean>,
    private val editing: MutableState<Template?>,
    private val choosingWork: MutableState<Boolean>,
    private val gallery: TemplateGallery,
    private val version: MutableState<Int>,
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        val t = items[index]
        // Keyed on the template alone, so the row action is rebuilt only when a different template
        // lands at this index.
        val onSelect = remember(t) {
            TemplatesScreenClearAction(
                t,
                selected,
                filling,
                adding,
                editing,
                choosingWork,
            )
        }
        val onFavourite = remember(gallery, t) { TemplatesScreenFavouriteAction(gallery, t, version) }
        // Compares ids rather than objects, so a selected copy with the same id still highlights.
        // With nothing selected, the id is compared against null.
        val tapped = t.id == selected.value?.id
        Row(
            Modifier.fillMaxWidth().clickable(onClick = onSelect)
                .background(
                    if (tapped) {
                        MaterialTheme.colorScheme.primaryContainer
                    } else {
                        MaterialTheme.colorScheme.surface
                    },
                ).padding(horizontal = 8.dp, vertical = row),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The weight takes all leftover width, which pushes the marker and star to the row's
            // end; one line keeps rows the same height.
            Text(t.name, Modifier.weight(1f), maxLines = 1)
            // Templates without a pack never show the marker, whatever isEdited returns for them.
            if (t.pack != null && gallery.isEdited(t.id)) {
                Text(
                    "Edited",
                    Modifier.padding(end = 6.dp),
                    color = MaterialTheme.colorScheme.tertiary,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
            val star = if (gallery.state.favourites.contains(t.id)) "★" else "☆"
            // The star has its own clickable, which takes the tap, so the row's select action does
            // not also run.
            Text(
                text = star,
                color = MaterialTheme.colorScheme.primary,
                modifier = Modifier.clickable(onClick = onFavourite).padding(4.dp),
            )
        }
    }
}
