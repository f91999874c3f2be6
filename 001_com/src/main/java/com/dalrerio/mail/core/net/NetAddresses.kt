package com.dalrerio.mail.core.net

/**
 * Addressing helpers for the network UI: logins and group addresses are compared by the
 * part before "@", lowercased.
 */
object NetAddresses {

    /** Bare login or group address → full address "…@network" for display and copying. */
    fun addressOf(login: String, network: String): String =
        if (login.contains('@') || network.isEmpty()) login else "$login@$network"

    /** "logins1, logins2" → "full addresses, joined". */
    fun addressesOf(list: String, network: String): String =
        logins(list).joinToString(", ") { addressOf(it, network) }

    /** A list of recipients → lowercased bare logins. */
    fun logins(list: String): List<String> = list
        .split(',', ';')
        .map { it.trim().substringBefore('@').lowercase() }
        .filter { it.isNotEmpty() }

    /**
     * Who to show in the reader line: for a message from a group the address is group@network,
     * and in brackets the login as whose name it was posted; otherwise the plain sender full address.
     */
    fun fromLine(m: NetMail, network: String): String =
        if (m.asGroup.isEmpty()) addressOf(m.from, network)
        else "${addressOf(m.asGroup, network)} (${m.from})"

    /**
     * Where an answer to [m] goes: the "To" prefill and the copies.
     *  incoming=false (our own message in the sent list): again the audience as-is
     *  (all=false — the recipients alone, all=true — plus the copies).
     *  incoming=true: plain — to the sender's group (or the sender); all — also to the
     *  recipients/copies, except me and the group.
     */
    fun replyTargets(m: NetMail, incoming: Boolean, all: Boolean, me: String, network: String): Pair<String, String> {
        if (!incoming) {
            // A copy in the sent list: reply → the addressees, reply-all → them plus the copies.
            return addressesOf(m.to, network) to
                if (all) addressesOf(m.cc, network) else ""
        }
        // For a group incoming message, "back to the group" above all; a personal one — to its sender.
        val back = (m.asGroup.ifEmpty { m.from }).lowercase()
        // A plain reply carries no copies.
        if (!all) return addressOf(back, network) to ""
        // Bare lowercased login, so "Me@net" still matches "me" in the lists.
        val your = me.substringBefore('@').lowercase()
        // For a group message the "To" goes to the group, so the person who posted joins the
        // copies.
        val people = logins(m.to) + logins(m.cc) +
            (if (m.asGroup.isEmpty()) emptyList() else listOf(m.from.lowercase()))
        // distinct keeps first-seen order; dropping me and the main target keeps the copies from
        // echoing either. Example: to "Ann@x, me", cc "ann", group "dev", from "bob" gives [ann,
        // bob].
        val rest = people.distinct().filter { it != your && it != back }
        return addressOf(back, network) to rest.joinToString(", ") { addressOf(it, network) }
    }

    /**
     * Automatic "sign-as-group" for the answer: if the message was addressed to or sent by a
     * group from [mayUse] whose role allows it, answer as that group.
     */
    fun replyAsGroup(m: NetMail, incoming: Boolean, mayUse: List<GroupInfo>): String {
        if (!incoming) return m.asGroup  // in the sent list — answer like the original
        val recipients = logins(m.to) + logins(m.cc)
        val fromGroup = m.asGroup.lowercase()
        // An empty asGroup adds no entry to the list.
        val hereGroups = recipients + listOfNotNull(fromGroup.ifEmpty { null })
        // The first qualifying group in mayUse order wins; empty when none qualifies.
        return mayUse.firstOrNull { it.role && hereGroups.contains(it.address.lowercase()) }?.address ?: ""
    }
}
