/*
 * Holds fixed install-blocker advice as two ordered lists of readable strings, one for tablets and
 * one for PCs, with no logic or shared state.
 */
package com.dalrerio.mail.core.update

/**
 * Things that stop an app from installing, with the fix written so anyone can follow it.
 */
object Blockers {
    /**
     * Order runs from on-device protections, through managed-device policy, to a manual download
     * as the last resort, so the final entry is always the catch-all step.
     */
    val tablet =
        listOf(
            "Samsung Auto Blocker: Settings › Security and privacy › Auto Blocker. Turn it off, update, then turn it on again.",
            "Google Play Protect: if it warns, choose More details, then Install anyway.",
            "Install unknown apps: Settings › Apps › Eagle Mail › Install unknown apps › Allow.",
            "A company-managed tablet: the IT department's device policy may block installs; ask them to allow Eagle Mail.",
            "Still stopped: download the app from downloads.example/eaglemail.html and open the file. Mail and settings stay.",
        )

    /**
     * Has the same ordering as tablet: Windows and antivirus blocks first, then company policy,
     * then the manual installer download as the last entry.
     */
    val pc =
        listOf(
            "Windows SmartScreen: choose More info, then Run anyway.",
            "Smart App Control (Windows 11): Windows Security › App and browser control. It can block apps without a code-signing certificate.",
            "Antivirus: allow Eagle Mail, or restore the file from its quarantine.",
            "Controlled folder access: Windows Security › Virus and threat protection › Ransomware protection › Allow an app through, and add Eagle Mail.",
            "A company-managed PC: the IT department's policy may block installs; ask them to allow Eagle Mail.",
            "Still stopped: download the installer from downloads.example/eaglemail.html and run it. Mail and settings stay.",
        )
}
