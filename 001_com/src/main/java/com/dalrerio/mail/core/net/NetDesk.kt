package com.dalrerio.mail.core.net

/** The shared desk's bookkeeping. A thread is "open" when someone sent
 *  it to a group and nobody from that side answered yet; a group's
 *  replyHours slack, when positive, marks threads past it as late. */
object NetDesk {
    data class Open(val group: GroupInfo, val mail: NetMail,
                    val ageHours: Long, val leftHours: Long) {
        /**
         * Without positive slack nothing is late, whatever leftHours holds.
         */
        val late: Boolean get() = group.replyHours > 0 && leftHours < 0
        val label: String get() = when {
            group.replyHours <= 0 -> "$ageHours h old"
            leftHours >= 0 -> "$ageHours h old, $leftHours h left"
            else -> "${-leftHours} h overdue"
        }
    }

    /** Thread identity: the subject with leading reply and forward
     *  markers stripped, lowercased. */
    fun normal(subject: String): String = subject.trim()
        .replace(Regex("^((re|fw|fwd|aw|sv)\\s*:\\s*)+", RegexOption.IGNORE_CASE), "")
        .trim().lowercase()

    /**
     * Keeps the lowercase part before '@', so group addresses must match that form.
     */
    private fun names(list: String): List<String> = list.split(',', ';')
        .map { it.trim().substringBefore('@').lowercase() }
        .filter { it.isNotEmpty() }

    private fun bare(a: String): String = a.trim().substringBefore('@').lowercase()

    /** [kept]: mail, each paired with whether it came in. Only groups
     *  with `role` set that have `me` as a member (or any such group
     *  when `me` is the master) qualify. */
    fun open(kept: List<Pair<NetMail, Boolean>>, groups: List<GroupInfo>,
             me: String, now: Long, days: Int = 14): List<Open> {
        // mine: groups where replying is my job.
        val mine = groups.filter { it.role && (me in it.members || me == "master") }
        if (mine.isEmpty()) return emptyList()
        // Int days times a Long constant stays Long; 14 days is 1,209,600,000 ms.
        val cutoff = now - days * 86_400_000L
        val recent = kept.filter { it.first.sentAt >= cutoff }
        // A mail sent to two groups yields one entry per group.
        return mine.flatMap { g ->
            val asked = recent.filter { (m, inc) ->
                inc && m.forwardOf.isEmpty() && m.from !in g.members &&
                    bare(m.asGroup) != g.address &&
                    (names(m.to) + names(m.cc)).contains(g.address)
            }
            // A reply sent in the same millisecond still closes the thread; the id check keeps a
            // mail from closing itself.
            asked.filter { (m, _) ->
                val thread = normal(m.subject)
                // Any later answer closes it: the group reply (side a)
                // or a direct member reply to this asker (side b).
                recent.none { (a, _) -> a.sentAt >= m.sentAt && a.id != m.id &&
                    normal(a.subject) == thread &&
                    (bare(a.asGroup) == g.address ||
                     (a.from in g.members + me && m.from in names(a.to) + names(a.cc))) }
            }.map { (m, _) ->
                val age = (now - m.sentAt) / 3_600_000L
                // Age truncates to whole hours: replyHours 24 at age 30 gives leftHours -6,
                // labelled "6 h overdue".
                Open(g, m, age, g.replyHours - age)
            }
        }.sortedBy { it.mail.sentAt }
    }
}
