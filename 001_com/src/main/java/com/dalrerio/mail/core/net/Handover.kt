package com.dalrerio.mail.core.net

/**
 * Handovers: exports the working context of an ID as a pack of mail copies for the "Handover"
 * folder, plus a note describing the open work on that ID.
 */
object Handover {
    /** Folder the successor files the pack in. */
    const val FOLDER = "Handover"

    /** Default pack budget in bytes. */
    const val PACK_BYTES = 24L * 1024 * 1024

    const val KEEP_RECORDS = 200

    /**
     * leftOut counts mails dropped entirely; filesLeftOut counts mails that travel without their
     * files.
     */
    data class Built(val mails: List<NetMail>, val leftOut: Int, val filesLeftOut: Int)

    /**
     * Builds the pack as copies of [mails], newest first, within [budget]. Mails whose files
     * don't fit travel without them, mails that don't fit at all are counted as left out.
     */
    fun build(mails: List<NetMail>, fromName: String, budget: Long = PACK_BYTES): Built {
        var used = 0L
        var leftOut = 0
        var filesLeft = 0
        val out = ArrayList<NetMail>()
        /**
         * Sorting newest first means that once the budget runs short, it is the older mails that
         * lose their files or stay out. Sizes are character counts plus a fixed overhead: 400 per
         * mail and 64 per file. A mail with a 10-character subject, a 90-character body, a
         * 20-character "to" and an empty "cc" costs 520.
         */
        val sorted = mails.sortedByDescending { it.sentAt }.map { m ->
            val textBytes = m.subject.length + m.body.length + m.to.length + m.cc.length + 400
            var filesBytes = 0L
            for (f in m.files) filesBytes += f.data.length + f.name.length + 64
            Triple(m, textBytes, filesBytes)
        }
        /**
         * A mail that doesn't fit doesn't end the loop, so a smaller, older mail after it can
         * still get in.
         */
        for ((m, textBytes, filesBytes) in sorted) {
            when {
                // The default budget is 24 × 1024 × 1024 = 25,165,824.
                used + textBytes + filesBytes <= budget -> {
                    out += m.copy(handover = fromName); used += textBytes + filesBytes
                }
                used + textBytes <= budget -> {
                    // keep the full text; files that don't fit are noted, not silently dropped
                    out += m.copy(body = m.body + filesNote(m), files = emptyList(), handover = fromName)
                    used += textBytes
                    filesLeft++
                }
                else -> leftOut++
            }
        }
        return Built(out, leftOut, filesLeft)
    }

    private fun filesNote(m: NetMail): String =
        "\n\n[Files not handed over: " + m.files.joinToString(", ") { it.name } + "]"

    /** Scan of the hub state for [loginId]'s open business. */
    fun openWork(st: HubState, loginId: String): OpenWork {
        val myGroups = st.groups.filter { loginId in it.members }
        val roleGroups = myGroups.filter { it.role }.map { it.address }.toSet()
        // Queue mails that arrived through a handover are not counted, so a received pack doesn't
        // show up as open work. Desk items count only for groups that have role set and include
        // this ID.
        return OpenWork(
            st.queue.count { it.recipient == loginId && it.mail.handover.isEmpty() },
            st.outside.filter { it.mail.from == loginId && it.state == "waiting" }
                .map { "\"${it.mail.subject.ifBlank { "(no subject)" }}\" to ${it.mail.to}" },
            st.outside.filter { it.mail.from == loginId && it.state == "failed" }
                .map { "\"${it.mail.subject.ifBlank { "(no subject)" }}\" to ${it.mail.to}" },
            st.desk.filter { it.answeredAt == 0L && it.group in roleGroups }
                .map { "\"${it.subject.ifBlank { "(no subject)" }}\" from ${it.from} to ${it.group}" },
            myGroups.map { it.address },
            st.groups.filter { it.head == loginId }.map { it.address },
            st.members.filter { it.approver == loginId }.map { it.loginId },
            st.members.find { it.loginId == loginId }?.standby ?: false
        )
    }

    /**
     * The successor's briefing. Empty sections are stated as "nothing open" so the successor
     * knows the check happened.
     */
    fun noteBody(
        title: String,
        address: String,
        fromName: String,
        toName: String,
        open: List<String>,
        notes: String,
        mails: Int,
        leftOut: Int,
        filesLeftOut: Int
    ): String = buildString {
        appendLine("$title for $address")
        appendLine()
        appendLine("Handed over by: $fromName")
        appendLine("Taken over by: $toName")
        appendLine()
        if (notes.isNotBlank()) {
            appendLine("Notes from $fromName:")
            appendLine(notes.trim())
            appendLine()
        }
        appendLine("Open work on this ID:")
        if (open.isEmpty()) {
            appendLine("Nothing open.")
        } else {
            for (item in open) appendLine("- $item")
        }
        appendLine()
        // A count of zero means no pack was built, so the left-out counts are not reported.
        if (mails > 0) {
            append(if (mails == 1) "1 message was" else "$mails messages were")
            append(" handed over; find them in the Handover folder.")
            if (leftOut > 0) append(" ${if (leftOut == 1) "1 older message" else "$leftOut older messages"} did not fit and stayed out.")
            if (filesLeftOut > 0) append(" ${if (filesLeftOut == 1) "1 message" else "$filesLeftOut messages"} came without their files.")
            appendLine()
        } else {
            appendLine("No handover pack was sent. Mail kept on this ID's own device stays there.")
        }
    }
}
