/*
 * Builds four fixed report templates, each a ShipReport with an id, title, blurb and an ordered
 * list of ReportField entries. Private helpers at the end set each field's FieldKind and fill in
 * defaults, so each template reads as a short list of calls. No template passes confirm or more,
 * so each keeps ShipReport's defaults of an empty string and false.
 */
package com.dalrerio.mail.vessel

/**
 * The report templates for a site: daily report, incident report, weekly
 * progress and stock.
 */
object SiteReports {

    /**
     * Template ids are distinct, and field ids are distinct within each template but repeat across
     * templates, such as done and remarks. Passing req = true by name skips the hint, which stays
     * empty.
     */
    val ALL: List<ShipReport> = listOf(
        ShipReport(
            "site_daily", "Daily report",
            "End of the day: work done, people, figures, issues and tomorrow's plan.",
            listOf(
                textField("date", "Date", "Today if blank"),
                numberField("staff", "Staff on duty"),
                lines("done", "Work done"),
                textField("figures", "Key figures", "Orders, output, sales, visits"),
                lines("issues", "Issues"),
                lines("plan", "Plan for tomorrow"),
                lines("remarks", "Remarks")
            )
        ),
        ShipReport(
            "site_incident", "Incident report",
            "As soon as it happens: what, where, who, and what was done.",
            listOf(
                time("when", "Time of incident", true),
                textField("where", "Where", req = true),
                lines("what", "What happened"),
                textField("people", "People involved"),
                textField("injuries", "Injuries or damage"),
                lines("action", "Action taken"),
                textField("reported", "Reported to")
            )
        ),
        ShipReport(
            "site_weekly", "Weekly progress",
            "Once a week: progress against plan, figures and what is needed.",
            listOf(
                textField("week", "Week", req = true),
                textField("progress", "Progress against plan", "For example 62% against 65% planned"),
                lines("done", "Done this week"),
                lines("next", "Next week"),
                lines("needs", "Needs from the head office", "Materials, people, approvals… one per line"),
                lines("remarks", "Remarks")
            )
        ),
        ShipReport(
            "site_stock", "Stock and supplies",
            "Stock on hand and what needs ordering.",
            listOf(
                lines("stock", "Stock on hand", "One item per line with its quantity"),
                lines("low", "Running low"),
                lines("order", "To order"),
                lines("remarks", "Remarks")
            )
        )
    )

    /**
     * Only this helper forwards carry, and no template here sets it, so every text field passes
     * false.
     */
    private fun textField(id: String, label: String, hint: String = "", req: Boolean = false, carry: Boolean = false) =
        ReportField(id, label, FieldKind.TEXT, hint, req, carry)

    /**
     * Passes four arguments, so the remaining ReportField parameters keep their own defaults.
     */
    private fun numberField(id: String, label: String, hint: String = "") =
        ReportField(id, label, FieldKind.NUMBER, hint)

    /**
     * Uses the same four-argument shape as numberField. Twelve of the fourteen multi-line fields
     * here pass no hint, so their hint stays empty.
     */
    private fun lines(id: String, label: String, hint: String = "") =
        ReportField(id, label, FieldKind.LINES, hint)

    /**
     * Every time field gets the same fixed hint. The only one, when, is made required through the
     * positional third argument.
     */
    private fun time(id: String, label: String, req: Boolean = false) =
        ReportField(id, label, FieldKind.TIME, "Local time, e.g. 0900 (today) or 2026-10-20 0900", req)
}
