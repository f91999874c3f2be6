/*
 * Maps Compose keyboard events to an enum of shortcuts, where each entry's keys and label text
 * exist to be shown in a list for the user. The companion's of() never reads that text and matches
 * keys itself, using only key-down events and their Alt, Ctrl and Shift flags. It returns the
 * matching constant or null. Checks run in a fixed order: Alt without Ctrl first, then keys
 * without Ctrl, then Ctrl+Shift letters, then the remaining Ctrl keys. Some alternate chords come
 * back as the main constant; for example, F9 gives REFRESH and Alt+S gives SEND.
 */
package com.dalrerio.mail.desktop

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isAltPressed
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

/**
 * The keyboard shortcuts Eagle Mail answers to, each with the keys and the label shown
 * in the list of shortcuts.
 */
enum class Shortcut(val keys: String, val label: String) {
    /**
     * Editing keys here only changes the displayed text; the chord that actually triggers an entry
     * is decided in of().
     */
    NEW("Ctrl+N", "New mail"),
    REPLY("Ctrl+R", "Reply to the open mail"),
    REPLY_ALL("Ctrl+Shift+R", "Reply to all"),
    DELETE("Ctrl+D", "Delete the open mail"),
    MARK_READ("Ctrl+Q", "Mark as read"),
    MARK_UNREAD("Ctrl+U", "Mark as unread"),
    SEARCH("Ctrl+E", "Search mail"),
    FORWARD("Ctrl+F", "Forward the open mail"),
    SEND("Ctrl+Enter", "Send (in New mail)"),
    NEXT("Ctrl+.", "Next mail"),
    PREVIOUS("Ctrl+,", "Previous mail"),
    REFRESH("F5", "Check for new mail"),
    PRINT("Ctrl+P", "Print the open mail"),
    SAVE_DRAFT("Ctrl+S", "Save the draft (in New mail)"),
    CLOSE("Esc", "Close the open mail"),
    DELETE_KEY("Delete", "Delete the open or ticked mail (with the list in use)"),
    SELECT_ALL("Ctrl+A", "Tick every mail in the list (with the list in use)"),
    BRIDGE_NIGHT("Ctrl+Shift+B", "Bridge night on or off"),
    NEW_ALT("Ctrl+Shift+M", "New mail (Outlook's other key)"),
    SEND_ALT("Alt+S", "Send (in New mail)"),
    FLAG("Ctrl+Shift+G", "Flag or unflag the open mail (Insert with the list in use)"),
    ARCHIVE("Backspace", "Archive the open or ticked mail (with the list in use)"),
    MOVE("Ctrl+Shift+V", "Move the open mail to a folder"),
    JUNK("Ctrl+Shift+J", "Report the open mail as junk"),
    GO_INBOX("Ctrl+Shift+I", "Go to the Inbox"),
    GO_OUTBOX("Ctrl+Shift+O", "Go to the Outbox"),
    GO_MAIL("Ctrl+1", "Mail"),
    GO_CALENDAR("Ctrl+2", "Calendar"),
    GO_PEOPLE("Ctrl+3", "People"),
    GO_TASKS("Ctrl+4", "Tasks"),
    GO_NOTES("Ctrl+5", "Notes"),
    NEW_FOLDER("Ctrl+Shift+E", "New folder"),
    BOLD("Ctrl+B", "Bold (in New mail)"),
    ITALIC("Ctrl+I", "Italic (in New mail)"),
    UNDERLINE("Ctrl+U", "Underline (in New mail; elsewhere Ctrl+U marks as unread)"),
    LINK("Ctrl+K", "Insert a link (in New mail)"),
    REFRESH_ALT("F9", "Send and receive"),
    SEARCH_ALT("F3", "Search mail"),
    LOCK("Ctrl+L", "Lock Eagle Mail"),
    LOCKED_FOLDER("Ctrl+Shift+L", "Show or hide the locked folder (super admin, admin code)"),
    HELP("F1", "This list of shortcuts");

    companion object {
        /** The shortcut a key press spells, when it spells one. */
        fun of(e: KeyEvent): Shortcut? {
            // Only key presses count, not releases.
            if (e.type != KeyEventType.KeyDown) return null
            // Alt+S sends; the Alt chords stand apart from Ctrl.
            if (e.isAltPressed && !e.isCtrlPressed) {
                // Ctrl+Alt chords skip this branch and fall through to the Ctrl rules below, where
                // Alt is ignored.
                return when (e.key) {
                    Key.S -> SEND
                    else -> null
                }
            }
            // Shift alone does not change these keys, so Shift+F5 still gives REFRESH.
            if (!e.isCtrlPressed) {
                // Keys without Ctrl: the function keys and Escape.
                return when (e.key) {
                    // F9 returns REFRESH rather than REFRESH_ALT, so both keys produce one result.
                    Key.F5, Key.F9 -> REFRESH
                    Key.F3 -> SEARCH
                    Key.F1 -> HELP
                    Key.Escape -> CLOSE
                    else -> null
                }
            }
            // The Ctrl+Shift combinations are checked before the plain Ctrl letters.
            if (e.isShiftPressed) when (e.key) {
                // Ctrl+Shift+M yields NEW, the same constant as Ctrl+N.
                Key.M -> return NEW
                Key.G -> return FLAG
                Key.V -> return MOVE
                Key.J -> return JUNK
                Key.I -> return GO_INBOX
                Key.O -> return GO_OUTBOX
                Key.E -> return NEW_FOLDER
                else -> {}
            }
            // Ctrl+Shift keys not caught above arrive here with Shift still set, and only B, R and
            // L look at it, so Ctrl+Shift+N returns NEW.
            return when (e.key) {
                // Top-row digits and keypad digits map to the same entry.
                Key.One, Key.NumPad1 -> GO_MAIL
                Key.Two, Key.NumPad2 -> GO_CALENDAR
                Key.Three, Key.NumPad3 -> GO_PEOPLE
                Key.Four, Key.NumPad4 -> GO_TASKS
                Key.Five, Key.NumPad5 -> GO_NOTES
                Key.B -> if (e.isShiftPressed) BRIDGE_NIGHT else BOLD
                Key.I -> ITALIC
                Key.K -> LINK
                Key.N -> NEW
                Key.R -> if (e.isShiftPressed) REPLY_ALL else REPLY
                Key.D -> DELETE
                Key.Q -> MARK_READ
                Key.U -> UNDERLINE
                Key.E -> SEARCH
                Key.F -> FORWARD
                Key.P -> PRINT
                Key.S -> SAVE_DRAFT
                // Both the main Enter and the keypad Enter send.
                Key.Enter, Key.NumPadEnter -> SEND
                Key.Period -> NEXT
                Key.Comma -> PREVIOUS
                // Ctrl+Shift+L gives LOCKED_FOLDER and Ctrl+L gives LOCK.
                Key.L -> if (e.isShiftPressed) LOCKED_FOLDER else LOCK
                else -> null
            }
        }
    }
}
