/*
 * Keeps the mandatory policy wording as fixed in-code data: a scope statement in SCOPE, plus an
 * ordered list of policies in POLICIES. Each policy has an id, a title, a one-line intro and
 * titled sections of bullet-point strings, with the shape given by the two nested data classes.
 * Nothing is computed, read from storage or changed at runtime. The list is built once, when the
 * object is first accessed, and every caller then reads the same instance. The sentences only
 * describe rules: no code in this object checks or enforces any of them.
 */
package com.dalrerio.mail.policy

/**
 * The mandatory policies of Eagle Mail.
 */
object MandatoryPolicies {

    /** Who and what the policies apply to. */
    const val SCOPE =
        "These policies are mandatory and apply to Eagle Mail on both the mobile app " +
        "and the Windows desktop version. Everyone in the hierarchy — director, administrator " +
        "and user — is bound by them."

    /**
     * Seven policies, in the order written here, with ids "keys", "reissue", "mailbox", "data",
     * "records", "compliance" and "use". Each id is distinct, but only by how the entries are
     * written, because the list type does not check uniqueness. The list comes from listOf, so
     * callers get a read-only view through the List interface. Most policies have one section, and
     * only "reissue" has two. Adding, removing or reordering entries changes what every reader of
     * POLICIES sees. Renaming an id breaks any caller that looks a policy up by it.
     */
    val POLICIES: List<Policy> = listOf(
        Policy(
            id = "keys",
            title = "Keys and codes",
            intro = "A key or code identifies one person on one device. It is personal and must not be shared.",
            sections = listOf(
                Section("Holding a key", listOf(
                    "Each licence, office key code, office seat and mailbox passkey is tied to the device it was issued for and to the person it was issued to.",
                    "Keys and codes are never shared, lent or copied between people or devices.",
                    "Private keys and mailbox passwords never leave the device and never travel in any office, request, backup or log file — only the public code that identifies them.",
                    "Loss, theft or suspected exposure of a key is reported to the administrator or director without delay."
                ))
            )
        ),
        Policy(
            id = "reissue",
            title = "Lost key: reissuing a code",
            intro = "Losing a key — by a director, an administrator or any user — is a security risk, so reissuing a code follows a set procedure and is always written down.",
            sections = listOf(
                Section("When a key is lost", listOf(
                    "The holder reports the loss at once, stating which code is affected and what happened.",
                    "The administrator or director confirms the person's identity and that they are entitled to the code before anything is reissued.",
                    "The old code or device is revoked first, so the lost key can no longer be used, and then a replacement is issued.",
                    "A seat or passkey is reissued to the person's current device; the previous device is added to the revoked list."
                )),
                Section("Keeping the record", listOf(
                    "Every reissue is entered in the reissue log on the owner device, with its own running id (RK-000001…).",
                    "The record holds the code type, who held it, their role, the company, the old and new identifiers, the reason, who authorised it, and whether the old code was revoked.",
                    "The record holds identifiers only — never a private key or a password.",
                    "The log is kept book-style and searchable, and is reviewed from time to time for repeated or unexplained losses."
                ))
            )
        ),
        Policy(
            id = "mailbox",
            title = "Account and mailbox security",
            intro = "Mailbox credentials are protected on the device and are not visible to the people who use them.",
            sections = listOf(
                Section("How credentials are held", listOf(
                    "Mailbox passwords are sealed in the device's secure keystore, never shown and never written to a file.",
                    "A company mailbox passkey seals the password to one device and expires after a period the administrator sets (a year by default, up to three), so staff can use the mailbox without ever seeing its password.",
                    "If the app detects it has been tampered with, saved passwords and keys are erased before anything else runs."
                ))
            )
        ),
        Policy(
            id = "data",
            title = "Data handling and privacy",
            intro = "Mail stays on the user's device. Nothing leaves it, or is changed, without the user's own action.",
            sections = listOf(
                Section("What happens to your mail", listOf(
                    "There is no Eagle Mail server: mail is read and sent straight between the device and the mailbox provider.",
                    "AI features use the user's own API key, are opt-in per account, and never send, move, delete or unsubscribe anything without the user tapping to confirm.",
                    "Error reports carry no mail content and no passwords, and are sent only when the user taps to send them."
                ))
            )
        ),
        Policy(
            id = "records",
            title = "Company records and retention",
            intro = "A company office keeps a verifiable trail of what was issued and sent.",
            sections = listOf(
                Section("Retention", listOf(
                    "On company mailboxes, deleting mail can be turned off, and a copy of everything sent is always filed so it can be tracked.",
                    "Issue logs, passkey logs and the reissue log are kept book-style, searchable and exportable for the compliance file.",
                    "A personal mailbox on the same device is not restricted in this way."
                ))
            )
        ),
        Policy(
            id = "compliance",
            title = "Screening and compliance",
            intro = "Sanctions and fraud screening in the app is an aid to the user's own checks.",
            sections = listOf(
                Section("Using the screening", listOf(
                    "Screening results are a decision aid, not legal clearance, and do not replace the office's own compliance process.",
                    "Eagle Mail makes no claim of IMO, IACS or classification-society compliance.",
                    "Keep a dated screening record for each decision, and escalate anything unclear to the compliance officer."
                ))
            )
        ),
        Policy(
            id = "use",
            title = "Acceptable use",
            intro = "The app is licensed to the user or office it was issued to.",
            sections = listOf(
                Section("Licences and seats", listOf(
                    "A licence or office seat is for the device and person it was issued to and is not transferred by sharing a key.",
                    "When someone leaves, their device is revoked and, where needed, their codes are reissued and logged.",
                    "The licence owner's admin area is protected by the device's own lock and is for the owner's device only."
                ))
            )
        )
    )

    /**
     * One policy entry, made of a stable id string, a heading, a short intro sentence and its
     * sections in order. As a data class it compares and hashes by all four fields. Two entries
     * with the same id but different text are therefore not equal. The type itself does not reject
     * a blank id or an empty sections list, so keeping these sensible rests only on how the
     * POLICIES entries are written.
     */
    data class Policy(
        val id: String,
        val title: String,
        val intro: String,
        val sections: List<Section>
    )

    /**
     * A titled group of points, where each point is one complete sentence kept as a plain string
     * with no markup. The order of points is kept exactly as listed. An empty points list is
     * accepted by the type, although every section written above has at least three points.
     */
    data class Section(val title: String, val points: List<String>)
}
