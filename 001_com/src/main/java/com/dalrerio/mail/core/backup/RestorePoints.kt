package com.dalrerio.mail.core.backup

/**
 * Which automatic restore points are kept.
 *
 * Rule:
 *  - the last 7 days: one per day, the newest (daily and before-change points);
 *  - weeks 1..4 after that: one per week, the newest;
 *  - before-update points: the last 3;
 *  - manual ones always.
 */
object RestorePoints {

    enum class Kind { DAILY, BEFORE_UPDATE, BEFORE_CHANGE, MANUAL }

    /** One restore point. */
    data class Point(val name: String, val at: Long, val kind: Kind)

    private const val DAY = 24L * 60 * 60 * 1000

    /** The points to keep. */
    fun keep(points: List<Point>, now: Long): Set<Point> {
        val keep = linkedSetOf<Point>()
        // Newest first, so first() in each day or week group below is that group's newest point.
        val newestFirst = points.sortedByDescending { it.at }
        // Only these kinds are thinned by age. Ages of 7 to 34 days form weeks 0 to 3: 20 days
        // gives (20-7)/7 = 1, while 35 gives 4 and is dropped.
        val auto = newestFirst.filter { it.kind == Kind.DAILY || it.kind == Kind.BEFORE_CHANGE }
        // Last 7 days: one per day (the newest).
        auto.groupBy { (now - it.at) / DAY }
            .filterKeys { it < 7 }
            .forEach { keep.add(it.value.first()) }
        // Weeks 1..4: one each.
        auto.filter { (now - it.at) / DAY >= 7 }
            .groupBy { ((now - it.at) / DAY - 7) / 7 }
            .filterKeys { it < 4 }
            .forEach { keep.add(it.value.first()) }
        // Before-update points: the last 3.
        newestFirst.filter { it.kind == Kind.BEFORE_UPDATE }.take(3).forEach { keep.add(it) }
        // Manual ones always.
        newestFirst.filter { it.kind == Kind.MANUAL }.forEach { keep.add(it) }
        return keep
    }
}
