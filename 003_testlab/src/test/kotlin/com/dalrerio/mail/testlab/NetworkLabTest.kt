/*
 * Runs a lab hub with two paired members and checks delivery in two cases. Mail reaches an online
 * member directly; while that member is offline, mail waits in the hub queue until the member
 * restarts. Afterwards the first mail is still held exactly once and the sender's outbox is empty,
 * so nothing was resent twice.
 */
package com.dalrerio.mail.testlab

import com.dalrerio.mail.core.net.Role
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class NetworkLabTest {
    @Test
    fun `paired devices route mail online and queued`() {
        NetworkLab().use { lab ->
            val ann = lab.join("ann", "Ann", Role.CREW, password = "correct horse battery")
            val bob = lab.join("bob", "Bob")
            ann.send("bob", "Hello", "first")
            lab.eventually("bob has it") { bob.has("first") }
            lab.eventually("accepted") { ann.accepted.size == 1 }
            bob.close()
            lab.eventually("bob offline") { "bob" !in lab.hub.online }
            ann.send("bob", "Again", "queued")
            lab.eventually("queued") { lab.hub.state.queue.any { it.mail.body == "queued" } }
            bob.restart()
            lab.eventually("bob has queued") { bob.has("queued") }
            lab.eventually("queue drained") { lab.hub.state.queue.isEmpty() }
            assertEquals(1, bob.count("first"))
            assertTrue(ann.client.state.outbox.isEmpty())
        }
    }
}
