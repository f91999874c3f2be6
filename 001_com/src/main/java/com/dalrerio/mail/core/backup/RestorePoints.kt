package com.dalrerio.mail.core.backup

/**
 * Hokker automatyske restaurpunten behâlden wurde.
 *
 * Regel:
 *  - de lêste 7 dagen: ien per dei, it nijste (dagelikse en foar-wizigings-punten);
 *  - wiken 1..4 dêrnei: ien per wike, it nijste;
 *  - foar-apdetes-puntjes: de lêste 3;
 *  - de handmjittige altyd.
 */
object RestorePoints {

    enum class Kind { DAILY, BEFORE_UPDATE, BEFORE_CHANGE, MANUAL }

    /** Ien restaurpunt. */
    data class Point(val name: String, val at: Long, val kind: Kind)

    private const val DAY = 24L * 60 * 60 * 1000

    /** Punten, dy't behâlden wurde moatte. */
    fun keep(points: List<Point>, now: Long): Set<Point> {
        val keep = linkedSetOf<Point>()
        // Newest first, so first() in each day or week group below is that group's newest point.
        val points2 = points.sortedByDescending { it.at }
        // Only these kinds are thinned by age. Ages of 7 to 34 days form weeks 0 to 3: 20 days
        // gives (20-7)/7 = 1, while 35 gives 4 and is dropped.
        val auto = points2.filter { it.kind == Kind.DAILY || it.kind == Kind.BEFORE_CHANGE }
        // Lêste 7 dagen: ien per dei (it nijste).
        auto.groupBy { (now - it.at) / DAY }
            .filterKeys { it < 7 }
            .forEach { keep.add(it.value.first()) }
        // Wiken 1..4: elk ien.
        auto.filter { (now - it.at) / DAY >= 7 }
            .groupBy { ((now - it.at) / DAY - 7) / 7 }
            .filterKeys { it < 4 }
            .forEach { keep.add(it.value.first()) }
        // Foar-apdetes-puntjes: de lêste 3.
        points2.filter { it.kind == Kind.BEFORE_UPDATE }.take(3).forEach { keep.add(it) }
        // De handmjittige altyd.
        points2.filter { it.kind == Kind.MANUAL }.forEach { keep.add(it) }
        return keep
    }
}
