package com.dalrerio.mail.desktop

/**
 * Something the user can do to a message — one vocabulary shared wherever
 * actions appear, so a new action is defined ONCE (glyph, label) instead of
 * being respelt in several composables.
 */
enum class Cmd(val glyph: Glyph, val label: String) {
    /**
     * Declaration order fixes ordinal and entries order, so reordering changes anything that
     * iterates these or stores ordinals.
     */
    REPLY(Glyph.REPLY, "Reply"),
    REPLY_ALL(Glyph.REPLY_ALL, "Reply all"),
    FORWARD(Glyph.FORWARD, "Forward"),
    ARCHIVE(Glyph.ARCHIVE, "Archive"),
    DELETE(Glyph.DELETE, "Delete"),
    MOVE(Glyph.MOVE, "Move to"),
    FLAG(Glyph.FLAG, "Flag"),
    UNREAD(Glyph.UNREAD, "Unread"),
    SNOOZE(Glyph.SNOOZE, "Snooze"),
    PRINT(Glyph.PRINT, "Print"),
    TRANSLATE(Glyph.TRANSLATE, "Translate"),
    REFRESH(Glyph.REFRESH, "Refresh"),
}
