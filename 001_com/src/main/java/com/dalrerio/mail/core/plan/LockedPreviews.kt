/*
 * Gives the two preview lines shown in place of a locked section, looked up by the section's
 * upper-case key. Two read-only tables hold the wording: one written for shipping and one in
 * ordinary words for other organisations, the second covering only some sections. A call to lines
 * picks the everyday table first for a non-shipping organisation, then the shipping table, and
 * otherwise builds a single line from the plan name. The maps are built once and never changed, so
 * any number of calls return the same lists.
 */
package com.dalrerio.mail.core.plan

/**
 * A preview of what a locked section does — two short lines, shown where the section would be.
 */
object LockedPreviews {

    /**
     * Keys are matched exactly and are case-sensitive, so "inbox" finds nothing and falls through
     * to the plan line. Each entry holds exactly two strings. Every key in EVERYDAY also appears
     * here, which is why this table alone can define the set of known sections.
     */
    private val LINES = mapOf(
        "INBOX" to listOf(
            "Every mailbox in one list, with Focused and Other.",
            "Search across accounts and the ship network at once.",
        ),
        "TEMPLATES" to listOf(
            "Noon report, port call, crew change and your own templates.",
            "Fields filled from the vessel's details and the date.",
        ),
        "CALENDAR" to listOf(
            "Invitations filed from mail with one tap; Accept, Tentative or Decline.",
            "Month, week and agenda in ship's time.",
        ),
        "FOLLOWUPS" to listOf(
            "Mail you sent that got no answer, promises you made, overdue acknowledgements.",
            "One list, oldest first.",
        ),
        "DESK" to listOf(
            "Mail to sales@, support@, ops@ and tech@ with a reply clock.",
            "Everyone sees who is answering, so a customer gets one reply.",
        ),
        "FILES" to listOf(
            "Every mail filed by itself under its client, project, order or ship.",
            "One page each, with what is waiting on you on top.",
        ),
        "REFERENCES" to listOf(
            "Every mail that matters carries an ID like ABC/OPS/26/000123.",
            "Replies keep the ID; the register shows the whole exchange.",
        ),
        "ACKS" to listOf(
            "Ask the crew or a department to confirm a circular was read and understood.",
            "A matrix of who answered, reminders and escalation.",
        ),
        "REGISTER" to listOf(
            "The correspondence register: what went out, what came in, by reference.",
            "Export for an audit or a handover.",
        ),
        "MARINE" to listOf(
            "Noon reports and statements of facts read from the mail into registers; CSV out.",
            "A laytime statement from the SOF, and two versions of a clause compared.",
        ),
        "SANCTIONS" to listOf(
            "Screens parties, vessels and ports against the official lists, offline.",
            "Lists update by themselves when the link allows.",
        ),
        "DEPARTMENTS" to listOf(
            "Departments, positions and who holds them; admins per department.",
            "Two-person rule for records disposal.",
        ),
        "NETWORK" to listOf(
            "Login IDs for the crew or staff on your own Wi-Fi, no internet needed.",
            "Outside mail leaves only with the Master's or administrator's approval.",
        ),
        "FLEET" to listOf(
            "Each vessel's daily status in one dashboard at the office.",
            "Overdue reports stand out.",
        ),
        "DIRECTOR" to listOf(
            "Every office of the company in one console: people, seats, outside mail and problems.",
            "Approve outside mail and stop or resume IDs at any office.",
        ),
        "FLEET_SCREENING" to listOf(
            "Each vessel's noon and other reports checked in one pass at the office.",
            "Missing or late reports stand out.",
        ),
        "AI" to listOf(
            "Summaries, drafts and translation with your own Claude key.",
            "Nothing is sent, moved or deleted without your tap.",
        ),
        "ASSIST" to listOf(
            "Ask about your mail in plain words; Claude searches and reads it for you.",
            "Every change stops at a card you press.",
        ),
        "BRIEF" to listOf(
            "The day's new mail, sorted: what needs you first, then the rest.",
            "With your own Claude key; nothing is sent without your tap.",
        ),
        "STATEMENTS" to listOf(
            "Bank and card statements found in the mail, in one list.",
            "New ones are counted beside the menu item.",
        ),
        "SHIP" to listOf(
            "The ship's particulars, ship's time, who sends as which rank and the report lists.",
            "Noon, arrival and departure reports from one page.",
        ),
        "HELP" to listOf(
            "Every error has an ID and a page that says what to do.",
            "Support reads the ID, not your mail.",
        ),
    )

    /**
     * The same idea, in ordinary words, for an organisation that does not run ships. Only some
     * sections have such lines; the rest fall back to [LINES].
     */
    private val EVERYDAY = mapOf(
        "INBOX" to listOf(
            "Every mailbox in one list, with Focused and Other.",
            "Search across accounts and the office network at once.",
        ),
        "TEMPLATES" to listOf(
            "Quotation, order, follow-up and your own templates.",
            "Fields filled from your organisation's details and the date.",
        ),
        "CALENDAR" to listOf(
            "Invitations filed from mail with one tap; Accept, Tentative or Decline.",
            "Month, week and agenda in local time.",
        ),
        "FILES" to listOf(
            "Every mail filed by itself under its client, project or order.",
            "One page each, with what is waiting on you on top.",
        ),
        "ACKS" to listOf(
            "Ask the staff or a department to confirm a circular was read and understood.",
            "A matrix of who answered, reminders and escalation.",
        ),
        "MARINE" to listOf(
            "Daily reports and time logs read from the mail into registers; CSV out.",
            "Two versions of a contract compared.",
        ),
        "NETWORK" to listOf(
            "Login IDs for the staff on your own Wi-Fi, no internet needed.",
            "Outside mail leaves only with the administrator's approval.",
        ),
        "FLEET" to listOf(
            "Each branch's or site's daily status in one dashboard at the head office.",
            "Late or missing statuses stand out.",
        ),
        "FLEET_SCREENING" to listOf(
            "The same report from every branch or site checked in one pass.",
            "Missing or late reports stand out.",
        ),
        "SHIP" to listOf(
            "The site's details, local time, who sends under which position and the report lists.",
            "Daily, incident and weekly reports from one page.",
        ),
    )

    /**
     * Two short lines for a section. A non-shipping organisation gets the everyday lines where
     * there are any; an unknown section gets a single line naming the plan it comes with.
     */
    fun lines(area: String, plan: String, shipping: Boolean = true): List<String> {
        // The flag defaults to true, so a caller that leaves it out gets the shipping wording even
        // for a section that has everyday lines.
        if (!shipping) {
            // The return inside let leaves lines itself, not just the lambda. When the key is
            // absent, the safe call yields null and control falls through to the shipping table.
            // For example, "DESK" with shipping false has no everyday entry, so it gets the
            // shipping lines for DESK, while "SHIP" with shipping false gets the site wording.
            EVERYDAY[area]?.let { return it }
        }
        // The plan name is used only in this fallback, and it is inserted as given. An unknown key
        // such as "XYZ" with plan "Pro" gives the single line "Included from the Pro plan.", so
        // callers cannot rely on always getting two lines.
        return LINES[area] ?: listOf("Included from the $plan plan.")
    }

    /**
     * The getter reads the shipping table's keys on each access, and since the everyday keys are a
     * subset of them, the set names every section with its own preview text. Sections that only
     * reach the plan-name fallback are never in it.
     */
    val areas: Set<String> get() = LINES.keys
}
