package com.dalrerio.mail.desktop

import com.dalrerio.mail.core.net.Hub
import com.dalrerio.mail.core.plan.Profile
import com.dalrerio.mail.core.plan.SetupOrganise
import com.dalrerio.mail.core.plan.SetupPages
import java.io.File
import kotlin.io.writeText

/** The tidying setup asked for actually happens here. Only ever acts when something was asked for. */
object SetupApply {

    /**
     * Applies what a user asked for while setting up: the lean data choice and the departments.
     * Failures while building the departments are ignored.
     */
    fun organise() {
        val answers = AppData.setup.current()
        val profile: Profile = AppData.profile
        // The lean data answer raises the check interval to at least 60.
        answers["link"]?.let { link -> SetupPages.Link.entries.find { it.name == link }?.let { if (it.dataLean) MailPrefs.update { s -> s.copy(checkEvery = maxOf(s.checkEvery, 60)) } } }
        // Any failure here is dropped, and the check interval change above stays applied.
        runCatching { SetupOrganise.departments(Org.org, answers, profile) }
    }

    /**
     * Adds the crew a user named while setting up as members of the hub. Only ever adds, and only
     * once; a member that cannot be added is skipped.
     */
    fun crewFor(hub: Hub) {
        val marker = File(AppData.dir, "net-crew-from-setup.txt")
        // The marker makes every later call return at once, even if earlier adds failed.
        if (marker.exists()) return
        // A missing crew answer or a failed parse yields no members.
        val crew = runCatching { SetupPages.crew(AppData.setup.current()["crew"].orEmpty()) }.getOrDefault(emptyList())
        // Blank parts are left out, e.g. name "Ann" with a blank rank gives "Ann".
        crew.forEach { m -> runCatching { hub.addMember(m.login, listOf(m.name, m.rank).filter { it.isNotBlank() }.joinToString(", ")) } }
        // Records how many were named, not how many were added, and is written even when zero.
        marker.writeText(crew.size.toString())
    }
}
