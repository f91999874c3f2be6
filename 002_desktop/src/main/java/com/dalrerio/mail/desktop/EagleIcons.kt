/*
 * Builds Compose ImageVector icons for the navigation sections from SVG path strings held as
 * constants. vector looks up the section's string in shapes, falls back to EYE when the section
 * has no entry, parses it with addPathNodes and adds it as a single path on a 24 by 24 viewport.
 * Each call builds a fresh vector, with nothing cached. The selected flag changes only the fill, a
 * 22% alpha wash of the stroke colour, and the stroke width, 2.1 instead of 1.6. The vector name
 * joins the section name and the selected state, so the two variants of one section get distinct
 * names.
 */
package com.dalrerio.mail.desktop

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.addPathNodes
import androidx.compose.ui.unit.dp

/**
 * Line icons for the section rail.
 *
 * Each shape is an SVG-path `d` in a 24×24 viewport (drawn at 24dp, so the
 * path coordinates are the dp values directly). Selected draws a soft fill under
 * a heavier stroke.
 */
object EagleIcons {

    /** Build the ImageVector for [s], tinted [color] (stroke) — and, when
     *  [selected], softly washed with the same hue. */
    fun vector(s: Section, selected: Boolean, color: Color): ImageVector =
        ImageVector.Builder(
            name = "eagle-${s.name}-$selected",
            defaultWidth = 24.dp,
            defaultHeight = 24.dp,
            viewportWidth = 24f,
            viewportHeight = 24f,
        ).addPath(
            pathData = addPathNodes(shapes[s] ?: EYE),
            fill = if (selected) SolidColor(color.copy(alpha = 0.22f)) else null,
            stroke = SolidColor(color),
            strokeLineWidth = if (selected) 2.1f else 1.6f,
            strokeLineCap = StrokeCap.Round,
            strokeLineJoin = StrokeJoin.Round,
        ).build()

    /**
     * The glyph strings below are const vals, inlined at compile time, so this map can name them
     * even though they are declared after it. A Section missing from the map is not an error,
     * because vector draws EYE for it.
     */
    private val shapes: Map<Section, String> = mapOf(
        Section.INBOX to INBOX,
        Section.COMPOSE to PEN,
        Section.TEMPLATES to TEMPLATES,
        Section.RULES to RULES,
        Section.PEOPLE to PEOPLE,
        Section.CALENDAR to CALENDAR,
        Section.TASKS to TASKS,
        Section.NOTES to NOTES,
        Section.BRIEF to SPARKLES,
        Section.FOLLOWUPS to BELL,
        Section.INTAKE to INTAKE,
        Section.DESK to COURT,
        Section.FILES to FILES,
        Section.REFERENCES to REFS,
        Section.ACKS to CHECK,
        Section.REGISTER to REGISTER,
        Section.MARINE to SHIP,
        Section.SANCTIONS to SHIELD,
        Section.RECORDS to LINK,
        Section.DEPARTMENTS to BLOCKS,
        Section.NETWORK to HARBOR,
        Section.FLEET to SHIPS,
        Section.ACCOUNTS to AT,
        Section.BACKUPS to REFRESH,
        Section.SECURITY to LOCK,
        Section.APPEARANCE to MOON,
        Section.ASSIST to STAFF,
        Section.AI to STAR,
        Section.LICENCE to KEY,
        Section.ABOUT to INFO,
        Section.SETTINGS to COG,
        Section.SETUP to SETUP,
        Section.DETAILS to DETAILS,
        Section.PRICING to PRICING,
        Section.CONSOLE_CLIENT to CONSOLE_CLIENT,
        Section.CONSOLE_OWNER to CONSOLE_OWNER,
        Section.POLICIES to DOC,
        Section.HELP to HELP,
    )

    // ── Per-section glyphs (24×24, round caps/joins). ─────────────────
    private const val INBOX = "M3 13l3-8h12l3 8v6H3z M3 13h5l1 2h6l1-2h5"
    /**
     * A closed pen outline runs from the base at 4,20 to the tip and back, and a separate short
     * stroke crosses it near the top.
     */
    private const val PEN = "M4 20h4L19 9l-4-4L4 16z M14 6l4 4"
    private const val TEMPLATES = "M6 3h9l4 4v14H6z M9 11h7 M9 15h7 M9 7h3"
    private const val RULES = "M4 6h16 M4 12h10 M4 18h7 M17 15l2 2l4-4"
    /**
     * Each head is a full circle written as two 180° arcs, since one SVG arc cannot start and end
     * at the same point. The second figure's head and shoulders are left as open arcs.
     */
    private const val PEOPLE =
        "M9 4a3.5 3.5 0 1 1 0 7a3.5 3.5 0 1 1 0-7z M3 20a6 6 0 0 1 12 0 M16 5a3 3 0 1 1 0 6 M21 20a5 5 0 0 0-4-5"
    private const val CALENDAR =
        "M4 6h16v15H4z M4 10h16 M8 3v4 M16 3v4 M8 14h2 M12 14h2 M16 14h2"
    private const val TASKS =
        "M5 4h14v17H5z M9 3h6v3H9z M8 12l2 2 4-4 M8 17h8"
    private const val NOTES =
        "M5 4h11l3 3v13H5z M16 4v3h3 M8 10h8 M8 14h8 M8 18h5"
    /**
     * Both sparkles are closed eight-point shapes, centred on 12,10 and 18,19. The larger spans 7
     * units from centre to tip and the smaller spans 3.
     */
    private const val SPARKLES =
        "M12 3l1.8 5.2L19 10l-5.2 1.8L12 17l-1.8-5.2L5 10l5.2-1.8z M18 16l.8 2.2L21 19l-2.2.8L18 22l-.8-2.2L15 19l2.2-.8z"
    /**
     * The clock face is a radius 9 circle centred on 12,12, and the two short strokes at the top
     * corners stand clear of it.
     */
    private const val BELL =
        "M12 3a9 9 0 1 1 0 18a9 9 0 1 1 0-18z M12 7v5l3 2 M17 2l3 3 M4 5l3-3"

    private const val INTAKE =
        "M4 13h4l1 3h6l1-3h4v7H4z M12 3v8 M8 7l4 4l4-4"
    private const val COURT =
        "M3 13h18v7H3z M6 13V8h12v5 M9 8V5h6v3 M12 16v1"
    private const val FILES =
        "M3 6h7l2 2h9v12H3z M3 10h18 M8 14h8"
    private const val REFS =
        "M10 4L8 20 M16 4l-2 16 M5 9h15 M4 15h15"
    /**
     * The circle is the same one EYE draws, so only the tick from 8,12 through 11,15 to 16,9 tells
     * the two apart.
     */
    private const val CHECK =
        "M12 3a9 9 0 1 1 0 18a9 9 0 1 1 0-18z M8 12l3 3 5-6"

    private const val REGISTER =
        "M5 4h11a3 3 0 0 1 3 3v13H8a3 3 0 0 1-3-3z M5 17a3 3 0 0 1 3-3h11"
    private const val SHIP =
        "M3 17c2 1.5 4 1.5 6 0c2 1.5 4 1.5 6 0c2 1.5 4 1.5 6 0 M5 14l1-6h12l1 6 M12 8V4 M9 4h6"
    /**
     * The half-unit stroke "M12 16v0.5" renders as a dot only because vector uses round caps.
     */
    private const val SHIELD =
        "M12 3l8 3v6c0 5-3.5 8-8 9c-4.5-1-8-4-8-9V6z M12 8v5 M12 16v0.5"
    private const val LINK =
        "M10 14a4 4 0 0 1 0-5.6l2-2a4 4 0 0 1 5.6 5.6l-1 1 M14 10a4 4 0 0 1 0 5.6l-2 2a4 4 0 0 1-5.6-5.6l1-1"
    private const val BLOCKS =
        "M9 3h6v5H9z M3 16h6v5H3z M15 16h6v5h-6z M12 8v4 M6 16v-4h12v4"
    private const val HARBOR =
        "M3 16h18l-3 5H6z M6 16v-5h9l3 5 M10 11V8 M15 3a5 5 0 0 1 5 5 M15 6a2 2 0 0 1 2 2"
    private const val SHIPS =
        "M2 17h20l-2 4H4z M5 17v-4h6l2 4 M14 13h5l2 4 M8 13V9 M17 13v-3 M2 7h6 M2 4h4"
    private const val AT = "M3 6h18v12H3z M3 6l9 7l9-7"

    /**
     * The arc is left open at its end so that the corner stroke M4 4v4h4 reads as its arrowhead.
     */
    private const val REFRESH = "M4 12a8 8 0 1 0 2.3-5.6 M4 4v4h4 M12 8v4l3 2"
    private const val LOCK = "M6 11h12v10H6z M8 11V7a4 4 0 0 1 8 0v4 M12 15v2"
    /**
     * The crescent is one closed path: a radius 8 large arc from 20,14 to 10,4, then a radius 6
     * arc back to the start.
     */
    private const val MOON = "M20 14A8 8 0 1 1 10 4a6 6 0 0 0 10 10z"
    private const val STAFF = "M4 5h16v11H10l-5 4v-4H4z M12 7.5l1 2.5l2.5 1l-2.5 1l-1 2.5l-1-2.5l-2.5-1l2.5-1z"
    private const val STAR =
        "M11 3l2 6l6 2l-6 2l-2 6l-2-6l-6-2l6-2z M19 2l0.8 2.2l2.2 0.8l-2.2 0.8l-0.8 2.2l-0.8-2.2l-2.2-0.8l2.2-0.8z"
    private const val KEY =
        "M15 4a5 5 0 1 1 0 10a5 5 0 1 1 0-10z M11.5 12.5L3 21 M6 18l2 2 M8.5 15.5l2 2"
    /**
     * As in SHIELD, the v0.5 stroke shows as a round dot above the stem.
     */
    private const val INFO = "M12 3a9 9 0 1 1 0 18a9 9 0 1 1 0-18z M12 11v6 M12 7.5v0.5"
    private const val COG = "M12 9a3 3 0 1 1 0 6a3 3 0 1 1 0-6z M12 2v3 M12 19v3 M2 12h3 M19 12h3 M4.9 4.9l2.1 2.1 M17 17l2.1 2.1 M4.9 19.1l2.1-2.1 M17 7l2.1-2.1"
    private const val SETUP = "M5 3h14v18H5z M8 7h8 M8 11h8 M8 15h5"
    private const val DETAILS =
        "M4 5h16v14H4z M8 9a2 2 0 1 1 0 4a2 2 0 1 1 0-4z M13 9h4 M13 13h4 M6 16h6"
    private const val PRICING = "M3 12l9-9h8v8l-9 9z M16 7v0.5"
    private const val CONSOLE_CLIENT = "M3 5h18v11H3z M8 20h8 M12 16v4 M7 9h5 M7 12h8"
    /**
     * It shares the monitor outline with CONSOLE_CLIENT, and a star replaces the two text lines.
     */
    private const val CONSOLE_OWNER =
        "M3 5h18v11H3z M8 20h8 M12 16v4 M12 7l1.5 3h3l-2.4 1.8l0.9 3L12 13l-3 1.8l0.9-3L7.5 10h3z"
    private const val DOC = "M6 3h9l3 3v15H6z M15 3v3h3 M9 10h6 M9 13h6 M9 16h4"
    /**
     * The four diagonal strokes fill the ring between the radius 9 and radius 4 circles. For
     * example, 5.6,5.6 lies about 9 units from the centre and 9.2,9.2 about 4 units.
     */
    private const val HELP =
        "M12 3a9 9 0 1 1 0 18a9 9 0 1 1 0-18z M12 8a4 4 0 1 1 0 8a4 4 0 1 1 0-8z M5.6 5.6l3.6 3.6 M14.8 14.8l3.6 3.6 M18.4 5.6l-3.6 3.6 M9.2 14.8l-3.6 3.6"
    // Fallback for sections without a shape of their own: a plain circle.
    private const val EYE =
        "M12 3a9 9 0 1 1 0 18a9 9 0 1 1 0-18z"
}
