/*
 * Collects Alerts.Go values into place and section states that it shares with its owner; a null
 * emission changes nothing.
 */
package com.dalrerio.mail.desktop

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

// Navigates to a clicked alert's target, then clears the click.
internal class GoAlertCollector(
    private val placeState: MutableState<Place>,
    private val sectionState: MutableState<Section>,
) : FlowCollector<Alerts.Go?> {
    override suspend fun emit(value: Alerts.Go?) {
        value?.let { g ->
            g.place?.let { placeState.value = it }
            // When g.place is null the current place is kept, but the section is always replaced.
            sectionState.value = g.section
            Alerts.clicked.value = null
        }
    }
}
