/*
 * Uses NetworkLab, which joins devices to a running hub, to check two admin jobs from the devices'
 * side: revoking one device of a login ID, and handing the Master ID to a new name. Hub changes
 * reach devices asynchronously, so each step waits with lab.eventually rather than asserting at
 * once.
 */
package com.dalrerio.mail.testlab

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

/** The Master's Login IDs jobs on the hub as NetworkLab runs it: unpairing one PC, the Master's own crew change. */
class HubLoginIdsTest {

    @Test
    fun `the Master unpairs one PC of an ID and its other PC stays on the network`() {
        NetworkLab().use { lab ->
            val deck = lab.join("bosun", "Deck PC")
            val cabin = lab.join("bosun", "Cabin PC")
            // Revoking by fingerprint removes only that device: the member record then lists just
            // the cabin PC, and the deck PC gets the NET-002 denial that an unpaired device gets.
            lab.hub.revokeDevice("bosun", deck.identity.fingerprint)
            lab.eventually("the deck PC turned away") { "NET-002" in deck.denied }
            assertEquals(listOf(cabin.identity.fingerprint), lab.hub.state.members.first { it.loginId == "bosun" }.devices)
            cabin.send("master", "Still here", "from the cabin")
            lab.eventually("the cabin's mail at the Master") { lab.toMaster.any { it.body == "from the cabin" } }
        }
    }

    @Test
    fun `the Master's own crew change gives the Master's ID the new name across the network`() {
        NetworkLab().use { lab ->
            val ann = lab.join("ann")
            val record = lab.hub.handOverMaster("Captain Two")
            assertEquals("master" to "Captain Two", record.loginId to record.toName)
            lab.eventually("ann sees the new Master") { ann.members.any { it.loginId == "master" && it.name == "Captain Two" } }
            // A blank name is rejected; runCatching captures the exception so its message can be
            // compared.
            assertEquals("Write the name of the person taking over", runCatching { lab.hub.handOverMaster(" ") }.exceptionOrNull()?.message)
        }
    }
}
