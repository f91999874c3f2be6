/*
 * Turns each Shortcut event into writes on Compose states owned by the caller, or into calls on
 * Drafts, LockedFolder and FolderManage. The calendar, people, tasks and notes shortcuts are gated
 * by Section.shownFor(profile), and shortcuts not matched here do nothing.
 */
package com.dalrerio.mail.desktop

import androidx.compose.runtime.MutableState
import com.dalrerio.mail.core.plan.Profile
import kotlinx.coroutines.flow.FlowCollector

// Applies keyboard shortcuts to the main window's state.
internal class ShortcutCollector(
    private val onLock: () -> Unit,
    private val admin: AdminGate,
    private val profile: Profile,
    private val sectionState: MutableState<Section>,
    private val composeKeyState: MutableState<Int>,
    private val showKeysState: MutableState<Boolean>,
    private val placeState: MutableState<Place>,
) : FlowCollector<Shortcut> {
    override suspend fun emit(event: Shortcut) {
        when (event) {
            // A NEW while compose is already open is ignored, so the current compose state is
            // kept.
            Shortcut.NEW -> if (sectionState.value != Section.COMPOSE) {
                Drafts.pending = null
                sectionState.value = Section.COMPOSE
                // Bumping the counter, for example from 3 to 4, gives composeKeyState a new value
                // on every accepted NEW.
                composeKeyState.value = composeKeyState.value + 1
            }
            Shortcut.LOCK -> {
                // The locked folder is hidden before the onLock callback runs.
                LockedFolder.hide()
                onLock()
            }
            Shortcut.LOCKED_FOLDER -> LockedFolder.toggle(admin)
            Shortcut.HELP -> showKeysState.value = true
            // Both shortcuts also reset the place to ALL, which leaves any outbox view.
            Shortcut.GO_MAIL, Shortcut.GO_INBOX -> {
                placeState.value = Place.ALL
                sectionState.value = Section.INBOX
            }
            Shortcut.GO_OUTBOX -> {
                // Outbox is a place within the INBOX section rather than a section of its own.
                placeState.value = Place.OUTBOX
                sectionState.value = Section.INBOX
            }
            // If the profile hides the section, the shortcut leaves the state unchanged.
            Shortcut.GO_CALENDAR -> if (Section.CALENDAR.shownFor(profile)) {
                sectionState.value = Section.CALENDAR
            }
            Shortcut.GO_PEOPLE -> if (Section.PEOPLE.shownFor(profile)) {
                sectionState.value = Section.PEOPLE
            }
            Shortcut.GO_TASKS -> if (Section.TASKS.shownFor(profile)) {
                sectionState.value = Section.TASKS
            }
            Shortcut.GO_NOTES -> if (Section.NOTES.shownFor(profile)) {
                sectionState.value = Section.NOTES
            }
            Shortcut.NEW_FOLDER -> {
                // Prefer the account of the current place, else the first account.
                val account = Accounts.all().firstOrNull { it.id == placeState.value.accountId }
                    ?: Accounts.all().firstOrNull()
                // With no accounts at all, no folder request is raised.
                account?.let { FolderManage.asking = FolderManage.Ask.New(it, null) }
            }
            else -> {}
        }
    }
}
