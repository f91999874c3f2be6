/*
 * Checks that the settings search sends each link's title, and some looser words, to the right
 * section. It also checks that a licence text without the vendor keys is refused with LIC-001, and
 * that the licence request draft takes the company name from the setup.
 */
package com.dalrerio.mail.desktop

import com.dalrerio.mail.core.errors.EagleError
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class SettingsScreensTest {

    @Test
    fun settingsSearchLeadsToEachSection() {
        // Each link's own title must rank that link's section first; the title is passed as the
        // failure message.
        for (l in SETTING_LINKS) assertEquals(l.section, settingLinks(l.title).first().section, l.title)
        assertEquals(listOf(Section.BACKUPS), settingLinks("Passphrase").map { it.section })
        assertEquals(listOf(Section.APPEARANCE), settingLinks("dark theme").map { it.section })
        // A blank query returns the full list unchanged.
        assertEquals(SETTING_LINKS, settingLinks("  "))
        assertTrue(settingLinks("no such setting").isEmpty())
    }

    @Test
    fun licenceFileIsRefusedWithoutTheVendorKeys() {
        val e = assertThrows(EagleError::class.java) { LicenceState.load("{\"any\":\"licence\"}") }
        assertEquals("LIC-001", e.code.code)
        // The error code also starts the message text.
        assertTrue(e.message!!.startsWith("LIC-001"))
    }

    @Test
    fun licenceRequestDraftNamesTheCompanyFromTheSetup() {
        // The draft needs a set-up home to find a company name.
        TestHome.ready()
        val d = LicenceScreens.requestDraft()
        assertTrue(d.body.contains("Acme Shipping"), d.body)
    }
}
