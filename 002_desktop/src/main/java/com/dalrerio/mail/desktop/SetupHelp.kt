package com.dalrerio.mail.desktop

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.dalrerio.mail.core.licence.LicenceFit
import com.dalrerio.mail.core.licence.LicenceFits
import com.dalrerio.mail.core.plan.Feature
import com.dalrerio.mail.core.plan.SetupHelper
import java.io.File

object SetupHelp {
    /**
     * A getter, so the file path is worked out from AppData.dir each time it is read.
     */
    private val hiddenFile: File get() = File(AppData.dir, "setup-helper-hidden")

    /** Kept as a marker file in the app data directory. */
    var hidden: Boolean
        get() = hiddenFile.exists()
        set(v) { if (v) hiddenFile.writeText("1") else hiddenFile.delete() }

    /** Whether the director's eye is offered to this operator at all: the
     *  MULTI_OFFICE tier and the DIRECTOR surface for the current profile. */
    val directorAllowed: Boolean
        get() = planAllows(Feature.MULTI_OFFICE) &&
            Section.DIRECTOR.shownFor(AppData.profile)

    /** The checklist rows, each ticked by what its own store holds. */
    fun rows(): List<SetupHelper.Row> {
        val profile = AppData.profile
        // The hub is read once, so every check below sees the same value.
        val hub = Net.hub
        // These keys must match those in section(); an unmatched key goes to Section.ABOUT.
        val done = buildSet {
            if (Security.login.isSetUp) add("security")
            val accounts = Accounts.all()
            if (accounts.isNotEmpty()) add("mailbox")
            if (accounts.any { MailPrefs.signature(it.id).isNotBlank() }) add("signature")
            // A failed read counts as no export, and a timestamp of zero or less leaves the row
            // unticked.
            if (runCatching { Backups.lastExportAt() }.getOrDefault(0L) > 0) add("backup")

            // A hub operator or a member has done the network job.
            if (hub != null || Net.mode == Net.Mode.MEMBER) add("network")

            // A member always counts; otherwise the hub needs more than one member.
            if (Net.mode == Net.Mode.MEMBER || (hub?.state?.members?.size ?: 0) > 1) {
                add("ids")
            }

            val seats = hub?.state?.groups.orEmpty()
            // A member always counts; otherwise hub groups or role addresses do.
            if (Net.mode == Net.Mode.MEMBER ||
                seats.isNotEmpty() ||
                MailPrefs.state.roleAddresses.isNotEmpty()) {
                add("groups")
            }

            // Any screening list holding entries counts.
            if (runCatching { Sanctions.store.info().any { it.count > 0 } }
                    .getOrDefault(false)) {
                // A failed read of the lists leaves the row unticked rather than breaking the
                // checklist.
                add("screening")
            }

            if (runCatching { IntakeDesk.queue.settings.anyActive }.getOrDefault(false)) {
                add("intake")
            }

            if (Fleet.listed().isNotEmpty()) add("fleet")

            val d = Director.state
            // Ticked by saved statuses or an address, whether or not directorAllowed is true.
            if (d.statuses.isNotEmpty() || d.directorEmail.isNotBlank()) add("director")

            // Either owning the product or holding a current licence ticks the row; a failed read
            // ticks nothing.
            if (runCatching { LicenceState.isOwner() || LicenceState.current() != null }
                    .getOrDefault(false)) {
                add("licence")
            }

            // There is nothing to set up, so this row is always ticked.
            add("updates")
        }

        // directorAllowed goes in with the facts, so the rows can depend on whether the director
        // surface is offered.
        return SetupHelper.rows(profile, SetupHelper.Facts(done, AppData.tier(), directorAllowed))
    }

    /** Where a row takes you. */
    fun section(key: String): Section = when (key) {
        "security" -> Section.SECURITY
        "mailbox" -> Section.ACCOUNTS
        "signature" -> Section.ACCOUNTS
        "backup" -> Section.BACKUPS
        "network" -> Section.NETWORK
        "ids" -> Section.NETWORK
        "groups" -> if (AppData.profile.hasDepartments) Section.DEPARTMENTS else Section.NETWORK
        "screening" -> Section.SANCTIONS
        "intake" -> Section.INTAKE
        "fleet" -> Section.SETUP
        "director" -> Section.DIRECTOR
        "licence" -> Section.LICENCE
        else -> Section.ABOUT
    }

    /** Whether the licence fit dialog is open. */
    var fitOpen by androidx.compose.runtime.mutableStateOf(false)

    /** The licence fits for the current profile and whether the director's
     *  eye is reachable. */
    fun fits(): List<com.dalrerio.mail.core.licence.LicenceFit> =
        LicenceFits.forProfile(AppData.profile, directorAllowed)

    /** The licence row asks a question rather than points at a place, so it
     *  opens the fit dialog; every row then goes to its section. */
    fun open(key: String, go: (Section) -> Unit) {
        // Set before navigating, so the dialog is already open when Section.LICENCE shows.
        if (key == "licence") fitOpen = true
        go(section(key))
    }
}
