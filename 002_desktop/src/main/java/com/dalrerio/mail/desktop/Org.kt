/*
 * Holds the app's single Organisation, loaded lazily from encrypted JSON in the app data
 * directory, and a text file naming the current PC user. The Organisation gets two callbacks:
 * saveState writes each new state back and bumps version, and record appends events to the records
 * log. version is backed by Compose state, so composables that read it recompose after a save or
 * setMe. On first load, an org that is not set up is started from the setup values. refCode,
 * roleAddresses and sendAsFor derive per-account addresses and codes from the departments and mail
 * prefs.
 */
package com.dalrerio.mail.desktop

import androidx.compose.runtime.mutableStateOf

import com.dalrerio.mail.core.mail.Account
import com.dalrerio.mail.core.org.OrgState
import com.dalrerio.mail.core.org.Organisation
import com.dalrerio.mail.core.org.Person
import com.dalrerio.mail.core.plan.Profile

import java.io.File

import kotlinx.serialization.json.Json

object Org {
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }
    private val file get() = File(AppData.dir, "org.json")
    private val meFile get() = File(AppData.dir, "org-me.txt")
    private val versionState = mutableStateOf(0)
    var version: Int
        get() = versionState.value
        private set(value) { versionState.value = value }

    val org by lazy {
        val s = runCatching {
            // A missing file (null from readText makes !! throw) or undecodable JSON both fall
            // back to an empty OrgState.
            json.decodeFromString(OrgState.serializer(), AppData.cipher.readText(file)!!)
        }.getOrNull() ?: OrgState()
        val o = Organisation(s, { saveState(it) }, { ev, by, data -> record(ev, by, data) })
        if (!o.isSetUp) runCatching {
            val c = AppData.setup.current()
            // The first key with a non-blank value wins; "admin" is used when none has one.
            val admin = listOf("adminEmail", "masterEmail", "email")
                .firstNotNullOfOrNull { c[it].takeUnless { v -> v.isNullOrBlank() } } ?: "admin"
            // Personal profiles take "name", vessel profiles a non-blank "masterName"; otherwise
            // the profile's mainAdmin is used.
            val named = c["name"]?.takeIf { AppData.profile == Profile.PERSONAL }
                ?: c["masterName"]?.takeIf { it.isNotBlank() && AppData.profile == Profile.VESSEL }
                ?: AppData.profile.mainAdmin
            o.start(AppData.profile, named, admin, c["orgKind"])
        }
        o
    }

    private fun nameOf(id: String): String = org.person(id)?.let { "${it.name} <${it.address}>" } ?: id

    /**
     * An unreadable file, an unknown id or an inactive person all fall back to the org's main
     * admin.
     */
    val me: Person? get() = runCatching { AppData.cipher.readText(meFile) }.getOrNull()
        ?.trim()?.let { org.person(it) }?.takeIf { it.active } ?: org.mainAdmin

    fun setMe(personId: String) {
        AppData.cipher.writeText(meFile, personId)
        AppData.records.append("OC", nameOf(org.mainAdmin?.id ?: ""),
            mapOf("event" to "PC user set", "person" to nameOf(personId)))
        version++
    }

    /**
     * The department ref code for mail filed under the given account; "GEN" when none is found.
     */
    fun refCode(accountEmail: String): String =
        runCatching {
            val o = org
            // A department whose mailbox is this account carries its code directly.
            val dept = o.state.departments.firstOrNull {
                it.mailbox.isNotBlank() && it.mailbox.equals(accountEmail, true)
            }?.code
                // Otherwise the department of the account's owner, then of the current user,
                // else the general pool.
                ?: o.byAddress(accountEmail)?.let { o.departmentOf(it) }?.code
                ?: me?.let { o.departmentOf(it) }?.code
                ?: "GEN"
            dept
        }.getOrDefault("GEN")

    /** Role mailboxes from the mail prefs and the org departments, trimmed, lower-cased, de-duplicated. */
    fun roleAddresses(): List<String> =
        (MailPrefs.state.roleAddresses + runCatching { org.state.departments.map { it.mailbox } }.getOrDefault(emptyList()))
            .map { it.trim().lowercase() }
            .filter { '@' in it }
            .distinct()

    /** Role addresses on the account's own domain, other than the account's own address. */
    fun sendAsFor(account: Account): List<String> =
        roleAddresses().filter {
            // Role addresses are already lower-cased, so only the account's domain needs
            // lowercasing for the comparison.
            it.substringAfter('@') == account.email.substringAfter('@').lowercase()
                && !it.equals(account.email, true)
        }

    private fun saveState(s: OrgState) {
        // A failed write is swallowed, and version still increments.
        runCatching { AppData.cipher.writeText(file, json.encodeToString(OrgState.serializer(), s)) }
        version++
    }

    private fun record(event: String, by: String, data: Map<String, String>) {
        runCatching { AppData.records.append("OC", nameOf(by), data + ("event" to event)) }
    }
}
