/*
 * Keeps a fixed set of icons as SVG path strings, each paired with a text label, and turns any of
 * them into a Compose ImageVector on request. vector() parses the string with addPathNodes into a
 * 24-unit viewport whose default size is 24dp, so one path unit is one dp at that size. The stroke
 * width is in viewport units and scales with the drawn size: the 1.6 default is 1.6dp at 24dp and
 * 3.2dp at 48dp. Each call builds a new vector named after the constant, such as glyph-REPLY, and
 * label plays no part in drawing.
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
 * The app's icons. Each one is a single outline path on a 24x24 grid,
 * drawn with one round-capped stroke and no fill.
 */
enum class Glyph(val path: String, val label: String) {
    /**
     * Each M starts a new subpath, so one string holds several separate strokes; lowercase
     * commands are relative to the current point and uppercase ones absolute, so M9 7L4 12l5 5
     * runs from (9,7) to (4,12) to (9,17).
     */
    REPLY("M9 7L4 12l5 5 M4 12h10a6 6 0 0 1 6 6v1", "Reply"),
    REPLY_ALL("M7 7l-5 5 5 5 M12 7l-5 5 5 5 M7 12h8a6 6 0 0 1 6 6v1", "Reply all"),
    FORWARD("M15 7l5 5-5 5 M20 12H10a6 6 0 0 0-6 6v1", "Forward"),
    ARCHIVE("M3 5h18v4H3z M5 9v11h14V9 M10 13h4", "Archive"),
    DELETE("M4 7h16 M9 7V4h6v3 M6 7l1 14h10l1-14 M10 11v6 M14 11v6", "Delete"),
    MOVE("M3 6h7l2 2h9v11H3z M12 11v6 M9 14l3 3 3-3", "Move to"),
    FLAG("M5 21V4 M5 4h12l-3 4 3 4H5", "Flag"),
    /**
     * Circles are two half-circle arcs, since an arc that ends where it starts draws nothing: from
     * (19,4), a2 2 0 1 1 0 4 goes to (19,8) and 0-4 returns, making a radius-2 circle around
     * (19,6).
     */
    UNREAD("M3 7h18v12H3z M3 7l9 6 9-6 M19 4a2 2 0 1 1 0 4a2 2 0 1 1 0-4z", "Mark unread"),
    PRINT("M7 8V3h10v5 M5 8h14v8H5z M7 13h10v8H7z", "Print"),
    /**
     * The + joins both pieces into one string, so all of its subpaths still become one path drawn
     * with one stroke.
     */
    TRANSLATE("M3 5h10 M8 3v2 M5 9c1 3 3 5 6 7 M11 9c-1 3-3 5-6 7 " +
        "M13 21l4-10 4 10 M14.5 17h5", "Translate"),
    SNOOZE("M12 5a8 8 0 1 1 0 16a8 8 0 1 1 0-16z M12 9v4l3 2 M2 6l3-3 M22 6l-3-3 " +
        "M15 2h4l-4 4h4", "Snooze"),
    MORE("M5 12a1 1 0 1 1 0 2a1 1 0 1 1 0-2z M12 12a1 1 0 1 1 0 2a1 1 0 1 1 0-2z " +
        "M19 12a1 1 0 1 1 0 2a1 1 0 1 1 0-2z", "More"),
    PIN("M9 4h6l-1 6 3 3H7l3-3z M12 13v8", "Pin"),
    /**
     * A half-unit line with round caps shows as a dot: at the default 1.6 stroke it is 1.6 wide
     * and 2.1 long, because each cap adds 0.8 at its end.
     */
    TAG("M3 12V4h8l10 10-8 8z M7 8v0.5", "Category"),
    SEARCH("M10 4a6 6 0 1 1 0 12a6 6 0 1 1 0-12z M14.5 14.5L21 21", "Search"),
    FILTER("M3 5h18l-7 8v6l-4 2v-8z", "Filter"),
    SWEEP("M14 3l7 7 M9 8l7 7-6 6H4l-1-1 6-6z M4 20l5-5", "Sweep"),
    ATTACH("M16 6l-8.5 8.5a3 3 0 0 0 4.2 4.2L20 10.5a5 5 0 0 0-7-7L5 11.5", "Attachment"),
    UNDO("M8 7L4 11l4 4 M4 11h10a5 5 0 0 1 0 10h-3", "Undo"),
    REFRESH("M20 12a8 8 0 1 1-2.3-5.6 M20 4v4h-4", "Refresh"),
    DOWNLOAD("M12 3v12 M7 10l5 5 5-5 M4 20h16", "Download"),
    UPLOAD("M12 15V3 M7 8l5-5 5 5 M4 20h16", "Upload"),
    DOCUMENT("M6 3h9l4 4v14H6z M15 3v4h4 M9 12h6 M9 16h6", "Document"),
    FOLDER("M3 6h7l2 2h9v11H3z", "Folder"),
    /**
     * A minus sign starts a new number without a space, so 0.9-4.4 reads as 0.9 followed by -4.4.
     */
    STAR("M12 3l2.7 5.6 6.1 0.9-4.4 4.3 1 6.1L12 17l-5.4 2.9 1-6.1L3.2 9.5l6.1-0.9z", "Favourite"),
    BELL("M6 16V11a6 6 0 0 1 12 0v5l2 2H4z M10 21h4", "Alert"),
    BELL_OFF("M6 16V11a6 6 0 0 1 9-5.2 M18 13v3l2 2H4l2-2 M10 21h4 M3 3l18 18", "Muted"),
    SUN("M12 8a4 4 0 1 1 0 8a4 4 0 1 1 0-8z M12 2v2 M12 20v2 M2 12h2 M20 12h2 " +
        "M5 5l1.5 1.5 M17.5 17.5L19 19 M5 19l1.5-1.5 M17.5 6.5L19 5", "Day"),
    /**
     * In A8 8 0 1 1 10 4 the flags mean no rotation, the larger of the two possible arcs and the
     * positive-angle direction, ending at the absolute point (10,4).
     */
    MOON("M20 14A8 8 0 1 1 10 4a6 6 0 0 0 10 10z", "Night"),
    LOCK("M6 11h12v10H6z M8 11V7a4 4 0 0 1 8 0v4", "Locked"),
    KEY("M15 4a5 5 0 1 1 0 10a5 5 0 1 1 0-10z M11.5 12.5L3 21 M6 18l2 2", "Key"),
    GLOBE("M12 3a9 9 0 1 1 0 18a9 9 0 1 1 0-18z M3 12h18 M12 3c3 3 3 15 0 18 " +
        "M12 3c-3 3-3 15 0 18", "Outside"),
    USER_CHECK("M9 4a3.5 3.5 0 1 1 0 7a3.5 3.5 0 1 1 0-7z M3 20a6 6 0 0 1 12 0 M15 13l2 2 4-4", "Known sender"),
    USER_NEW("M9 4a3.5 3.5 0 1 1 0 7a3.5 3.5 0 1 1 0-7z M3 20a6 6 0 0 1 12 0 M18 10v6 M15 13h6", "New sender"),
    /**
     * The same half-unit dot as in TAG, placed at (18,17), three units under the short line that
     * ends at (18,14).
     */
    USER_WARN("M9 4a3.5 3.5 0 1 1 0 7a3.5 3.5 0 1 1 0-7z M3 20a6 6 0 0 1 12 0 M18 10v4 M18 17v0.5", "Doubtful sender"),
    SHIELD_OK("M12 3l8 3v6c0 5-3.5 8-8 9c-4.5-1-8-4-8-9V6z M9 12l2 2 4-4", "Screened, clear"),
    SHIELD_HIT("M12 3l8 3v6c0 5-3.5 8-8 9c-4.5-1-8-4-8-9V6z M12 8v5 M12 16v0.5", "Sanctions hit"),
    CHECK("M4 12l5 5L20 7", "Done"),
    CLOSE("M6 6l12 12 M18 6L6 18", "Close"),
    PLUS("M12 5v14 M5 12h14", "Add"),
    CLOCK("M12 3a9 9 0 1 1 0 18a9 9 0 1 1 0-18z M12 7v5l3 2", "Time"),
    SEND("M3 11l18-8-8 18-2-8z M11 13l10-10", "Send"),
    MAIL("M3 6h18v12H3z M3 6l9 7 9-7", "Mail"),
    ANCHOR("M12 3a2 2 0 1 1 0 4a2 2 0 1 1 0-4z M12 7v14 M5 13a7 7 0 0 0 14 0 M8 10h8 M3 13h2 M19 13h2", "Anchor"),
    SHIP("M3 16h18l-3 5H6z M6 16v-5h9l3 5 M10 11V7h3v4 M8 11V9", "Vessel"),
    COMPASS("M12 3a9 9 0 1 1 0 18a9 9 0 1 1 0-18z M15 9l-2 5-4 2 2-5z", "Compass"),
    HELM("M12 7a5 5 0 1 1 0 10a5 5 0 1 1 0-10z M12 2v5 M12 17v5 M2 12h5 M17 12h5 " +
        "M5 5l3.5 3.5 M15.5 15.5L19 19 M5 19l3.5-3.5 M15.5 8.5L19 5", "Bridge"),
    LIGHTHOUSE("M9 21l1-14h4l1 14z M8 7h8 M10 4h4v3h-4z M3 9l4 1 M21 9l-4 1 M3 14l4-1 M21 14l-4-1", "Shore"),
    /**
     * s draws a smooth curve whose first control point mirrors the previous curve's last one, so
     * c3-2 6 2 9 0s6-2 9 0 joins with no corner.
     */
    BUOY("M9 7h6l2 9H7z M12 3v4 M3 19c3-2 6 2 9 0s6-2 9 0", "Buoy"),
    WAVES("M2 8c3-3 6 3 10 0s7-3 10 0 M2 14c3-3 6 3 10 0s7-3 10 0 M2 20c3-3 6 3 10 0s7-3 10 0", "Sea"),
    CONTAINER("M3 7h18v11H3z M7 7v11 M11 7v11 M15 7v11 M19 7v11 M3 12h18", "Cargo"),
    PORT("M3 20h18 M5 20V10h4v10 M11 20V6h4v14 M17 20v-7h3v7 M7 6l2 4 M3 4l4 2", "Port"),
    RADIO("M12 12a2 2 0 1 1 0 4a2 2 0 1 1 0-4z M8 10a6 6 0 0 0 0 8 M16 10a6 6 0 0 1 0 8 " +
        "M5 7a10 10 0 0 0 0 14 M19 7a10 10 0 0 1 0 14", "Radio"),
    SATELLITE("M4 10l6-6 4 4-6 6z M14 8l2-2 4 4-2 2 M10 14l2 2-4 4-2-2 M13 11l4 4 " +
        "M16 3a5 5 0 0 1 5 5 M16 6a2 2 0 0 1 2 2", "Satellite link"),
    FLAG_SIGNAL("M5 21V4 M5 4h12v8H5 M5 8h12", "Signal flag"),
    PROPELLER("M12 10a2 2 0 1 1 0 4a2 2 0 1 1 0-4z M12 10c-1-4 1-7 3-7s2 4-1 7 " +
        "M12 14c1 4-1 7-3 7s-2-4 1-7 M10 12c-4 1-7-1-7-3s4-2 7 1 M14 12c4-1 7 1 7 3s-4 2-7-1", "Engine"),
    LIFEBUOY("M12 3a9 9 0 1 1 0 18a9 9 0 1 1 0-18z M12 8a4 4 0 1 1 0 8a4 4 0 1 1 0-8z " +
        "M5.6 5.6l3.6 3.6 M14.8 14.8l3.6 3.6 M18.4 5.6l-3.6 3.6 M9.2 14.8l-3.6 3.6", "Safety"),
    CERTIFICATE("M5 3h14v13H5z M8 7h8 M8 10h8 M10 16v5l2-1.5 2 1.5v-5", "Certificate"),
    CREW("M8 5a3 3 0 1 1 0 6a3 3 0 1 1 0-6z M16 5a3 3 0 1 1 0 6a3 3 0 1 1 0-6z " +
        "M2 20a6 6 0 0 1 12 0 M12 20a6 6 0 0 1 10 0", "Crew"),
    MASTER("M12 4a3.5 3.5 0 1 1 0 7a3.5 3.5 0 1 1 0-7z M5 21a7 7 0 0 1 14 0 M7 4l1 3h8l1-3", "Master"),
    HOME("M3 11l9-8 9 8 M5 10v11h14V10 M10 21v-6h4v6", "Home");

    /** Builds the vector stroked in [color]; the line width is [stroke]. */
    fun vector(color: Color, stroke: Float = 1.6f): ImageVector =
        ImageVector.Builder(
            name = "glyph-$name",
            defaultWidth = 24.dp,
            defaultHeight = 24.dp,
            viewportWidth = 24f,
            viewportHeight = 24f,
        ).addPath(
            pathData = addPathNodes(path),
            fill = null,
            stroke = SolidColor(color),
            strokeLineWidth = stroke,
            strokeLineCap = StrokeCap.Round,
            strokeLineJoin = StrokeJoin.Round,
        ).build()
}
