/*
 * Holds fixed compliance reference text as immutable values inside one singleton object, with no
 * methods and no state beyond these constants. The policy guidance is grouped as titled sections
 * of bullet points, while the EOCN steps are a flat list of strings. A short note introduces a
 * longer sample warranty paragraph, and the note and the sample are separate strings. All values
 * are created once, when the object is first accessed, and nothing here changes them afterwards.
 */
package com.dalrerio.mail.core.sanctions

/**
 * Static compliance reference content: policy points, EOCN steps and a sample
 * sanctions warranty.
 */
object ComplianceGuide {

    /**
     * Pairs one heading with its ordered bullet points. Because it is a data class, two sections
     * with the same title and the same points compare as equal.
     */
    data class Section(val title: String, val points: List<String>)

    /**
     * Holds four sections in a set order: screening every party, choosing lists, red flags, then
     * recording the decision. Each section carries three points. The points are written as full
     * sentences, so a caller can show them as they are, without extra punctuation.
     */
    val POLICY: List<Section> = listOf(
        Section(
            "Screen every party, not just the buyer",
            listOf(
                "For each stem, screen the buyer, the party that pays, the ultimate (beneficial) owner, the vessel and its IMO number, the registered owner, the technical and commercial managers, and the flag state.",
                "Screening only the buyer is the commonest failure. The money and the vessel often trace back to a different party.",
                "Use the guided stem screening so every party is checked and recorded in one go."
            )
        ),
        Section(
            "Check the lists that apply to you",
            listOf(
                "UN, OFAC (United States), UK and EU are built in. The UAE's own Local Terrorist List is available as an extra source.",
                "The official lists on the regulator's own website always take precedence over anything held in the app.",
                "Keep the lists up to date. A match against an old list is not a clearance."
            )
        ),
        Section(
            "Watch for the red flags",
            listOf(
                "AIS gaps or manipulation, ship-to-ship transfers at anchorages, frequent flag changes, unknown insurers and inconsistent papers all point to evasion.",
                "The app holds no live AIS or ownership data. Answer the red-flag checklist from your own vessel-tracking and ownership sources.",
                "A paid vessel-intelligence feed (for example Windward, Pole Star, Kpler or LSEG World-Check) is needed for live AIS and ownership checks."
            )
        ),
        Section(
            "Record and decide",
            listOf(
                "Keep a dated record of every stem screened, the lists used and what was decided. Export the per-stem PDF for your compliance file.",
                "If anything matches or a red flag shows, do not proceed. Check the official list, take compliance or legal advice, and record the decision.",
                "Appoint a compliance officer who signs off stems and keeps the records."
            )
        )
    )

    /** UAE EOCN steps. */
    val EOCN: List<String> = listOf(
        "Register for the UAE EOCN Notification Alert System (NAS) to receive new listings, re-listings and de-listings by email. This is separate from goAML.",
        "Targeted financial sanctions apply to everyone in the UAE. If a party matches a UN or UAE Local List entry, freeze any funds and file the report with EOCN within two business days.",
        "The framework is the UAE AML law (Federal Decree-Law and the Cabinet decisions under it). Confirm the current steps on the official EOCN portal."
    )

    /**
     * Built from string pieces joined with plus signs. Each piece except the last ends in a space,
     * so the words do not run together at the joins. The result is one paragraph with no line
     * breaks, and its last sentence says that the warranty text is a plain sample rather than a
     * copy of the clause.
     */
    val WARRANTY_NOTE =
        "BIMCO's Bunker Terms 2018 include a sanctions clause (clause 12) under which each " +
        "party warrants it is not a sanctioned party and will not expose the other to " +
        "sanctions, with a right to suspend or terminate. The exact wording is BIMCO's own. " +
        "Below is a plain sample you can adapt with your lawyer, not a copy of the BIMCO clause."

    /**
     * Line breaks are written into the text with a newline escape at about a fixed width. A double
     * newline leaves a blank line between paragraphs, and the quotes around the defined term are
     * escaped. The text therefore keeps this layout wherever it is copied unchanged.
     */
    val WARRANTY_TEMPLATE =
        "Sanctions warranty (sample — adapt with legal advice)\n\n" +
        "Each party warrants that, at the date of this contract and for its duration, neither it nor its\n" +
        "owners, managers, the vessel, its registered owner or the party paying is a Sanctioned Party, and\n" +
        "that performance of this contract will not expose the other party to any sanction under the\n" +
        "measures of the United Nations, the United Arab Emirates, the United States (OFAC), the United\n" +
        "Kingdom or the European Union.\n\n" +
        "Each party will promptly provide the information the other reasonably needs to screen the vessel\n" +
        "and the parties to this contract.\n\n" +
        "If a party or the vessel becomes a Sanctioned Party, or performance would breach any such measure,\n" +
        "the other party may suspend performance and, if the position is not cured within a reasonable time,\n" +
        "terminate this contract, without liability for doing so.\n\n" +
        "\"Sanctioned Party\" means any person, entity or vessel that is listed under, owned or controlled by\n" +
        "a party listed under, or acting for a party listed under, the measures named above."
}
