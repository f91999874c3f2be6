/*
 * The screen reads the current look once per composition, and every control builds a copy of it
 * with one field changed and hands the copy to Look.set. Themes, surfaces, corners and lettering
 * are stored by their enum name, while mode, density and the four toggles are stored as values.
 * Two private helpers draw a chip row for a list of choices and a labelled checkbox.
 */
package com.dalrerio.mail.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dalrerio.mail.core.look.ColourTheme
import com.dalrerio.mail.core.look.Corners
import com.dalrerio.mail.core.look.Surfaces
import com.dalrerio.mail.core.look.ThemeFamily
import com.dalrerio.mail.core.look.TypeStyle

/** Settings › Appearance: every choice goes through [Look.set], so the window changes at once
 *  and the choice is kept. */
@Composable
fun AppearanceScreen() {
    // Every copy below starts from this snapshot, so each click changes exactly one field.
    val a = Look.current
    Column(Modifier.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        PageTitle("Appearance")
        // Themes are grouped by family, and each family's chip row lists only the themes whose
        // family matches.
        for (family in ThemeFamily.entries) {
            Text(family.label, style = MaterialTheme.typography.titleSmall)
            Text(family.about, style = MaterialTheme.typography.bodySmall)
            // The chip matching a.theme is shown selected.
            LookChoices(ColourTheme.entries.filter { it.family == family }, a.theme, { it.label }) {
                // The theme's name goes into accent.
                Look.set(a.copy(accent = it.name))
            }
        }
        // Any theme but the one in use.
        OutlinedButton(onClick = {
            Look.set(a.copy(accent = ColourTheme.entries.filter { it != a.theme }.random().name))
        }) { Text("Surprise me") }
        Text("Light or dark", style = MaterialTheme.typography.titleSmall)
        // Mode and density are stored as the enum values themselves, not by name.
        LookChoices(ThemeMode.entries, a.mode, { it.label }) { Look.set(a.copy(mode = it)) }
        Text("Surfaces", style = MaterialTheme.typography.titleSmall)
        // The surfaces, corners and lettering choices are stored by name, like the theme.
        LookChoices(Surfaces.entries, a.surface, { it.label }) { Look.set(a.copy(surfaces = it.name)) }
        Text("Corners", style = MaterialTheme.typography.titleSmall)
        LookChoices(Corners.entries, a.shape, { it.label }) { Look.set(a.copy(corners = it.name)) }
        Text("Lettering", style = MaterialTheme.typography.titleSmall)
        LookChoices(TypeStyle.entries, a.type, { it.label }) { Look.set(a.copy(typeStyle = it.name)) }
        Text("Density", style = MaterialTheme.typography.titleSmall)
        LookChoices(Density.entries, a.density, { it.label }) { Look.set(a.copy(density = it)) }
        // Each toggle writes its own Boolean field of the look.
        LookToggle("High contrast", a.highContrast) { Look.set(a.copy(highContrast = it)) }
        LookToggle("Bridge night (dim red for the bridge at night)", a.bridgeNight) { Look.set(a.copy(bridgeNight = it)) }
        LookToggle("Gradient strip along the top", a.gradientBar) { Look.set(a.copy(gradientBar = it)) }
        LookToggle("Less motion", a.reduceMotion) { Look.set(a.copy(reduceMotion = it)) }
    }
}

/**
 * A chip is selected when its item equals the current value, so at most one chip in a row is
 * selected when the items are distinct.
 */
@Composable
private fun <T> LookChoices(items: List<T>, selected: T, label: (T) -> String, onPick: (T) -> Unit) =
    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        // Picking a chip calls onPick with that item; the row never tracks a selection of its own.
        for (item in items) FilterChip(item == selected, { onPick(item) }, label = { Text(label(item)) })
    }

/**
 * A checkbox with its label; onChange receives the new checked value.
 */
@Composable
private fun LookToggle(text: String, on: Boolean, onChange: (Boolean) -> Unit) =
    Row(verticalAlignment = Alignment.CenterVertically) {
        Checkbox(on, onChange)
        Text(text)
    }
