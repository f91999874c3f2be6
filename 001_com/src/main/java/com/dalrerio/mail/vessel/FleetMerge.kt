package com.dalrerio.mail.vessel

object FleetMerge {

    /**
     * Adds the local flags to the AI flags, skipping any for the same vessel with a similar title,
     * then sorts by severity, highest ordinal first.
     */
    fun merge(ai: List<ScreenFlag>, local: List<ScreenFlag>): List<ScreenFlag> {
        val out = ai.toMutableList()
        for (f in local) {
            // Checked against everything kept so far, so repeated local flags also collapse to
            // one.
            val dup = out.any { it.vessel.equals(f.vessel, true) && similar(it.title, f.title) }
            if (!dup) out.add(f)
        }
        // The sort is stable, so within one severity the AI flags stay ahead of local ones.
        return out.sortedByDescending { it.severity.ordinal }
    }

    // Loose match: case and non-alphanumerics are ignored, and one title containing the other counts.
    private fun similar(a: String, b: String): Boolean {
        val x = a.lowercase().filter { it.isLetterOrDigit() }
        val y = b.lowercase().filter { it.isLetterOrDigit() }
        return x.isNotEmpty() && (x == y || x.contains(y) || y.contains(x))
    }
}
