/*
 * Holds a fixed catalogue of user-facing error entries, each with a code, severity, message,
 * cause, fix steps and symptoms, and offers lookups over it. The list all is built once when the
 * object is first used. byCode then indexes it by code, and the init block checks that no code
 * repeats; the declarations must keep this order. get and find read the index, search tries an
 * exact code first and otherwise filters by words, and bySymptom groups entries for browsing.
 * forProfile and the two-argument search pass entries through ErrorCode.forProfile, and neither
 * property is reassigned after initialisation.
 */
package com.dalrerio.mail.core.errors

import com.dalrerio.mail.core.plan.Profile

/**
 * The full error-code catalogue, one entry per `<PREFIX>-<NNN>` code. Wording is
 * plain; text filled in later appears as a `{name}` placeholder.
 */
object ErrorCatalogue {

    /**
     * Declaration order matters: forProfile, a blank or word search and each bySymptom list return
     * entries in this order. The list is not sorted by code, since the NET-009 to NET-014 entries
     * come before NET-008. Codes must be unique, which the init block enforces. The {admin} and
     * {network} placeholders stay literal here; only ErrorCode.forProfile, reached through
     * forProfile and the two-argument search, is given a profile. NET-009 and NET-010 pass no
     * symptoms argument, so they take ErrorCode's default for that field. Only LIC-004 sets
     * seeAlso.
     */
    val all: List<ErrorCode> = listOf(

        // ----- App ------------------------------------------------------------
        ErrorCode(
            code = "APP-001",
            severity = Severity.SERIOUS,
            message = "Eagle Mail closed unexpectedly.",
            cause = "A fault in the app. Your mail and records are safe; they are saved before every change.",
            fixSteps = listOf(
                "Open Eagle Mail again.",
                "If it happens again, tap Report so the details reach support. The report never holds mail content or passwords."
            ),
            symptoms = listOf("App closes by itself"),
        ),

        // ----- Reference ids --------------------------------------------------
        ErrorCode(
            code = "REF-001",
            severity = Severity.WARNING,
            message = "This device has used all the reference numbers it was given.",
            cause = "On a ship or office network the hub gives each device a block of numbers in " +
                "advance. The block ran out while the device could not reach the hub.",
            fixSteps = listOf(
                "Connect to the ship or office network so the hub can give a new block.",
                "Until then, new mail waits in the Outbox and gets its ID, before it is sent, " +
                    "as soon as a block arrives."
            ),
            symptoms = listOf("Reference IDs", "Crew can't connect"),
        ),
        ErrorCode(
            code = "REF-002",
            severity = Severity.WARNING,
            message = "The reference ID format is not valid.",
            cause = "The format needs a running number and at most one of each part.",
            fixSteps = listOf(
                "Open Settings, then Reference IDs, then the series.",
                "Add a running number part, remove any repeated part, and check the preview."
            ),
            symptoms = listOf("Reference IDs"),
        ),
        ErrorCode(
            code = "REF-003",
            severity = Severity.INFO,
            message = "This reference ID was not found.",
            cause = "The ID was typed by hand and does not match any mail on this device, or its " +
                "check letter is wrong.",
            fixSteps = listOf(
                "Check the ID for a mistyped letter or number.",
                "If the mail is on another device on the network, search again once connected."
            ),
            symptoms = listOf("Reference IDs", "Search"),
        ),
        ErrorCode(
            code = "REF-004",
            severity = Severity.SERIOUS,
            message = "The same reference number was issued twice.",
            cause = "Two devices were given overlapping number blocks, usually after a hub was " +
                "restored from an old backup.",
            fixSteps = listOf(
                "Tap Report so the admin sees both mails.",
                "The admin opens Records, then Reference IDs, and re-numbers the later mail. The " +
                    "first mail keeps its ID."
            ),
            symptoms = listOf("Reference IDs"),
        ),

        // ----- Acknowledgements -----------------------------------------------
        ErrorCode(
            code = "ACK-001",
            severity = Severity.WARNING,
            message = "Acknowledgements are overdue.",
            cause = "One or more recipients have not acknowledged by the due date.",
            fixSteps = listOf(
                "Open the mail and look at the acknowledgement matrix.",
                "Send a reminder, or escalate to the department head."
            ),
            symptoms = listOf("Acknowledgements"),
        ),
        ErrorCode(
            code = "ACK-002",
            severity = Severity.WARNING,
            message = "This acknowledgement could not be checked.",
            cause = "The acknowledgement's signature does not match the device that sent it. It " +
                "may have been changed on the way, or the device was re-paired.",
            fixSteps = listOf(
                "Ask the person to acknowledge again from their own device.",
                "If it keeps happening, tap Report: the admin should check the device in " +
                    "Network, then Devices."
            ),
            symptoms = listOf("Acknowledgements"),
        ),
        ErrorCode(
            code = "ACK-003",
            severity = Severity.INFO,
            message = "A reply mentions ACK, but not for this mail.",
            cause = "An outside reply contains ACK with a reference that does not match the mail " +
                "it answers.",
            fixSteps = listOf(
                "Open the reply and check which instruction it is meant for.",
                "If it is meant for this mail, tap Accept as acknowledgement."
            ),
            symptoms = listOf("Acknowledgements"),
        ),

        // ----- Network --------------------------------------------------------
        ErrorCode(
            code = "NET-001",
            severity = Severity.WARNING,
            message = "Can't reach the Master's PC.",
            cause = "The address is wrong, the Master's PC is off or asleep, this PC is on a " +
                "different Wi-Fi or LAN, or port 7420 is blocked by a firewall.",
            fixSteps = listOf(
                "On the Master's PC open the network page: it shows the address and port to use.",
                "Check both PCs are on the same Wi-Fi or LAN (guest networks often keep devices " +
                    "apart).",
                "On the Master's PC allow Eagle Mail through the Windows firewall on private and " +
                    "public networks (the network page has a button for this)."
            ),
            symptoms = listOf("Crew can't connect", "Offline"),
        ),
        ErrorCode(
            code = "NET-002",
            severity = Severity.WARNING,
            message = "This PC is not paired with that login ID.",
            cause = "The device was unpaired (lost, stolen or replaced), the ID was stopped, or " +
                "the invitation was used on another PC.",
            fixSteps = listOf(
                "Ask the Master for a new invitation and join again.",
                "If you did not expect this, tell the Master: a device was removed from this ID."
            ),
            symptoms = listOf("Crew can't connect", "Refused"),
        ),
        ErrorCode(
            code = "NET-003",
            severity = Severity.INFO,
            message = "That invitation is not valid.",
            cause = "An invitation works once and for 60 minutes.",
            fixSteps = listOf(
                "Ask the Master to make a new invitation and use it straight away.",
                "Check the code and the check code were typed exactly."
            ),
            symptoms = listOf("Can't join"),
        ),
        ErrorCode(
            code = "NET-004",
            severity = Severity.INFO,
            message = "There is no such ID or group on this network.",
            cause = "The address was mistyped, or the ID was deleted.",
            fixSteps = listOf(
                "Pick the ID from the directory instead of typing it.",
                "Ask the Master whether the ID still exists."
            ),
            symptoms = listOf("Message refused"),
        ),
        ErrorCode(
            code = "NET-005",
            severity = Severity.INFO,
            message = "A forward goes to one ID at a time.",
            cause = "Forwards are not sent to groups, so a forwarded mail reaches only the " +
                "person it is meant for.",
            fixSteps = listOf("Forward it to each person separately."),
            symptoms = listOf("Message refused"),
        ),
        ErrorCode(
            code = "NET-006",
            severity = Severity.INFO,
            message = "Wrong network password.",
            cause = "The password for this login ID does not match. Five wrong tries lock the ID " +
                "for 15 minutes.",
            fixSteps = listOf(
                "Type it again, checking capital letters.",
                "If it is lost, the Master can set a new one in Login IDs."
            ),
            symptoms = listOf("Crew can't connect", "Locked out"),
        ),
        ErrorCode(
            code = "NET-007",
            severity = Severity.WARNING,
            message = "This login ID is locked after five wrong passwords.",
            cause = "Someone typed the wrong password five times. The lock lifts after 15 minutes.",
            fixSteps = listOf(
                "Wait 15 minutes, or ask the Master to unlock the ID in Login IDs.",
                "If nobody on board tried, tell the Master: someone may be guessing passwords."
            ),
            symptoms = listOf("Crew can't connect", "Locked out"),
        ),

        ErrorCode(
            code = "NET-009",
            severity = Severity.INFO,
            message = "This login ID may not work remotely.",
            cause = "The PC connected from outside the office LAN (a VPN or another network) and " +
                "the ID's remote work rule is off.",
            fixSteps = listOf(
                "Ask the Master or office admin to allow remote work for the ID in Login IDs (Edit).",
                "In the office, connect to the office Wi-Fi or LAN."
            ),
        ),
        ErrorCode(
            code = "NET-010",
            severity = Severity.INFO,
            message = "Outside this login ID's remote working hours.",
            cause = "The ID may work remotely only on the days and hours set by the admin, in " +
                "the office's time.",
            fixSteps = listOf(
                "Try again within the hours shown.",
                "Ask the admin to widen the rule in Login IDs (Edit)."
            ),
        ),
        ErrorCode(
            code = "NET-011",
            severity = Severity.SERIOUS,
            message = "Port 7420 is already in use on this PC.",
            cause = "Another copy of Eagle Mail is still running, usually in the tray after an " +
                "update or a reinstall (the Master's hub keeps running when its window is " +
                "closed), or another program listens on the port.",
            fixSteps = listOf(
                "In the tray by the clock (the ^ arrow), right-click Eagle Mail and choose Quit, " +
                    "then open Eagle Mail again.",
                "If there is no tray icon, end Eagle Mail in Task Manager, or restart the PC.",
                "If the port is still in use, another program has it: in a command prompt, " +
                    "netstat -ano | findstr 7420 shows which, and Task Manager ends it."
            ),
            symptoms = listOf("Network won't start"),
        ),
        ErrorCode(
            code = "NET-012",
            severity = Severity.WARNING,
            message = "Nobody active is in that group.",
            cause = "The group has no members, or all of them are stopped, so the message would " +
                "reach nobody. It was not sent.",
            fixSteps = listOf(
                "Send it to a person instead, or ask the {admin} to add people to the group " +
                    "({network} page, Groups)."
            ),
            symptoms = listOf("Message not delivered", "Groups"),
        ),
        ErrorCode(
            code = "NET-013",
            severity = Severity.WARNING,
            message = "You can't send as that group.",
            cause = "Only members of a shared role address (ops, tech, accounts) can send as it, " +
                "and only through a 1.2.5 or newer hub.",
            fixSteps = listOf(
                "Pick your own ID in From, or ask the {admin} to add you to the group and tick " +
                    "Shared role address."
            ),
            symptoms = listOf("Message not delivered", "Groups"),
        ),

        ErrorCode(
            code = "NET-014",
            severity = Severity.INFO,
            message = "This login ID has no password for signing in on other PCs.",
            cause = "Any ID can sign in on any PC paired to the network with its login ID and " +
                "password, but the {admin} has not set a password for this one yet. This PC " +
                "stays paired and nothing was removed.",
            fixSteps = listOf(
                "Ask the {admin} to set a password for the ID ({network} page, Login IDs, " +
                    "Password), then sign in again.",
                "Or sign in on the PC paired to the ID."
            ),
            symptoms = listOf("Sign in on another PC"),
        ),

        ErrorCode(
            code = "NET-008",
            severity = Severity.SERIOUS,
            message = "The network's file on this PC can't be read.",
            cause = "The hub's (or this device's) network file was damaged, usually by a power " +
                "cut or a full disk while it was being saved. The network is not started so " +
                "nothing is overwritten.",
            fixSteps = listOf(
                "Open Backups and restore the network part from the newest backup or restore " +
                    "point.",
                "On the Master's PC the standby Master's copy also holds the whole network: it " +
                    "can take over instead.",
                "Tap Report so the admin has the details."
            ),
            symptoms = listOf("Network won't start"),
        ),

        // ----- Backup ---------------------------------------------------------
        ErrorCode(
            code = "BAK-001",
            severity = Severity.WARNING,
            message = "This file is not an Eagle Mail backup.",
            cause = "The file is from another program, was cut short while copying, or is damaged.",
            fixSteps = listOf(
                "Check you picked the file named like EagleMail-backup-2026-10-23.eab.",
                "Copy it again from the USB stick or second device, then try again."
            ),
            symptoms = listOf("Backup failed", "Restore"),
        ),
        ErrorCode(
            code = "BAK-002",
            severity = Severity.WARNING,
            message = "The backup can't be opened with this passphrase.",
            cause = "The passphrase is wrong, or the backup file was changed after it was made.",
            fixSteps = listOf(
                "Type the passphrase again, checking capital letters.",
                "If you are sure it is right, use an older backup or restore point: this file " +
                    "may be damaged."
            ),
            symptoms = listOf("Backup failed", "Restore"),
        ),

        // ----- Records --------------------------------------------------------
        ErrorCode(
            code = "REC-001",
            severity = Severity.SERIOUS,
            message = "A record has been changed or removed.",
            cause = "Each record holds a fingerprint of the one before it. A line was edited, " +
                "deleted or put back from another copy, so the chain no longer matches.",
            fixSteps = listOf(
                "Do not delete anything. Open Records and note where the chain breaks.",
                "Restore the records from the last backup made before that time, or compare with " +
                    "the office copy.",
                "Tap Report so the admin has the details."
            ),
            symptoms = listOf("Records", "Audit"),
        ),
        ErrorCode(
            code = "REC-002",
            severity = Severity.SERIOUS,
            message = "The records file can't be read.",
            cause = "The file was damaged, usually by a power cut or a full disk while it was " +
                "being saved.",
            fixSteps = listOf(
                "Free some storage space, then open Eagle Mail again.",
                "If it still can't be read, restore the records from the last backup."
            ),
            symptoms = listOf("Records", "Backup failed"),
        ),

        // ----- Licence --------------------------------------------------------
        ErrorCode(
            code = "LIC-001",
            severity = Severity.WARNING,
            message = "This licence key is not valid for Eagle Mail.",
            cause = "The file is damaged, was changed after it was issued, or belongs to another app.",
            fixSteps = listOf(
                "Load the licence file exactly as you received it, without opening or editing it.",
                "Check that one of this device's mailboxes is on the licence's domain or address (or, for a vessel, the IMO matches).",
                "If it still fails, tap Request licence to ask the seller for a new key."
            ),
            symptoms = listOf("Licence"),
        ),
        ErrorCode(
            code = "LIC-002",
            severity = Severity.WARNING,
            message = "This licence key has expired.",
            cause = "Every licence with an end date stops on that date.",
            fixSteps = listOf(
                "Tap Request renewal. It drafts an email to the seller with your licence ID, plan and seats."
            ),
            symptoms = listOf("Licence"),
        ),
        ErrorCode(
            code = "LIC-003",
            severity = Severity.INFO,
            message = "This key is for a lower plan than the one you have.",
            cause = "Licence keys can only move a device up a plan, never down.",
            fixSteps = listOf("Keep your current key. If you meant to change plan, ask the seller."),
            symptoms = listOf("Licence"),
        ),
        ErrorCode(
            code = "LIC-004",
            severity = Severity.INFO,
            message = "Your plan does not include the {network} hub.",
            cause = "Running the hub on this PC needs the Network add-on, the Vessel package, or a " +
                "Business plan with 10 or more mailboxes. Joining a network someone else runs is always included.",
            fixSteps = listOf(
                "To join an existing {network}, use \"Join a network\" instead; that needs no add-on.",
                "To run the hub here, tap Request renewal on the Licence page and ask for the Network " +
                    "add-on; the mail is drafted for you.",
                "During the trial the hub runs so you can try it."
            ),
            symptoms = listOf("Licence", "Network"),
            seeAlso = listOf("port-7420"),
        ),
        ErrorCode(
            code = "LIC-005",
            severity = Severity.WARNING,
            message = "This licence is for other mail addresses.",
            cause = "A licence works with the mail domains and addresses it was issued for. None of " +
                "the mailboxes on this device is one of them.",
            fixSteps = listOf(
                "Add the company mailbox (on the licensed domain) to this device first, then load the licence again.",
                "If the company changed its mail domain, ask the seller for a new licence file: the " +
                    "mail is drafted from Request renewal."
            ),
            symptoms = listOf("Licence"),
        ),
        ErrorCode(
            code = "LIC-006",
            severity = Severity.INFO,
            message = "A newer file of this licence is already loaded.",
            cause = "Each top-up or renewal replaces the licence file, and an older file can't be " +
                "loaded over a newer one.",
            fixSteps = listOf(
                "Keep the licence that is loaded. If seats are missing, load the newest file the " +
                    "seller sent."
            ),
            symptoms = listOf("Licence"),
        ),
        ErrorCode(
            code = "LIC-007",
            severity = Severity.WARNING,
            message = "This licence has been cancelled.",
            cause = "The seller cancelled this licence ID (for example, it was replaced by a new one).",
            fixSteps = listOf(
                "Load the replacement licence the seller sent, or ask the seller: tap Request renewal."
            ),
            symptoms = listOf("Licence"),
        ),
        ErrorCode(
            code = "LIC-008",
            severity = Severity.INFO,
            message = "All seats of the company licence are in use.",
            cause = "The Master's PC hands out the seats the company paid for. This device works on " +
                "a 14-day grace meanwhile, and mail never stops.",
            fixSteps = listOf(
                "On the Master's PC, open Licence and release the seat of a PC that is no longer used.",
                "Or tap Ask for more seats on the Master's Licence page: the mail to the seller is drafted for you."
            ),
            symptoms = listOf("Licence", "Network"),
        ),
        ErrorCode(
            code = "LIC-009",
            severity = Severity.INFO,
            message = "This licence is for the Master's PC.",
            cause = "A company licence is loaded on the Master's PC, which gives each device its " +
                "seat when it joins the network. Other devices are listed in the licence by device code.",
            fixSteps = listOf(
                "Join the {network} from Network: the seat comes by itself.",
                "For a device that never joins the network, tap Request a seat for this device and " +
                    "send the request to the {admin}."
            ),
            symptoms = listOf("Licence", "Network"),
        ),
        ErrorCode(
            code = "LIC-101",
            severity = Severity.INFO,
            message = "A key ends soon.",
            cause = "Licence keys, passkeys, office files and network certificates have end dates; the app " +
                "warns 30, 14, 7, 3 and 1 days ahead so nothing stops without notice.",
            fixSteps = listOf(
                "Open the Licence page: the list under \"Keys ending soon\" shows each key and its date.",
                "Tap Request renewal next to the key. A mail to the seller or the {admin} is drafted; " +
                    "you check it and send it.",
                "The warning schedule can be changed in Settings, Licence, if you want earlier notice."
            ),
            symptoms = listOf("Licence", "Keys ending"),
        ),
        ErrorCode(
            code = "LIC-102",
            severity = Severity.WARNING,
            message = "A key has ended.",
            cause = "The end date passed. What the key unlocked is paused until a new key is loaded.",
            fixSteps = listOf(
                "Tap Request renewal to ask for the new key, then load it with \"Load licence key\".",
                "A passkey is renewed by the {admin} in the client-admin console; an office file by " +
                    "the office."
            ),
            symptoms = listOf("Licence", "Keys ending", "Feature stopped working"),
        ),
        ErrorCode(
            code = "LIC-103",
            severity = Severity.INFO,
            message = "The installer's Windows signing certificate ends soon.",
            cause = "Windows trusts the installer by this certificate. Renewing it takes weeks, so " +
                "the warning starts 60 days ahead.",
            fixSteps = listOf(
                "The owner renews the certificate with the signing provider and sets the new end date in the owner console.",
                "Installers made before the end date stay valid; only new builds need the new certificate."
            ),
            symptoms = listOf("Keys ending"),
        ),

        // ----- Security -------------------------------------------------------
        ErrorCode(
            code = "SEC-001",
            severity = Severity.WARNING,
            message = "Wrong PIN or password.",
            cause = "The PIN (or, on a network device, the ID password) typed does not match. " +
                "After 5 wrong tries the app waits before the next try, longer each time.",
            fixSteps = listOf(
                "Type it again slowly.",
                "If you have forgotten your PIN, use \"Forgot PIN\" with your authenticator code " +
                    "or a recovery code.",
                "If you have forgotten your ID password, ask the {admin} to set a new one, then " +
                    "type the new one while this device can reach the {admin}'s PC."
            ),
            symptoms = listOf("Can't sign in", "Locked out"),
        ),
        ErrorCode(
            code = "SEC-002",
            severity = Severity.WARNING,
            message = "Too many wrong tries. Wait, then try again.",
            cause = "The app slows down repeated guesses so nobody can try PINs one after another.",
            fixSteps = listOf(
                "Wait for the time shown, then type the PIN.",
                "Or use \"Forgot PIN\" with your authenticator code or a recovery code."
            ),
            symptoms = listOf("Can't sign in", "Locked out"),
        ),
        ErrorCode(
            code = "SEC-003",
            severity = Severity.WARNING,
            message = "That authenticator code is not right.",
            cause = "Codes change every 30 seconds and each one works once. A wrong clock on the " +
                "phone or PC also gives wrong codes.",
            fixSteps = listOf(
                "Type the code now showing in the authenticator app.",
                "Check that the phone and the PC show the right time (automatic time on).",
                "If the phone is lost, use one of the recovery codes you printed."
            ),
            symptoms = listOf("Authenticator code refused", "Admin change refused"),
        ),
        ErrorCode(
            code = "SEC-004",
            severity = Severity.INFO,
            message = "This change needs an admin code.",
            cause = "Settings changes, deletions, licence keys, console actions and network " +
                "sign-ins need an authenticator code. A code opens a 15-minute admin window.",
            fixSteps = listOf(
                "Type the code from your authenticator app when asked.",
                "The window closes by itself after 15 minutes or when you lock the app."
            ),
            symptoms = listOf("Admin change refused"),
        ),
        ErrorCode(
            code = "SEC-005",
            severity = Severity.SERIOUS,
            message = "Saved passwords are locked after 10 wrong PIN tries.",
            cause = "Ten wrong PINs in a row look like someone guessing. The PIN alone no longer " +
                "opens the app or the saved mailbox passwords.",
            fixSteps = listOf(
                "Type the code from your authenticator app, or one of your recovery codes, under " +
                    "\"Forgot PIN\". That clears the lock and lets you set a new PIN.",
                "On a ship or office network, if the phone and the codes are both lost, ask the " +
                    "{admin} for a sign-in reset ({network} page on the {admin}'s PC)."
            ),
            symptoms = listOf("Can't sign in", "Locked out"),
        ),
        ErrorCode(
            code = "SEC-006",
            severity = Severity.INFO,
            message = "Sign-in reset: the {admin} has to approve it first.",
            cause = "A person who lost their authenticator and recovery codes can't prove who they " +
                "are to this PC alone. On a network, the {admin} approves a reset for their ID; " +
                "this PC then asks for a fresh security setup.",
            fixSteps = listOf(
                "Ask the {admin} to open the {network} page, find your ID and press \"Approve " +
                    "sign-in reset\" (an admin code is needed).",
                "Then press \"Ask again\" on the lock screen. Your mail and records stay as they are.",
                "Without a network, restore this PC from a backup with its recovery passphrase instead."
            ),
            symptoms = listOf("Can't sign in", "Lost authenticator", "Lost recovery codes"),
        ),
        ErrorCode(
            code = "SEC-007",
            severity = Severity.INFO,
            message = "The {admin} makes admin changes for this device.",
            cause = "This network ID signs in with the password the {admin} set, and the {admin} " +
                "chose to keep admin changes (settings, accounts, deletions) on their own PC.",
            fixSteps = listOf(
                "Ask the {admin} to make the change, or to allow admin changes with your ID " +
                    "password ({network} page, Login IDs, Sign-in)."
            ),
            symptoms = listOf("Admin change refused"),
        ),
    )

    /**
     * Index for exact lookups by code. associateBy keeps the last entry when two share a code, so
     * a duplicate would quietly shadow the earlier one; the size comparison in init catches that.
     * Keys are the codes exactly as written, all upper case, which is why find upper-cases its
     * input before looking up, while get needs the exact stored form.
     */
    private val byCode: Map<String, ErrorCode> = all.associateBy { it.code }

    /**
     * Runs after all and byCode are set, because Kotlin runs property initializers and init blocks
     * in declaration order. Placed above byCode, the block would read the property before its
     * initializer, which the compiler rejects.
     */
    init {
        // require throws IllegalArgumentException with this message when the map has fewer keys
        // than the list has entries, meaning at least one code repeats. Example: with two REF-002
        // entries the list has one element more than the map, so the check fails. This runs during
        // object initialisation, so the failure surfaces on the first access to ErrorCatalogue. A
        // duplicate added while editing the list therefore breaks every caller, not just one
        // lookup.
        require(byCode.size == all.size) { "Two catalogue entries share a code" }
    }

    /** The whole catalogue adapted to one profile. */
    fun forProfile(profile: Profile): List<ErrorCode> = all.map { it.forProfile(profile) }

    /** Searches the catalogue and adapts each hit to the profile. */
    fun search(query: String, profile: Profile): List<ErrorCode> =
        search(query).map { it.forProfile(profile) }

    /** The entry for a code, or an error if the code is not in the catalogue. */
    fun get(code: String): ErrorCode =
        byCode[code] ?: throw IllegalArgumentException("Error code $code is not in the catalogue")

    /** The entry for a code, or null. */
    fun find(code: String): ErrorCode? = byCode[code.trim().uppercase()]

    /**
     * Look up an entry by code, or search by words: every word typed must appear somewhere
     * in one entry (its code, its message, its cause, or one of its symptoms), ignoring case.
     * Blank returns the whole catalogue.
     */
    fun search(query: String): List<ErrorCode> {
        // Trimming first stops surrounding spaces from defeating the code lookup, and it stops
        // them from producing an empty leading word in the split below.
        val q = query.trim()
        // A query of only spaces counts as blank. The result is the catalogue list itself in
        // declaration order, not a filtered copy.
        if (q.isEmpty()) return all
        // An exact code wins over word search. find trims and upper-cases, so "ref-003" or "
        // REF-003 " returns only REF-003, even when other entries' text would also match. A
        // code-shaped query that is not in the catalogue, such as "NET-099", falls through to word
        // search, which finds no text containing it and returns an empty list.
        find(q)?.let { return listOf(it) }
        // Splitting on runs of whitespace after the trim yields no empty words, so "locked   out"
        // becomes ["locked", "out"]. Hyphens are not separators, so "net-001" stays one word and
        // only matches text holding that exact sequence.
        val words = q.lowercase().split(Regex("\\s+"))
        // For every query, each entry's code, message, cause and symptoms are joined with spaces
        // and lower-cased. Fix steps and seeAlso are never searched, so a word that appears only
        // in a fix step finds nothing. The text is rebuilt on each call, and filter keeps the
        // result in catalogue order.
        return all.filter { e ->
            val text = (listOf(e.code, e.message, e.cause) + e.symptoms)
                .joinToString(" ").lowercase()
            // `in` on a String is a substring test, so each word only has to occur somewhere
            // inside the text, not as a whole word: "out" matches "without", and "net" matches
            // every NET code as well as "network". Every word must match, so adding words can only
            // narrow the result. For example, "wrong password" keeps NET-006, whose message reads
            // "Wrong network password.", although the two words are not next to each other.
            words.all { it in text }
        }
    }

    /** Entries grouped by their symptoms, sorted by symptom. */
    fun bySymptom(): Map<String, List<ErrorCode>> {
        // getOrPut creates a symptom's list the first time that symptom is met. Entries are
        // appended while walking all, so each list holds its entries in catalogue order.
        val out = linkedMapOf<String, MutableList<ErrorCode>>()
        // An entry with several symptoms lands in several lists: NET-006 appears under both "Crew
        // can't connect" and "Locked out". An entry with no symptoms appears in no group. Symptom
        // strings are matched exactly, so a different spelling or capitalisation starts a separate
        // group.
        for (e in all) for (s in e.symptoms) out.getOrPut(s) { mutableListOf() }.add(e)
        // toSortedMap orders the keys by String's natural ordering, which compares character codes
        // and is therefore case-sensitive: any upper-case initial sorts before any lower-case one.
        // With the current capitalised symptoms, "Acknowledgements" comes before "Admin change
        // refused" ('c' before 'd'), and "Crew can't connect" comes before "Locked out". The
        // insertion order of the linked map is not kept in the result.
        return out.toSortedMap()
    }
}
