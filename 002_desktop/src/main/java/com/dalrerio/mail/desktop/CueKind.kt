package com.dalrerio.mail.desktop

/** What a transient action cue is conveying - each carries the glyph shown with it. */
enum class CueKind(val glyph: Glyph) {
    SEND(Glyph.SEND),
    QUEUED(Glyph.CLOCK),
    FORWARD(Glyph.FORWARD),
    ARCHIVE(Glyph.ARCHIVE),
    DELETE(Glyph.DELETE),
    /**
     * SAVE shows the check glyph and STAR the flag glyph.
     */
    SAVE(Glyph.CHECK),
    READ(Glyph.MAIL),
    STAR(Glyph.FLAG),
    SNOOZE(Glyph.SNOOZE),
}
