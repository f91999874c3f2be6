/*
 * Keeps the app's release history as a fixed, in-code list of Release values, plus a short list of
 * Planned features, all built once when the object is first used. Each private builder puts
 * together one release from literal lists of user-facing lines, then hands them with a version
 * string, a build number and a month label to the Release constructor. HISTORY calls every builder
 * in the order the entries appear, and nothing sorts that list afterwards. buildShown is the only
 * logic: it picks the build number a screen shows for an entry, and uses the running build only
 * for the entry whose version equals the running version exactly. Nothing here reads files, the
 * network or settings, so changing the history means editing this code.
 */
package com.dalrerio.mail.about

/** The story of Eagle Mail, in plain words, newest first. Version, build number and date travel
 *  together so each entry stands on its own. */
object ReleaseNotes {

    /**
     * Evaluated once, when the object is first accessed. Each of the 43 private builders below is
     * called exactly once, here and nowhere else. The order is that of this literal, so a new
     * release's builder goes at the top to keep the list newest first. Build numbers are no sort
     * key: they fall from 318 down the list, but 1.6.0, 0.11.0 and the single-line entries 0.9.0
     * to 0.2.0 carry 0, while 0.10.0 has 25 and 0.1.0 has 9. Each version string appears once,
     * which buildShown relies on, since it matches by plain string equality.
     */
    val HISTORY: List<Release> = listOf(
        buildRelease1_6_0(),
        buildRelease1_5_9(),
        buildRelease1_5_8(),
        buildRelease1_5_7(),
        buildRelease1_5_6(),
        buildRelease1_5_5(),
        buildRelease1_5_4(),
        buildRelease1_5_3(),
        buildRelease1_5_2(),
        buildRelease1_5_1(),
        buildRelease1_5_0(),
        buildRelease1_4_3(),
        buildRelease1_4_2(),
        buildRelease1_4_1(),
        buildRelease1_4_0(),
        buildRelease1_3_0(),
        buildRelease1_2_5(),
        buildRelease1_2_4(),
        buildRelease1_2_3(),
        buildRelease1_2_1(),
        buildRelease1_2_0(),
        buildRelease1_1_0(),
        buildRelease1_0_2(),
        buildRelease1_0_1(),
        buildRelease1_0_0(),
        buildRelease0_22_0(),
        buildRelease0_21_0(),
        buildRelease0_20_0(),
        buildRelease0_19_0(),
        buildRelease0_17_0(),
        buildRelease0_16_0(),
        buildRelease0_15_0(),
        buildRelease0_14_0(),
        buildRelease0_13_0(),
        buildRelease0_12_0(),
        buildRelease0_11_0(),
        buildRelease0_10_0(),
        buildRelease0_9_0(),
        buildRelease0_8_0(),
        buildRelease0_7_0(),
        buildRelease0_5_0(),
        buildRelease0_2_0(),
        buildRelease0_1_0(),
    )

    /** Features planned for a later version. */
    val PLANNED: List<Planned> = listOf(
        Planned("Mac version", "Eagle Mail for Mac, on the same shared engine as Windows and the tablet."),
    )

    /** The build number to show for [r]. When the running version matches [r]'s version and the
     *  running build is above 1, the running build is shown; otherwise the entry's own build. */
    fun buildShown(r: Release, runningVersion: String, runningBuild: Int): Int =
        if (r.version == runningVersion && runningBuild > 1) runningBuild else r.build

    /**
     * Builds the top entry of HISTORY, the only entry with highlights and fixes whose own build is
     * 0. What a screen shows for it therefore depends on buildShown. With running version "1.6.0"
     * and running build 320, the result is 320. With running build 1 or 0, or any other running
     * version, the entry's own 0 comes back unchanged.
     */
    private fun buildRelease1_6_0(): Release {
        // Five full sentences, passed to Release exactly as written. Nothing here trims, joins,
        // wraps or translates them, so any wording change is made in this literal.
        val items = listOf(
            "Phone: Eagle Mail on an Android phone, with a bar for Home, Mail, Calendar, Tasks or Network and More, a search bar on the mail list, and Reply along the bottom of an open mail; the owner key stays on the tablet or PC",
            "Crew change on ships, staff handover in offices: when the person in a post changes, the Master or admin hands the login ID to the next person in three steps. The old login closes, the open work is listed in a handover note, and the person leaving can send their mail and notes first with Hand over my desk",
            "Export to spreadsheet on a file's page: the file's mail, and for a ship its laytime clocks and stoppages, as an Excel file for your other systems (PC, tablet and phone)",
            "Everyday names for offices outside shipping: daily reports and time logs, sites, branches, staff and positions, with every feature still there",
            "New price list",
        )
        // Four short headings for the same release, each summing up an item above. They are
        // separate literal text, so rewording an item leaves its heading as it was, and the two
        // must be edited together.
        val highlights = listOf(
            "Phone layout for Android phones",
            "Crew change and staff handover",
            "Export to spreadsheet",
            "Everyday names for offices outside shipping",
        )
        // Two lines. "New price list" appears both here and as the last item, because the three
        // lists are independent and nothing compares or removes repeats between them.
        val fixes = listOf(
            "New price list",
            "Quick replies from the offline AI no longer show an opening line or numbers as a reply",
        )
        // The first two positions are the ones buildShown reads as version and build. The version
        // must be spelled exactly as the runningVersion passed to buildShown: == on strings means
        // "1.6" or "v1.6.0" would never match "1.6.0". The remaining four arguments follow in the
        // same order in every six-argument call in this object.
        return Release("1.6.0", 0, "November 2026", items, highlights, fixes)
    }

    /**
     * Release 1.5.9 carries build 318, the highest non-zero build in HISTORY. Traced through
     * buildShown: running "1.5.9" at build 320 shows 320, running "1.5.9" at build 1 shows 318,
     * and running "1.6.0" at any build also shows 318 for this entry.
     */
    private fun buildRelease1_5_9(): Release {
        // Four items. Characters such as the › separator are ordinary string content; nothing in
        // this object escapes or formats them before they reach Release.
        val items = listOf(
            "PC: the first full update that installs in place: a PC on 1.5.8 takes 1.5.9 with Update now and Restart now, with no installer, no Windows permission prompt and no uninstall; Go back stays in About and updates",
            "PC: Help › Policies, the written policies, the same as on the tablet",
            "PC: Sanctions screening shows the same notice as the tablet",
            "Screens, help pages, the user manual and What's new are shorter: they say what each feature does and how to use it",
        )
        // Two highlights against four items; the lists need not be the same length, and no code
        // here checks that they match.
        val highlights = listOf(
            "Full update in place from 1.5.8, no installer",
            "Policies page on the PC",
        )
        // Two fixes lines. Each restates an item in shorter words, and is kept as its own literal.
        val fixes = listOf(
            "Shorter screen texts, help pages and manual",
            "Sanctions notice on the PC",
        )
        // Six-argument call with build 318. Because the version here is "1.5.9", the running build
        // replaces 318 only when the app reports that same version string and a build above 1.
        return Release("1.5.9", 318, "November 2026", items, highlights, fixes)
    }

    /**
     * Release 1.5.8 with build 316. Its entry sits second below the top, so the list order and the
     * falling builds agree from here down to 0.12.0.
     */
    private fun buildRelease1_5_8(): Release {
        // Six items, the largest items list among the six-argument releases at the top of the
        // history, after 1.5.6 with eight, 1.5.5 and 1.5.4 with nine, and 1.5.3 with eleven.
        val items = listOf(
            "PC: updates install in place, never an uninstall: big changes arrive as a full update that builds the new version next to the old one, with Go back in About and updates and an automatic return after three failed starts",
            "PC: About and updates shows the installed (installer) version, which picks the small update to take",
            "PC: a cancelled or refused installer now says why on the next start",
            "Setup helper: a Your licence step that says which licence fits an office, a fleet, a vessel or a person, and opens Apply for a licence filled in, PC and tablet",
            "Apply for a licence: a hint under the ship's mail domain, and a warning when the domain looks like a shared satellite mail service, PC and tablet",
            "What's new shows the build number of the version running",
        )
        // Four highlights, one for each of the first four items in the same order; the last two
        // items have no heading of their own here.
        val highlights = listOf(
            "Updates install in place, with Go back",
            "Installed version shown in About and updates",
            "Setup helper: which licence fits, Apply filled in",
            "Ship mail domain hint and satellite mail warning in Apply",
        )
        // Three fixes. The last one restates the last item, again as separate text, so a reword
        // must touch both lists.
        val fixes = listOf(
            "A cancelled or refused installer is explained on the next start",
            "The renewal box in Apply for a licence has a label for screen readers",
            "What's new shows the build number",
        )
        // Build 316 is what buildShown returns for this entry whenever the running version differs
        // from "1.5.8", or when the running build is 1 or lower. For example, running "1.5.9" at
        // build 318 still shows 316 here.
        return Release("1.5.8", 316, "November 2026", items, highlights, fixes)
    }

    /**
     * Release 1.5.7 with build 305, three items and two highlights. It is the only release in
     * HISTORY that passes an explicit empty fixes list.
     */
    private fun buildRelease1_5_7(): Release {
        // Three items, each a full sentence; the first two are long lines that any display must be
        // able to wrap.
        val items = listOf(
            "Apply for a licence: a step-by-step application on the Licence page that checks each answer at its field and prepares the mail to the seller, PC and tablet",
            "For the seller: licence applications arrive by mail with an alert, each with a signal light, a summary, the pro forma invoice with GST and a payment check before the licence can be signed",
            "Pro forma invoices and the printable application form as PDF, made on the device",
        )
        // Two highlights, matching the first two items; the third item has no heading.
        val highlights = listOf(
            "Apply for a licence, step by step",
            "Seller: applications, pro forma, payment check, sign and send",
        )
        // emptyList() fills the sixth position with a list of size zero. Code reading this entry's
        // fixes gets an empty list rather than null, and iterating it does nothing.
        return Release("1.5.7", 305, "November 2026", items, highlights, emptyList())
    }

    /**
     * Release 1.5.6 with build 299. It has eight items, four highlights and two fixes.
     */
    private fun buildRelease1_5_6(): Release {
        // Eight items. "140 %" inside one of them is plain text in the string; nothing here parses
        // or formats numbers out of these lines.
        val items = listOf(
            "A crash is written down with the last screens opened and the last confirmations, and Troubleshooting offers to send that report with one tap, PC and tablet",
            "Early updates: a switch under About and updates (PC) and What's new (tablet) that takes each new version a day before everyone else, for the company's own devices",
            "Every build now installs over data written by every earlier version and checks that accounts, settings, notes and the look survive, on PC and tablet",
            "The tablet gets the same screen robot as the PC: every screen and button is opened and pressed in the build, at normal and large text",
            "A parity check in the build: a feature on one device must be on the other, or say why",
            "Design rules written down in one place; the robots check 140 % text and contrast on both devices",
            "A 15-minute real-device check sheet for each release",
            "Tablet: unreachable leftover code from before 1.5.1 removed",
        )
        // Four highlights for eight items, so several items are folded under one heading or left
        // without one.
        val highlights = listOf(
            "Crash report with last actions, one tap to send",
            "Early updates switch for the company's own devices",
            "Upgrade test over every earlier version's data",
            "Tablet screen robot and PC-tablet parity check in every build",
        )
        // Two fixes. The second one has no item counterpart, so the fixes list is not a subset of
        // the items.
        val fixes = listOf(
            "Old tablet code that no screen could reach removed",
            "Device codes no longer mentioned in AI setup prompts, backups or passkey requests",
        )
        // Build 299 sits between 305 above and 276 below. With running "1.5.6" at build 300,
        // buildShown would show 300 here instead.
        return Release("1.5.6", 299, "October 2026", items, highlights, fixes)
    }

    /**
     * Release 1.5.5 with build 276, nine items, five highlights and four fixes.
     */
    private fun buildRelease1_5_5(): Release {
        // Nine items, tied with 1.5.4 for the most among the releases that also carry highlights
        // and fixes, after 1.5.3 with eleven.
        val items = listOf(
            "Enterprise: several offices under one Director: each office's Master PC reports to the Director's console, and the Director approves or returns outside mail and stops or resumes IDs at any office",
            "Setup helper: a checklist for your profile, ticked from your real settings, each row opening its screen; on Home until all is done",
            "User manual with step-by-step setup for the office and ship network, screening and every feature; PC: Help › User manual",
            "An update notice once a day when a new version is on the website",
            "PC: Fleet screening and the Ship page (who sends, who gets each report, report forms), the same as on the tablet",
            "Tablet: Director view of all offices",
            "Old device codes, office file and remote setup removed from every screen; licences, pricing and passkeys explained the new way",
            "PC: a short animation confirms each action",
            "Every update is checked so nothing that worked before goes missing",
        )
        // Five highlights, each restating one of the first five items in order.
        val highlights = listOf(
            "Several offices under one Director (Enterprise)",
            "Setup helper with ticks for your profile",
            "User manual with step-by-step setup",
            "Daily update notice",
            "Fleet screening and Ship page on the PC",
        )
        // Four fixes. The wording overlaps the last items, but as separate literals.
        val fixes = listOf(
            "Device codes and old office screens removed",
            "Clause comparisons can be undone after removal",
            "Button rows wrap instead of squeezing",
            "Each update is checked against the last release so no screen or button is lost",
        )
        // Build 276. The gap down from 299 is larger than between neighbouring entries above it,
        // and nothing here requires builds to be consecutive; buildShown only compares versions,
        // never builds.
        return Release("1.5.5", 276, "October 2026", items, highlights, fixes)
    }

    /**
     * Release 1.5.4 with build 271, nine items, five highlights and three fixes.
     */
    private fun buildRelease1_5_4(): Release {
        // Nine items. Several begin with a device prefix and a colon; that prefix is part of the
        // text, and no code here splits or filters on it.
        val items = listOf(
            "Automatic intake: noon reports, SOFs, certificates and invoices from the senders you choose are read as they arrive, Word and Excel files included, and wait in one list for your tap",
            "Sanctions screening reads the whole mail and its files as it arrives, ship network messages too",
            "PC: About and updates shows only the latest version, as new features and bug fixes",
            "PC: the reader's buttons and the list's filter chips wrap instead of breaking or being cut",
            "PC: low-data mode remembered per network; calendar entries from a mail link back to it",
            "Tablet: Send later, reference and acknowledgement on ship network mail; filed network messages open in the reader",
            "Tablet: Certificates page, payment-change check on arrival, rules Run now, update from a file",
            "Tablet: list row density with a live preview, a short fade between screens",
            "Ship and office network: a reconnecting device gets only new decisions; a tablet hub can share updates",
        )
        // Five highlights. Two of them come from the same first item, so highlights do not map one
        // to one onto items.
        val highlights = listOf(
            "Automatic intake for noon reports, SOFs, certificates and invoices",
            "Noon reports read from Word and Excel files too",
            "Sanctions screening of the whole mail and its files on arrival",
            "Low-data mode remembered per network",
            "Calendar entries from a mail open the mail",
        )
        // Three fixes, all short, with no counterpart phrasing among the items.
        val fixes = listOf(
            "Reader buttons no longer break into single letters",
            "List filter chips no longer cut off at the edge",
            "Every chat question shows before it is sent",
        )
        // Build 271. For running "1.5.4" at build 1, buildShown keeps 271, because the running
        // build must be above 1 to replace it.
        return Release("1.5.4", 271, "October 2026", items, highlights, fixes)
    }

    /**
     * Release 1.5.3 with build 262. It is the largest of the six-argument entries: eleven items,
     * seven highlights and four fixes.
     */
    private fun buildRelease1_5_3(): Release {
        // Eleven items, the most of any release before the longer lists of 1.3.0, 1.2.0, 1.1.0,
        // 1.0.0 and 0.22.0 further down.
        val items = listOf(
            "Eagle Signature is now the default look; a theme you chose before is kept",
            "Report junk asks whether to block the sender too, and blocks only on your yes",
            "Pick several noon reports or SOFs at once and file them together after one review",
            "SOFs add their stoppages to the ship's laytime clock, or start a new clock",
            "Client and ship files, ETAs and promises read the whole mail, and ship network messages are filed too",
            "Quote against invoice: pick any mail as the quote, keep the check and save it as PDF; certificates belong to a ship and can be read from a mail",
            "Payment-change mail is held as it arrives, and a hold is shared with your other devices",
            "Follow-ups quote the original mail; an overdue acknowledgement opens its request",
            "Tablet: network mail in All inboxes, Starred and search, Catch me up, tasks and promises in Follow-ups, the same phishing check as the PC",
            "Drafts are also kept in the mail server's Drafts folder; leaving a network keeps old network mail in Network archive",
            "PC: the setup adds your first mailbox as one of its steps",
        )
        // Seven highlights, the longest highlights list in HISTORY.
        val highlights = listOf(
            "Eagle Signature look by default",
            "File several noon reports and SOFs at once",
            "SOFs feed the ship's laytime clock",
            "Payment-change mail held as it arrives, on all your devices",
            "Drafts kept on the mail server too",
            "Network archive keeps old network mail after leaving a network",
            "Setup adds your first mailbox",
        )
        // Four fixes. The last one has no matching item.
        val fixes = listOf(
            "Report junk asks before blocking the sender",
            "Follow-ups replies quote the original mail",
            "Files, ETAs and promises read the whole mail",
            "AI answers name the AI that gave them",
        )
        // Last six-argument call going down HISTORY. Every builder below it passes only four
        // arguments.
        return Release("1.5.3", 262, "October 2026", items, highlights, fixes)
    }

    /**
     * Release 1.5.2 with build 255 and ten items. From here down, each builder passes only
     * version, build, month label and items.
     */
    private fun buildRelease1_5_2(): Release {
        // Ten items. The lists are built with listOf, so each is read-only through the List type.
        val items = listOf(
            "Sign in on any PC or tablet of the ship or office network with your own ID and password; admin changes from another device take the authenticator code",
            "Every feature checked step by step against its own flowchart on the PC and the tablet, and the gaps found fixed",
            "Noon reports, SOFs and laytime open straight from the mail, on network messages too",
            "Mail waiting in the Outbox is kept until it is sent, with its files, and can be retried or edited",
            "Payment-change mail stays held until two different people release it, each with their own code",
            "Tablet: the protection report, the signed acknowledgement tap and a Follow-ups page",
            "PC: Eagle Mail opens again from the tray, and long button names no longer break into single letters",
            "PC: Snoozed mail, Print with the mail's layout, Undo after Archive or Delete from the reader",
            "Tablet: Outbox and Archive in the menu, Sweep mail from a sender, dates go into Eagle Mail's own calendar",
            "Ship and office network: outside mail is kept until the Master decides, and a Master's update ready is shown on every device",
        )
        // Four-argument call. The highlights and fixes positions are left out, so what this entry
        // holds there is whatever Release supplies when those arguments are missing; this builder
        // passes none of its own.
        return Release("1.5.2", 255, "October 2026", items)
    }

    /**
     * Release 1.5.1 with build 252 and three items, built the same way as the other four-argument
     * entries.
     */
    private fun buildRelease1_5_1(): Release {
        // Three items. Names of other mail services appear only as text inside these strings; no
        // code here refers to them.
        val items = listOf(
            "Tablet: load the licence key and the tablet becomes the owner device, with Company licences in the menu",
            "Tablet: issue, top up, renew, upgrade and cancel licences, and make the revoke list, from the tablet",
            "Licences for people without their own domain: made for their Gmail, Yahoo or Hotmail address",
        )
        // Build 252. Running "1.5.1" at build 253 would make buildShown show 253 for this entry
        // and 252 would be hidden.
        return Release("1.5.1", 252, "October 2026", items)
    }

    /**
     * Release 1.5.0 with build 250 and five items.
     */
    private fun buildRelease1_5_0(): Release {
        // Five items. The text describes licence behaviour, but nothing in this object checks or
        // enforces it; these are display strings only.
        val items = listOf(
            "New licences: one licence file for a whole office, vessel or person, with the number of seats bought",
            "Devices that join the office or ship network get their seat from the Master by themselves",
            "More seats or a renewal arrive as a new licence file: load it on the Master and every device follows",
            "A device that never joins the network can send its seat request to the Master",
            "When a licence ends, mail keeps working, and a grace period leaves time to renew",
        )
        // Build 250, two below 1.5.1's 252. Four-argument call.
        return Release("1.5.0", 250, "October 2026", items)
    }

    /**
     * Release 1.4.3 with build 247 and six items.
     */
    private fun buildRelease1_4_3(): Release {
        // Six items, each one line of the list. The order of lines here is the order any reader of
        // items receives them.
        val items = listOf(
            "PC: an update no longer falls back to an older version on a PC that was itself updated with a small update",
            "Update the ship's PCs and tablets with one download: the Master's PC offers each update to the network, and client PCs and tablets take it over the Wi-Fi",
            "Update downloads carry on from where they stopped after a dropped link or a restart, so nothing is downloaded twice",
            "PC: New message fits on one screen, as on the tablet: slim From, To, Cc, Bcc and Subject lines, the less-used choices under Options",
            "PC: a clicked address suggestion always lands in To, Cc or Bcc",
            "PC: What's new lists what each version changed, under Settings › About and updates",
        )
        // Build 247. Four-argument call, so this entry passes no highlights or fixes.
        return Release("1.4.3", 247, "October 2026", items)
    }

    /**
     * Release 1.4.2 with build 245 and six items.
     */
    private fun buildRelease1_4_2(): Release {
        // Six items. Product and feature names inside them are literal text; renaming a feature
        // elsewhere in the app leaves these strings unchanged.
        val items = listOf(
            "When an update is stopped, the app shows what to check: Auto Blocker, Install unknown apps and Play Protect on the tablet; SmartScreen, Smart App Control and antivirus on the PC",
            "Devices that join a ship or office network show the vessel or office and the ID the Master assigned",
            "PC: Start with Windows stays on, and Eagle Mail shows one tray icon",
            "Filter chips stay on one line, counts read naturally (1 day, 1 mail), and screens need less scrolling",
            "Pricing and the owner's plan preview show today's plans: Free, Pro, Business, Enterprise, Vessel package and Network add-on",
            "Examples no longer use real vessel or company names",
        )
        // Build 245. With running version "1.4.2" and build 0, buildShown returns 245, since 0 is
        // not above 1.
        return Release("1.4.2", 245, "October 2026", items)
    }

    /**
     * Release 1.4.1 with build 244 and three items.
     */
    private fun buildRelease1_4_1(): Release {
        // Three items. The first begins with a device prefix, like many lines in this history.
        val items = listOf(
            "Tablet: New message fits on one screen: the tools in one row, From, To, Cc, Bcc and Subject as slim lines, the less-used choices under Options",
            "Tablet: a tapped address suggestion now stays in To, Cc and Bcc",
            "Shared desk now comes with the Business plan as well as Enterprise",
        )
        // Build 244, one below 1.4.2's 245.
        return Release("1.4.1", 244, "October 2026", items)
    }

    /**
     * Release 1.4.0 with build 237 and seven items.
     */
    private fun buildRelease1_4_0(): Release {
        // Seven items. The apostrophes and the word "say" inside them are part of the text; Kotlin
        // needs no escape for a single quote in a double-quoted string.
        val items = listOf(
            "Find my settings: type your address and Eagle Mail picks the provider and servers",
            "Outlook and Microsoft 365 mailboxes: Sign in with Microsoft on the PC and the tablet, on Microsoft's own page",
            "PC: Move a mailbox from your old provider, with every folder, dates and read marks; it carries on after a cut and never copies a mail twice",
            "Contacts from Outlook and Gmail (CSV files) as well as vCards",
            "Set up a tablet from the PC: photograph or type the code on the PC, and the accounts, signatures and contacts come over",
            "Enterprise: About this sender, one line under an outside sender that says whether you know them",
            "Enterprise, PC: Protection this month on Home, with Save as PDF for the director",
        )
        // Build 237. Four-argument call.
        return Release("1.4.0", 237, "October 2026", items)
    }

    /**
     * Release 1.3.0 with build 236 and thirteen items, one of the longer lists in HISTORY.
     */
    private fun buildRelease1_3_0(): Release {
        // Thirteen items. Most begin with a plan name and a colon as plain text, so grouping by
        // plan would have to parse these strings.
        val items = listOf(
            "More room for the mail: a two-line header, and the tools (Draft reply, Summarise, Translate, Notes, Dates, Status, Show images) as one row of small chips that open on a tap",
            "A caution such as a first-time sender is one line you can tap open; a fraud warning stays open",
            "On the PC, dates, notes and the AI tools fold into one line above the mail",
            "Enterprise: Payment-fraud shield, so a payment mail that looks wrong waits until you have checked it by phone",
            "Enterprise: Wrong-recipient guard before a mail goes",
            "Enterprise: Client files, one page per client, project, order or ship with all its mail",
            "Enterprise: Promises and deadlines from incoming mail, and an ETA watch on ship files",
            "Enterprise: Quote against invoice (PDA against FDA for shipping)",
            "Enterprise: Shared desk for addresses such as sales@, support@ or ops@, so a customer gets one reply",
            "Enterprise: Low-data mode for mobile data, hotspots and ship links",
            "Enterprise, shipping: Laytime clocks on ship files",
            "Enterprise, PC: Offline AI that works on the PC without sending mail anywhere (optional download, see the manual for what the PC needs); Claude with your own key stays available",
            "Enterprise, ship network: outside mail the Master forwards to crew is checked by the shield first",
        )
        // Build 236, only one below 1.4.0's 237 although the version jumps a minor number; builds
        // and versions are independent fields.
        return Release("1.3.0", 236, "October 2026", items)
    }

    /**
     * Release 1.2.5 with build 234 and ten items.
     */
    private fun buildRelease1_2_5(): Release {
        // Ten items. Several are long enough to hold lists of their own, separated by commas and
        // semicolons inside a single string.
        val items = listOf(
            "Groups and role addresses (tech@, ops@) on the network: one message for To, Cc and Bcc so Reply all reaches everyone, Bcc stays hidden, members send as the role, and a group with nobody in it refuses mail instead of losing it",
            "Sign-in by login ID and password: the Master makes each ID's password and chooses whether that device uses it or its own PIN and authenticator, and whether it may make admin changes",
            "Fewer authenticator prompts: one code keeps admin changes open for 15 minutes from the last change, even when you switch windows; Settings › Security › Link the authenticator again if the entry was deleted",
            "Locked folder for the super admin, with Lock this sender so their new mail goes straight in",
            "General profile for any organisation: 17 kinds (schools, clinics, shops, hotels, builders and more, or Something else) with ready departments and role addresses",
            "Screening by role: new Technical and Purchase labels, and on the PC a For my role filter for each person's position (technical head and superintendents, operations, crewing, purchase, director)",
            "AI help in your role: replies, notes, Catch me up and the assistant know your position",
            "Replies in the professional layout: room to write, your signature, then the original under a line with its From, Sent, To, Cc and Subject; earlier messages fold under Show earlier messages",
            "On the PC: unread mail in bold with a preview line, a new-mail bell with a count in the top bar, right-click and hover actions on network messages too, the next mail opens after a delete, files dragged in are attached, Outlook shortcut keys (F1 lists them)",
            "The admin can delete network messages for good from Deleted, or empty Deleted (admin code, recorded); search inside the user manual",
        )
        // Build 234. Running "1.2.5" at build 2 makes buildShown show 2, because 2 is above 1 and
        // the versions match.
        return Release("1.2.5", 234, "October 2026", items)
    }

    /**
     * Release 1.2.4 with build 229 and three items.
     */
    private fun buildRelease1_2_4(): Release {
        // Three items. The \" sequences in the first produce literal double quotes in the text,
        // and the closing " ends the string after them.
        val items = listOf(
            "The tablet updates itself: Settings › What's new › Check for updates, then Update now (admin code). Android shows its own \"Update this app?\" screen; mail, settings and licences stay",
            "Only a small file is read when checking; the app itself (about 40 MB) downloads only after you tap, asks first on a data-saving link, and carries on from where a dropped link stopped",
            "Every download is checked before it is installed",
        )
        // Build 229. Four-argument call.
        return Release("1.2.4", 229, "October 2026", items)
    }

    /**
     * Release 1.2.3 with build 226 and eleven items.
     */
    private fun buildRelease1_2_3(): Release {
        // Eleven items. File extensions and key combinations inside them are text only; nothing
        // here maps them to actions.
        val items = listOf(
            "New mail on the ship and office network has everything mail has: attach files, Cc and Bcc shown from the start, addresses suggested as you type, and the people you write to saved as contacts",
            "A Sent folder on every build, for mail accounts and network IDs, and the Master sets and resets each login ID's password with the authenticator code",
            "The PC now looks like the tablet: the same menu, type sizes, list rows, coloured initials and date groups",
            "Export mail: a folder or a whole account as .mbox (Thunderbird, Apple Mail and Eagle Mail's own Import open it), network messages too, and any single mail as an .eml file",
            "Folders: New folder, Rename, Delete folder (its mail goes to Trash first) and Empty Trash or Junk (admin code); Trash and Junk are in the menu for everyone",
            "On an open mail: Move to, Report junk / Not junk, Forward as attachment, Edit as new, Save all files, Show original, Print and Save as .eml; pictures can always show from a sender you trust",
            "The list: Sort by date, sender, subject, size or importance; Select all, Mark all as read, a Has files filter, and a red ! on mail sent as high importance",
            "Writing: the full formatting bar (bold, italic, underline, bullets, numbers, link), High or Low importance and Ask for a read receipt; on the PC, Undo send and Send later work on the network too",
            "Edit account: change the name shown or put in a new app password after you make one at Gmail, Zoho or Yahoo (tested before it is kept)",
            "Network messages notify on the PC, can be ticked and handled several at once, carry importance, and on the tablet sit in date groups with Sort and Mark all as read",
            "On the PC: Delete key, Ctrl+A, Ctrl+P, Ctrl+S and Esc work as in Outlook",
        )
        // Build 226, three below 1.2.4's 229.
        return Release("1.2.3", 226, "October 2026", items)
    }

    /**
     * Release 1.2.1 with build 218 and three items. No 1.2.2 entry appears between this and 1.2.3,
     * and HISTORY simply lists the builders it calls.
     */
    private fun buildRelease1_2_1(): Release {
        // Three items, each a long sentence. The first ends with extra sentences after a full
        // stop, kept inside the same string.
        val items = listOf(
            "Home on the tablet, as on the PC: four counts on top (waiting for a decision, waiting to send, due today, crew or roles), then the Brief, Approvals, crew messages or roles, Today, mail waiting to send and recent mail. Vessel and office profiles open on it; it is first in the menu",
            "Eagle Signature: a 17th theme in the look of the client brochure, midnight navy into indigo with violet and teal. The other themes stay, and Eagle Blue stays the default",
            "Smaller updates for the PC: the update file now also carries any library that is new or changed since your installed version, so a PC on 1.1.0 or 1.2.0 moves up with a few MB instead of the whole installer",
        )
        // Build 218. Four-argument call.
        return Release("1.2.1", 218, "October 2026", items)
    }

    /**
     * Release 1.2.0 with build 212 and fourteen items.
     */
    private fun buildRelease1_2_0(): Release {
        // Fourteen items. Counts such as 16, 17, 14 and 30 inside them are text, not values the
        // code uses.
        val items = listOf(
            "A new look on the PC and the tablet: 16 colour themes in three families (Professional, Bold and Calm), each checked for easy reading in light, dark, tinted and high contrast; Surprise me picks one for you",
            "New lettering: Plus Jakarta Sans for reading and Space Grotesk for headings (both free, open-licence fonts), or Classic for the 1.0 look",
            "Corners round, soft or sharp; surfaces clean white or tinted with the theme; a gradient top bar on the PC and a gradient strip in the tablet's menu",
            "Pill-shaped menu selection, a small press under the finger or mouse, and every screen's title in the heading font with a short theme-coloured bar",
            "Appearance on the PC shows a live preview of the window as you choose; the tablet has the same choices under Settings › Appearance, including Bridge night, text size and Reduce motion",
            "The PC home page as a grid of cards: four counts on top (waiting for a decision, Outbox, due today, crew or roles), the brief beside approvals, then the crew, today and the Outbox; a new theme fades in instead of jumping (off with Reduce motion), and the tablet's inbox title carries the theme's mark",
            "Trial: 14 days for a personal profile, 30 days for company and vessel profiles, with a reminder in the last ten days (five for personal); trials begun before 1.2.0 keep their 30 days",
            "A toolbar on the PC in tabs (Home, Organise, Ship, View, AI, Help): the everyday mail commands light up when a mail is open, the rest open the app's areas; it folds to its tabs. On the tablet an open mail has its own toolbar",
            "Invitations answered on the tablet as on the PC: Accept, Tentative or Decline goes to the organiser as a standard calendar reply",
            "Import old mail on both apps: an Outlook .pst, an .mbox archive or .eml files, filed on the account's server under Imported, folder by folder, never twice",
            "Spelling checked as you write, on the device: British and American English with shipping words; suggestions, Ignore and Add to dictionary",
            "Zoho and Yahoo calendars in Eagle Mail's calendar (CalDAV, with the mail's app password), on a tap: synced events, changes and deletes sent back, and events made here copied up",
            "Less data on slow links: mail traffic compressed where the server offers it, and an attachment cut off half way carries on from where it stopped",
            "On the tablet too: a monthly AI cap for the helpers that run without a tap, and a separate model for Ask Eagle; both changes ask for the authenticator code",
        )
        // Build 212. buildShown returns it for every running version except exactly "1.2.0" with a
        // build above 1.
        return Release("1.2.0", 212, "October 2026", items)
    }

    /**
     * Release 1.1.0 with build 187 and fifteen items, one of the three largest lists here, after
     * 1.0.0 and 0.22.0 with sixteen.
     */
    private fun buildRelease1_1_0(): Release {
        // Fifteen items. Several contain \" escapes that become literal quotation marks around
        // quoted phrases.
        val items = listOf(
            "Eagle Mail for Windows: notes on every mail you open, what it asks of you, dates, amounts and three ways to reply; the rules fill them for free, Claude on a tap or, if you switch it on, as the mail opens",
            "Eagle Mail for Windows: Ask Eagle, a chat over your own mail under Work; Claude searches and reads the accounts where AI is on, and every send, delete, move or unsubscribe stops at a card you press",
            "Eagle Mail for Windows: Today's brief on the home page sorts the day's new mail into what needs you, what can wait and what is noise; on this PC for free, with Claude on a tap or every six hours if you switch that on",
            "On the tablet: the same notes card on every open mail (rules free, Claude on a tap) with reply chips, and a \"Notes on every mail I open\" switch in AI settings",
            "Eagle Mail for Windows: ETA, berthing, survey, inspection and deadline dates in a mail get an Add-to-calendar button (Claude on a tap when the sentence is unclear)",
            "Eagle Mail for Windows: an attachment that names another vessel, invoice number or amount than the mail is flagged before you file or forward it (Word, Excel, CSV and text read on the PC; a PDF checked by Claude on a tap)",
            "Eagle Mail for Windows: a rule from plain words on the Rules page, such as \"file port-agent mail under Agents and mark it read\"; the rule builder fills itself for you to check",
            "Profiles on one PC or tablet: under Settings › Setup and profile, keep this profile (a demo, say) and start another beside it, or open a kept one; the app closes and opens again on the other profile with everything intact",
            "Profile seal on the PC: a profile folder replaced, rolled back, edited or removed outside Eagle Mail is reported at the next start, needs the admin code to continue and goes into the records; only a switch request sealed by the app itself is honoured",
            "Noon reports and SOF (PC and tablet, Work menu): noon reports and statements of facts read from the mail into registers after a review, CSV out; a laytime statement drafted from the SOF on the charter-party terms, as PDF or a new mail; two versions of a clause compared, with Claude explaining the changes on a tap",
            "A sanctions hit explained on a tap (PC and tablet): why the names may be the same and what tells them apart, from the party and the list entry only, never the mail; and a courteous request to the counterparty for their identifying details, drafted into a new mail",
            "Approval queue on the Master's PC or tablet, and the office PC: three lines on each waiting mail (what it says, what it commits to, what to check) on a tap",
            "On the tablet too: dates found in a mail become one-tap calendar entries, and a rule can be built from plain words under Rules (both free on the tablet; Claude on a tap). The attachment check against the mail stays on the PC, where attachments are read without spending the ship's data",
            "With several accounts linked, Settings says how many recent mails each account shows: on the PC home page (3 to 20) and in the tablet's inbox (10 to 50)",
            "AI settings: a monthly cap in dollars (the automatic helpers pause for the month when it is reached; a tap still works), a separate model for Ask Eagle, and the two \"without a tap\" switches; the usage line counts every call",
        )
        // Build 187, a drop of 25 from 1.2.0's 212, which the code neither checks nor needs to.
        return Release("1.1.0", 187, "October 2026", items)
    }

    /**
     * Release 1.0.2 with build 177 and four items.
     */
    private fun buildRelease1_0_2(): Release {
        // Four items. A port number and a code inside the third line are text only; no code here
        // reads them.
        val items = listOf(
            "Eagle Mail for Windows now checks updates.example once a day for a newer version and offers the small signed update; nothing downloads by itself",
            "Eagle Mail for Windows: the Demo worlds page is gone from the client build, and the seller's Owner console opens only from the key icon on the Licence page with the licence signing key",
            "Eagle Mail for Windows runs one copy at a time: starting it again brings up the running one, and a newer installer's copy takes over from the old one in the tray, so the hub's port 7420 is no longer left in use after an update (NET-011 explains it when another program holds the port)",
            "Locked folder for admins, as WhatsApp hides locked chats: Lock away on a mail moves it to a folder that no list, search, conversation or brief shows; type \"locked\" in Search (Ctrl+Shift+L on Windows) and the admin code opens it, and it hides again when the admin window closes or the app locks",
        )
        // Build 177. Four-argument call.
        return Release("1.0.2", 177, "October 2026", items)
    }

    /**
     * Release 1.0.1 with build 166 and four items.
     */
    private fun buildRelease1_0_1(): Release {
        // Four items. The minute and hour values in them are text; they set no timeouts in this
        // object.
        val items = listOf(
            "Linking an authenticator app works when this device's clock is hours away from the phone's (a ship PC set to ship's time, say): Eagle Mail measures the difference once and allows for it, up to two hours",
            "The code-does-not-match message now shows this device's clock and what to check",
            "A one-time invitation for a PC or tablet now works for 60 minutes instead of 10",
            "Eagle Mail for Windows: the setup wizard has a Start a fresh profile button, and a crew or staff PC can join the Master's or Director's network from the first setup screen instead of being set up as a second hub",
        )
        // Build 166. Running "1.0.1" at build 166 gives the same 166 either way.
        return Release("1.0.1", 166, "October 2026", items)
    }

    /**
     * Release 1.0.0 with build 161 and sixteen items, tied with 0.22.0 for the longest items list.
     */
    private fun buildRelease1_0_0(): Release {
        // Sixteen items. The alert schedule "30, 14, 7, 3 and 1 days" is text inside one string,
        // not a list the code uses.
        val items = listOf(
            "Eagle Mail for Windows arrives alongside this tablet update. Both run on one shared engine, so mail, screening, reference IDs and the ship network behave the same on the PC and the tablet",
            "Login IDs on the ship or office network now read name@vesselname.com, suggested from the vessel's or company's name",
            "Sanctions: listed vessels are followed by IMO number on the Watchlist tab",
            "The ship network hub is an always-on service that restarts after a reboot, with a battery card, a hotspot mode for a ship with no Wi-Fi (Wi-Fi QR code), and the v0.22.0 compatibility switch that turns itself off after 90 days",
            "Notifications page: every kind of alert on its own channel with Android's settings a tap away; Mark read and Archive on a new-mail notification, Open and Mark read on a network message",
            "Restore points: a copy of everything is taken before every update and before a restore from a file; roll back with one tap, make a point by hand, or restore a sealed backup file from the backup place",
            "Troubleshooting on the tablet: every error code in your profile's words with Run check buttons and a problem report that never carries mail; key-expiry warnings at 30, 14, 7, 3 and 1 days; the AI shows what leaves the tablet before every call",
            "Rules and quick steps, People with cards and groups, a search bar with filter chips, Departments and admins, Records, sanctions cases, Profile details, and the Settings home with search: everything the PC has, on the tablet",
            "App login is on by default and required for company, ship and vessel profiles: your own PIN with lockout, a fingerprint to unlock, and an offline authenticator app with recovery codes",
            "Every administrative change asks for a code from your authenticator app, then stays open for 15 minutes. A fingerprint never opens admin changes",
            "Reference IDs on outgoing mail in your company's format, with a correspondence register you can search, close with a note and export to CSV",
            "Ask for an acknowledgement (received, read and understood, or will comply) with a due date, and see who is still waiting in one list",
            "Secure ship network on tablets: the Master tablet can run the hub, crew and clients pair with a one-time QR invitation, and every link is encrypted with device certificates",
            "Other mail servers can now use STARTTLS (ports 143 and 587) as well as SSL/TLS",
            "Ten ready-made vessel templates in the template library, such as arrival and departure notices",
            "Records of sign-ins, admin changes and the registers are kept in a tamper-evident chain and encrypted on the tablet",
        )
        // Build 161. Four-argument call.
        return Release("1.0.0", 161, "October 2026", items)
    }

    /**
     * Release 0.22.0 with build 119 and sixteen items. Versions drop from 1.0.0 to 0.22.0 here;
     * the string order is not numeric, and buildShown only tests equality.
     */
    private fun buildRelease0_22_0(): Release {
        // Sixteen items. They use em dashes, "e.g." and \" escapes, all kept as literal
        // characters.
        val items = listOf(
            "The ship network now works like a real Outlook/Exchange office, scaled to one vessel. The Master's device is the server (login ID #1, with admin rights); everyone else gets a login ID of the form name@vessel with a password and signs in from any device on the network",
            "Internal mail between login IDs is free and instant — it stays on the ship's network and needs no approval. Mail to a real outside email address still goes to the Master for approval before it leaves, so the satellite link stays under control",
            "Offline outbox: a message you send with no connection is queued and sent automatically the moment you're back on the network — nothing is lost when the link blinks",
            "Internal messages now carry a subject and file attachments — send a photo, a scanned form or a cargo document, not just text",
            "Distribution groups: the Master can make a group like \"All crew\" or \"Engine room\" and mail everyone in it at once",
            "Account admin for the Master: reset a member's password if they forget it, or suspend a login when someone leaves the vessel",
            "Set up in a clear order — the Master runs the server first and shows its address on screen, then others join by Wi-Fi or by typing the server's IP address; a dropped link reconnects in one tap",
            "Choose your plan in setup: the menu now shows exactly the tools for the plan and profile you pick, so Free, Pro, Business and Fleet each look the part. The owner can preview any plan from the menu",
            "Back button fixed in the ship network: it now returns to the section's home instead of jumping you out to the inbox",
            "Signatures now have their own section right on the Settings page, one row per mail account",
            "Add a picture to your signature — a company logo or a scan of your handwritten signature (JPG or PNG). It's scaled to signature size and sent under your signature text",
            "The inbox keeps your place: opening an email after scrolling no longer jumps the list back to the top",
            "Faster opening on shore Wi-Fi or 4G: the newest emails are fetched ahead in the background, so they open at once. On Starlink, VSAT or pay-per-MB links nothing extra is downloaded",
            "One signature editor everywhere — mail accounts, roles, office departments and the ship's senders: a header line, your signature, a footer (e.g. a confidentiality note), an optional picture beside, above or below, and a live preview. Emails show it as a neat business signature with your name in bold",
            "A small sparkle near the top corner when Claude finishes a task",
            "Small animations confirm what you did: the paper plane takes off when you send, the bin shakes on delete, the box drops on archive, a tick pops on save, and forward, read, star, snooze and Outbox each have their own. Inbox rows now slide smoothly into place when mail is archived, deleted or arrives",
        )
        // Build 119, 42 below 1.0.0's 161.
        return Release("0.22.0", 119, "October 2026", items)
    }

    /**
     * Release 0.21.0 with build 104 and six items.
     */
    private fun buildRelease0_21_0(): Release {
        // Six items, several joined with em dashes inside one string.
        val items = listOf(
            "Ship network: one device on board runs as the server over the ship's own Wi-Fi — no internet and no outside server. The Master routes a message to a crew member, who drafts a reply; nothing is sent until the Master approves it, and every step is recorded",
            "Client portal: the Master issues each client a sign-in code and acts as their server. Clients get their own space to read what you've shared and write to you — their messages land in your outbox for review, and you forward them on. Nothing leaves without your approval, exactly like your Outlook protocol",
            "Forwarded and approved mail now carries the complete earlier thread, not just the latest message",
            "Set it up with a short step-by-step wizard — run the server, join as crew, or sign in as a client",
            "Secure by design: crew and clients can only join on credentials you issue, each connection is encrypted, and a device that keeps entering the wrong code is cut off",
            "Every mail folder now shows a count of unread messages — Bank and Statements included — so you can see at a glance where new mail is waiting",
        )
        // Build 104. Four-argument call.
        return Release("0.21.0", 104, "October 2026", items)
    }

    /**
     * Release 0.20.0 with build 82 and seven items.
     */
    private fun buildRelease0_20_0(): Release {
        // Seven items. Plan names in them are text and are not tied to any plan values in code
        // here.
        val items = listOf(
            "Client Console for the owner: your client companies and a book-style reissue log kept in one place",
            "Two-person sign-off on a licence reissue, so no single person can reissue a key alone",
            "A Drafts folder, and a Trash view for administrators",
            "A threaded inbox that groups a back-and-forth into one conversation",
            "Smarter sender rules, and scheduled fleet auto-screening with a fleet dashboard",
            "Plans now gate features (Free, Pro, Business and Fleet), and upgrades keep your licence key",
            "Directors can appoint delete administrators, with a permanent-delete audit log",
        )
        // Build 82, one above 0.19.0's 81.
        return Release("0.20.0", 82, "October 2026", items)
    }

    /**
     * Release 0.19.0 with build 81 and seven items. No 0.18.0 entry appears between it and 0.17.0.
     */
    private fun buildRelease0_19_0(): Release {
        // Seven items. The id pattern "RK-000001…" inside one line is text; nothing here generates
        // ids from it.
        val items = listOf(
            "Fleet screening now pulls from your inbox: add each vessel once with the email its reports come from, then one tap reads every vessel's latest report and screens it — no copy-pasting",
            "It reads the email body and any text, Word (.docx), Excel (.xlsx) or PDF attachment — PDFs are read by Claude directly — and flags any vessel that sent nothing recently",
            "If several vessels share one mailbox, a \"subject contains\" word keeps each vessel's reports apart",
            "Your last screening for each category is saved, so it's there when you reopen the screen",
            "New Policies tab: the mandatory policies everyone follows — keys and codes, lost-key reissuance, mailbox security, data handling, records, screening and acceptable use — written to apply to both the app and the coming desktop version",
            "Owner: a key-loss reissuance log — when a director, administrator or user loses a code, record the reissue with its own id (RK-000001…), who authorised it and what was revoked, kept book-style and searchable",
            "You can still paste reports by hand when you need to",
        )
        // Build 81. Four-argument call.
        return Release("0.19.0", 81, "October 2026", items)
    }

    /**
     * Release 0.17.0 with build 76 and nine items.
     */
    private fun buildRelease0_17_0(): Release {
        // Nine items. Two of them contain \" escapes around quoted button names.
        val items = listOf(
            "New Contacts tab: everyone you write to and hear from, searchable, with tap-to-write and add-by-hand",
            "New Calendar tab: keep appointments and reminders, with one tap to add an event to your phone's own calendar",
            "New To-do tab: a simple checklist you can tick off",
            "New Notes tab: quick notes kept on your device",
            "Admin Console (owner): added an AI-usage meter beside the mailbox-storage view, plus organisation-profile and departments panels",
            "Templates: picking one no longer drops it on top of what you wrote — you're asked whether to replace your message or add the template below it",
            "Picking a template now updates the subject too",
            "A quick-clear button in the new-message window empties the whole message in one tap",
            "\"Mark all as read\" now works even while another action is still finishing, and always tells you what it did",
        )
        // Build 76. For running "0.17.0" at build 77, buildShown shows 77.
        return Release("0.17.0", 76, "October 2026", items)
    }

    /**
     * Release 0.16.0 with build 67 and nine items.
     */
    private fun buildRelease0_16_0(): Release {
        // Nine items. The last one says What's new shows only the current version; that is text,
        // and this object still returns every entry in HISTORY.
        val items = listOf(
            "Fleet screening for managers: screen noon reports, work done, critical jobs, certificates, crew documents, rest hours and more from several vessels at once, with AI flagging the differences",
            "Certificate and crew-document expiry dates are checked automatically, with a saved PDF record",
            "Easier setup: every wizard now opens with a short step-by-step guide",
            "Buttons always respond; when a field is needed, the cursor jumps straight to it",
            "The Add button shows the running count and moves the cursor to the new row",
            "Type the director's office key code straight in, no copy-paste needed",
            "AI-assisted setup for the owner: paste a customer's request and Claude fills the licence form",
            "If the app ever closes unexpectedly, it offers to send a short error report (no emails or passwords) to the team so the problem can be fixed",
            "The What's new screen now shows just the current version",
        )
        // Build 67. Four-argument call.
        return Release("0.16.0", 67, "October 2026", items)
    }

    /**
     * Release 0.15.0 with build 60 and six items.
     */
    private fun buildRelease0_15_0(): Release {
        // Six items. List and source names in them are text only; nothing here contacts or loads
        // them.
        val items = listOf(
            "Guided stem screening: check the buyer, payer, ultimate owner, vessel, registered owner and managers in one go",
            "An AIS and vessel red-flag checklist for each stem (answered from your own sources)",
            "Save a dated PDF screening record for each stem, for your compliance file",
            "The UAE Local Terrorist List can now be added as a screening source (via OpenSanctions)",
            "A compliance guide: a short screening policy, a sample sanctions warranty and the UAE EOCN reminder",
            "The Licence page stays compact once a licence is active, with issued licences kept as a book-style register",
        )
        // Build 60. Four-argument call.
        return Release("0.15.0", 60, "October 2026", items)
    }

    /**
     * Release 0.14.0 with build 57 and seven items.
     */
    private fun buildRelease0_14_0(): Release {
        // Seven items. The "&" in one line is a plain character in a Kotlin string and needs no
        // escape.
        val items = listOf(
            "A Settings hub gathering display, swipe actions, notifications, signatures and accounts in one place",
            "Choose what a left or right swipe does on a message",
            "Rich-text compose: bold, italic and bulleted lists",
            "A conversation view that groups a back-and-forth into one thread",
            "Clearer coloured notices and status chips in dark mode",
            "The admin area now falls back to your tablet's screen lock when the fingerprint prompt can't show",
            "This What's new screen, and a Pricing & plans screen with one-click enquiry",
        )
        // Build 57, ten above 0.13.0's 47.
        return Release("0.14.0", 57, "October 2026", items)
    }

    /**
     * Release 0.13.0 with build 47 and six items.
     */
    private fun buildRelease0_13_0(): Release {
        // Six items. The curly quotes in the fifth are literal characters, unlike the \" escapes
        // used in other entries.
        val items = listOf(
            "Reply all and Forward on every message, with Cc and Bcc",
            "Attach files to outgoing mail, and a paperclip on messages that carry attachments",
            "Load older messages to page back through large, old mailboxes (headers only, light on data)",
            "A Show images control on each message",
            "Licence page tidied: a key icon, and clearer “licence key” wording",
            "A searchable record of every licence issued, each with a unique id",
        )
        // Build 47. Four-argument call.
        return Release("0.13.0", 47, "October 2026", items)
    }

    /**
     * Release 0.12.0 with build 43 and seven items, the last entry whose non-zero build continues
     * the falling run from the top.
     */
    private fun buildRelease0_12_0(): Release {
        // Seven items, each a short summary line.
        val items = listOf(
            "Business suite: role inboxes, templates, reference numbers and fraud warnings",
            "A personal or business profile that unlocks the professional tools",
            "Sanctions screening against the OFAC, UK, EU and UN lists (a screening aid, not legal clearance)",
            "Company office setup, including remote setup for distant offices",
            "30-day mailbox passkeys and a no-delete mode for company mailboxes",
            "Features for life at sea: link profiles, a data meter, ship's time and ship reports",
            "Automatic draft saving while composing",
        )
        // Build 43. Below this entry, builds are 0 except for 0.10.0's 25 and 0.1.0's 9.
        return Release("0.12.0", 43, "October 2026", items)
    }

    /**
     * Release 0.11.0 with build 0 and four items. buildShown returns 0 for it unless the running
     * version is "0.11.0" with a build above 1.
     */
    private fun buildRelease0_11_0(): Release {
        // Four items, one carrying the number 5 inside its text.
        val items = listOf(
            "Instant push for new mail, with a 5-second Undo on archive, delete, snooze and send",
            "Snooze mail, and schedule messages to send later",
            "Offline search and contact suggestions",
            "Calendar invites, a home-screen widget, quiet hours and a settings backup",
        )
        // Build 0 is passed as a plain Int; nothing here treats zero specially. Only buildShown's
        // check, which needs the running build to be above 1, decides whether another number
        // replaces it.
        return Release("0.11.0", 0, "October 2026", items)
    }

    /**
     * Release 0.10.0 with build 25 and two items, above the zero builds of the entries on either
     * side.
     */
    private fun buildRelease0_10_0(): Release {
        // Two items.
        val items = listOf(
            "A Bank folder and saved statement PDFs",
            "Quick filters on the inbox",
        )
        // Build 25. For running "0.9.0", this entry still shows 25, since only a matching version
        // uses the running build.
        return Release("0.10.0", 25, "October 2026", items)
    }

    /**
     * Release 0.9.0 with build 0 and a single item; from here down, each entry's items list holds
     * one string.
     */
    private fun buildRelease0_9_0(): Release {
        // A single-element list; listOf with one argument still gives a List of size 1, not a bare
        // String.
        val items = listOf("Notifications, starred mail, sender rules and signatures")
        // Build 0. Running "0.9.0" at build 5 would make buildShown show 5 here.
        return Release("0.9.0", 0, "October 2026", items)
    }

    /**
     * Release 0.8.0 with build 0 and one item.
     */
    private fun buildRelease0_8_0(): Release {
        // One item.
        val items = listOf("Faster mail loading, and a bar that shows AI usage")
        // Build 0. Four-argument call.
        return Release("0.8.0", 0, "October 2026", items)
    }

    /**
     * Release 0.7.0 with build 0 and one item.
     */
    private fun buildRelease0_7_0(): Release {
        // One item, a single sentence.
        val items = listOf("An assistant you can chat with, which always confirms before it sends, trashes or moves mail")
        // Build 0. Four-argument call.
        return Release("0.7.0", 0, "October 2026", items)
    }

    /**
     * Release 0.5.0 with build 0 and one item. No 0.6.0 entry appears between it and 0.7.0.
     */
    private fun buildRelease0_5_0(): Release {
        // One item naming another product only as text.
        val items = listOf("A professional look modelled on Zoho Mail")
        // Build 0. Four-argument call.
        return Release("0.5.0", 0, "October 2026", items)
    }

    /**
     * Release 0.2.0 with build 0 and one item.
     */
    private fun buildRelease0_2_0(): Release {
        // One item that lists several features inside a single string.
        val items = listOf("AI reply drafting, a login brief, scam and OTP cleanup, search and a daily brief")
        // Build 0. Four-argument call.
        return Release("0.2.0", 0, "October 2026", items)
    }

    /**
     * Release 0.1.0, the last entry in HISTORY, with build 9 and one item.
     */
    private fun buildRelease0_1_0(): Release {
        // One item. As the last builder called, its entry ends the list.
        val items = listOf("First release: one unified inbox across your mail accounts, reading and sending")
        // Build 9. Since 9 is above 1 but belongs to the entry, buildShown returns 9 for every
        // running version except "0.1.0" with a running build above 1.
        return Release("0.1.0", 9, "October 2026", items)
    }
}
