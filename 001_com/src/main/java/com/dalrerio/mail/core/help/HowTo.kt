/*
 * Holds a fixed set of help examples, each pairing a title with an ordered list of plain-text
 * steps. The data sits in one Kotlin object, so the list is built once, on the first access to the
 * object, and the same list is returned on every later read. Nothing here changes after it is
 * built, and no method must be called first: a caller reads examples and shows each entry's title
 * and steps in list order. The strings are shown text, not keys. Menu paths are written with › and
 * the AI actions with ✦ inside the text itself, and nothing parses or checks them.
 */
package com.dalrerio.mail.core.help

/**
 * "How to" examples for the Help page: short step lists, on the tablet and
 * on the PC. Pure data.
 */
object HowTo {
    /**
     * One help entry. The steps are read in list order, as the old-mail import example shows by
     * numbering its Step 1 and Step 2 inside the strings. As a data class it gets equals,
     * hashCode, toString and copy from both fields, so two entries with the same title and the
     * same steps in the same order compare equal. Nothing checks that a title is non-empty or that
     * steps has at least one item. Which device an entry covers is not a field: it appears only as
     * text, for example "(PC)" in a title or "PC:" and "Tablet:" at the start of a step.
     */
    data class Example(val title: String, val steps: List<String>)

    /**
     * Seventeen entries in the order written, from the two-profile setup down to the monthly AI
     * cap. A reader that keeps this order gets the same sequence each time. Each entry has between
     * two and five steps. The clause comparison, the approval-queue summary, the meeting reply and
     * the slow-link entry have two each, and the profile entry has five. The declared type is a
     * read-only List, so callers cannot add or remove entries through it. Titles happen to be
     * distinct, but nothing enforces this, so a duplicate added later would be kept and shown
     * twice. Quotes inside steps are escaped with a backslash, and the trailing commas let an
     * entry or step be added without editing the line before it.
     */
    val examples = listOf(
        Example(
            title = "Two profiles on one PC or tablet (a demo and the real one)",
            steps = listOf(
                "Set the demo up and use it as long as you like.",
                "Settings › Setup and profile › Profiles: type a name under \"Keep this profile as\" (for example Demo) and press \"Start another profile\". The admin code is asked.",
                "Eagle Mail closes. Open it again from the Start menu (or the app icon): the setup wizard begins for the real profile.",
                "To go back, the same card shows \"Open Demo\". The profile you leave keeps its mail settings, records and keys.",
                "On the PC, a profile folder changed outside the app is reported at the next start and needs the admin code to continue.",
            ),
        ),
        Example(
            title = "A rule from plain words",
            steps = listOf(
                "Rules and sweep › \"A rule in plain words\": type \"flag mail from the agent with invoice in the subject\" and press \"Build the rule\".",
                "The rule wizard opens filled in: from contains \"agent\", subject contains \"invoice\", action Flag. Check it and save.",
                "Other sentences that work: \"move newsletters to Later\", \"mark mail from the charterer as important\", \"delete mail with unsubscribe in it\".",
                "If the words cannot be read, \"✦ Ask Claude\" sends only the sentence (never your mail) and fills the wizard the same way.",
            ),
        ),
        Example(
            title = "A date from a mail into the calendar",
            steps = listOf(
                "Open a mail that says \"ETA Singapore 14 March 0600 LT\" or \"survey booked for Tuesday 10:00\".",
                "Under the mail, a chip reads \"Add ETA Singapore · Sat 14 Mar 06:00\". One press makes the calendar entry (on the tablet, the device calendar opens filled in).",
                "A sentence the rules cannot place (\"end of next week\") shows \"✦ Read the date with Claude\"; only that sentence is sent.",
            ),
        ),
        Example(
            title = "The attachment checked against the mail (PC)",
            steps = listOf(
                "Open a mail with an invoice attached (Word, Excel, CSV or text).",
                "If the vessel name, the invoice number or an amount in the file differs from the mail, a red card lists each difference before you file or forward it.",
                "\"✦ Explain the difference\" sends only the lines that differ. A PDF cannot be read on the PC; \"✦ Check the PDF against the mail with Claude\" sends the PDF whole, after the preview.",
            ),
        ),
        Example(
            title = "A noon report into the register",
            steps = listOf(
                "Open the day's noon report mail (subject contains \"noon\"). Under it: \"Add to the noon reports\".",
                "A review opens with every field as read: date, position, course, speed, distance, to go, ETA, ROB fuel, diesel, FW, consumption, weather, remarks. Correct anything, then \"Add to the register\".",
                "Work › Noon reports and SOF lists the rows; \"Export CSV\" saves them for the office. A report in an unusual layout can be pasted there and read with Claude on a tap.",
            ),
        ),
        Example(
            title = "A statement of facts and the laytime statement",
            steps = listOf(
                "Open the SOF mail (subject \"Statement of facts\", \"SOF\", \"time sheet\" or \"port log\"). Under it: \"Read the SOF events\".",
                "Each dated and timed line becomes an event (\"12/03/2026 06:00 NOR tendered\"); stoppages such as rain or waiting are marked. Drop a line that is not an event, then \"Save the SOF\".",
                "Work › Noon reports and SOF › SOF and laytime: open the SOF, press \"Take NOR and completion from this SOF\", type the charter-party terms (laytime allowed 72 hours, turn time 6, demurrage 15000 per day, despatch blank for half) and press \"Draft the statement\".",
                "The statement shows time used, time excepted, and demurrage or despatch; \"Export PDF\" or \"Put in a new mail\". It is a draft on the terms typed; the charter party and the signed SOF decide.",
            ),
        ),
        Example(
            title = "Two versions of a clause compared",
            steps = listOf(
                "Work › Noon reports and SOF › Clauses: paste their version on the left and ours on the right, press \"Compare\".",
                "Each clause that changed, was added or removed is listed with both wordings. \"✦ Explain with Claude\" says what each change does in plain words; the wording itself is what binds.",
            ),
        ),
        Example(
            title = "A sanctions hit explained",
            steps = listOf(
                "A hit on the Sanctions page, in a mail or in the approval queue shows \"✦ Explain the hit\": why the names may be the same, what in the list entry tells a different party apart, and what to check next. Only the party and the list entry are sent, never the mail.",
                "\"✦ Draft a request for their details\" writes a courteous mail asking the counterparty for full legal name, registered address, registration number, IMO and flag, and beneficial owner, without naming any list. It opens as a new mail for you to send or not.",
                "Claude never says a party is or is not sanctioned. The official list page and your recorded decision do.",
            ),
        ),
        Example(
            title = "Three lines on a mail waiting for approval",
            steps = listOf(
                "On the Master's or the office admin's approval queue, each waiting mail has \"✦ Three lines on this mail\": what it says, what it commits the company to, and what to check before approving.",
                "Approve and send, or return it with a note, exactly as before; the lines only help you read faster.",
            ),
        ),
        Example(
            title = "A new look: theme, lettering and corners",
            steps = listOf(
                "PC: View › Appearance on the toolbar, or Settings › Appearance. Tablet: Settings › Appearance.",
                "Pick one of 17 themes in three families (Professional, Bold and Calm), or press \"Surprise me\". Then choose light or dark, the lettering (modern or classic), the corners (round, soft or sharp), plain or tinted surfaces and the gradient strip.",
                "High contrast, text size and reduce motion are on the same page. Bridge night keeps the red night view for the bridge whatever theme is chosen.",
            ),
        ),
        Example(
            title = "The toolbar",
            steps = listOf(
                "PC: the toolbar under the top bar has tabs. Home holds New mail, Reply, Reply all, Forward, Archive, Delete, Move to, Flag, Unread, Snooze, Print and Refresh; they light up when a mail is open.",
                "Organise opens rules, templates, tasks, notes, follow-ups, calendar and people. Ship (ship and marine profiles) opens references, the register, acknowledgements, marine, sanctions, certificates, network, fleet and records. View has Appearance, Bridge night, light and dark. AI shows once AI is set up. Help has Help, keyboard keys, About and Licence.",
                "The arrow on the right folds the toolbar to its tabs. Tablet: an open mail has its own toolbar: Archive, Delete, Star, Unread, Snooze, Lock, Rule and Block.",
            ),
        ),
        Example(
            title = "Old mail from Outlook or Thunderbird",
            steps = listOf(
                "PC: Accounts › Import old mail. Tablet: Settings › Import old mail.",
                "Step 1: choose the file: an Outlook .pst, an .mbox archive (Thunderbird, Apple Mail, Gmail Takeout) or a single .eml. Step 2: choose the account it goes to, then Import.",
                "Mail is filed on that account's server under Imported, each old folder as its own folder, so it is searchable on every device. Running it again files nothing twice. A big .pst is best imported in port, on shore Wi-Fi.",
            ),
        ),
        Example(
            title = "Answering a meeting invitation",
            steps = listOf(
                "Open the invitation mail. The calendar bar shows the event with Accept, Tentative and Decline.",
                "Your answer goes back to the organiser as a standard calendar reply (it shows as accepted or declined in Outlook, Gmail or Zoho), and the event is filed in your calendar.",
            ),
        ),
        Example(
            title = "Spelling before you send",
            steps = listOf(
                "Under the message box a line says \"Spelling looks right\" or how many words to check. It is checked on the device itself; nothing is sent anywhere.",
                "Press \"Check spelling\": each word shows suggestions to tap, Ignore (this mail only) and Add to dictionary (kept on this device).",
                "British and American spellings are both accepted, with shipping words such as demurrage, laytime and bunkering. Words in capitals (ETA, MARPOL), numbers, addresses, links and quoted lines are left alone.",
            ),
        ),
        Example(
            title = "Zoho or Yahoo calendar in Eagle Mail",
            steps = listOf(
                "Calendar › \"Sync server calendars\" (tablet: \"Sync calendars\" at the top). It signs in with the same app password as the mail and reads every event calendar, from a month back to a year ahead. It runs only when you press it, to save data.",
                "Synced events show with their calendar's colour. Changing one on the PC saves it on the server too; deleting one deletes it there. A repeating event is changed in Zoho's or Yahoo's own calendar.",
                "An event made in Eagle Mail has \"Copy to <account> calendar\". Gmail's calendar is not offered: Google allows it only with a Google sign-in.",
            ),
        ),
        Example(
            title = "Saving data on a slow link",
            steps = listOf(
                "Mail traffic is compressed automatically where the server offers it (Gmail does), often halving it.",
                "If the link drops while an attachment is saving, press Save again: it carries on from the last piece instead of starting over.",
            ),
        ),
        Example(
            title = "A monthly cap on AI (tablet and PC)",
            steps = listOf(
                "AI settings › Monthly cap: type the most AI may spend in a month without a tap (5 US dollars by default; empty for no cap). It asks for your authenticator code.",
                "When the month reaches it, notes as a mail opens, the brief and fleet screening wait until next month. Every button you tap still works.",
                "AI settings › Ask Eagle model: the assistant can use the stronger model while drafting stays on the fast one.",
            ),
        ),
    )
}
