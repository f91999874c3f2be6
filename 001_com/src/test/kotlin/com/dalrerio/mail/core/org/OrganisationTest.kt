package com.dalrerio.mail.core.org

import com.dalrerio.mail.core.plan.Profile
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class OrganisationTest {
    private var clock = 1_000_000L
    private val events = mutableListOf<String>()
    private val org = Organisation(OrgState(), log = { e, _, _ -> events += e }, now = { clock++ }).apply {
        start(Profile.SHIP_MANAGEMENT, "Dina Director", "dina@fleet.example.com")
    }
    private val dina get() = org.byAddress("dina@fleet.example.com")!!.id

    private fun hire(name: String, position: String): String {
        org.savePerson(dina, Person("", name, "${name.lowercase()}@fleet.example.com", position))
        return org.byAddress("${name.lowercase()}@fleet.example.com")!!.id
    }

    @Test
    fun `a ship manager starts with its departments and the director as main admin`() {
        val s = org.state
        assertEquals(listOf("OPS", "TEC", "PUR", "CRW", "QHS"), s.departments.map { it.code })
        assertEquals(listOf("D-CRW"), s.departments.filter { it.`private` }.map { it.id })
        assertEquals(13, s.positions.size)
        assertEquals(listOf("R-MAIN"), s.positions.filter { it.main }.map { it.id })
        assertTrue(s.positions.single { it.id == "R-TEC-HEAD" }.head)
        assertEquals(setOf(Power.OWN_DEPARTMENT, Power.RECORDS, Power.AUDIT), s.positions.single { it.id == "R-QHS-HEAD" }.powers)
        assertTrue(org.isMain(dina))
        assertEquals(Power.entries.toSet(), org.powersOf(dina))
        assertThrows(OrgException::class.java) { org.start(Profile.VESSEL, "X", "x@y") }

        val crewHead = hire("Carla", "R-CRW-HEAD")
        val tech = hire("Tom", "R-TEC-STAFF")
        assertEquals("CRW", org.refCodeFor("carla@fleet.example.com"))
        assertTrue(org.canSeePrivate(crewHead, "D-CRW"))
        assertFalse(org.canSeePrivate(tech, "D-CRW"))
        assertTrue(org.canManage(crewHead, "D-CRW"))
        assertFalse(org.canManage(crewHead, "D-TEC"))
    }

    @Test
    fun `a deletion needs the department head and a top role from two other people, and a hold stops it`() {
        val head = hire("Hanna", "R-OPS-HEAD")
        val ops = hire("Olaf", "R-OPS-STAFF")
        val r = org.requestDelete(ops, "Thread OPS-0042", "D-OPS", record = false)
        assertThrows(OrgException::class.java) { org.approve(ops, r.id) }          // not the requester
        assertEquals(setOf("top"), org.missing(org.approve(head, r.id)))
        assertThrows(OrgException::class.java) { org.approve(head, r.id) }         // not twice
        assertEquals(DeleteRequest.State.APPROVED, org.approve(dina, r.id).state)

        org.setHold(dina, "ops-0043", on = true)
        assertThrows(OrgException::class.java) { org.requestDelete(ops, "Thread", "D-OPS", false, holdKey = "OPS-0043 ") }
        val later = org.requestDelete(ops, "Thread", "D-OPS", false, holdKey = "OPS-0044")
        org.setHold(dina, "OPS-0044", on = true)
        assertThrows(OrgException::class.java) { org.approve(head, later.id) }
        assertThrows(OrgException::class.java) { org.setHold(ops, "X", true) }
    }

    @Test
    fun `a deputy holds the powers for the time named, the main admin hands over, people leave`() {
        val qhse = hire("Quinn", "R-QHS-HEAD")
        val ops = hire("Olaf", "R-OPS-STAFF")
        val from = clock + 1000
        org.addDeputy(qhse, qhse, ops, from, from + 86_400_000L)
        assertFalse(Power.RECORDS in org.powersOf(ops, from - 1))
        assertTrue(Power.RECORDS in org.powersOf(ops, from))
        assertFalse(Power.RECORDS in org.powersOf(ops, from + 86_400_000L))
        assertThrows(OrgException::class.java) { org.addDeputy(qhse, qhse, ops, from, from + 121L * 86_400_000L) }
        assertThrows(OrgException::class.java) { org.savePerson(ops, org.person(ops)!!.copy(positionId = "R-OPS-HEAD")) }

        assertThrows(OrgException::class.java) { org.leave(qhse, dina) }
        org.handOverMain(dina, qhse, "R-OPS-STAFF")
        assertTrue(org.isMain(qhse))
        assertFalse(org.isMain(dina))
        org.leave(qhse, ops)
        assertTrue(org.state.deputies.isEmpty())
        assertEquals("Person left", events.last())
    }

    @Test
    fun `a head can't move another head down, and the main admin leaves the main position only by handover`() {
        val hanna = hire("Hanna", "R-OPS-HEAD")
        val henrik = hire("Henrik", "R-OPS-HEAD")
        assertThrows(OrgException::class.java) { org.savePerson(hanna, org.person(henrik)!!.copy(positionId = "R-OPS-STAFF")) }
        assertThrows(OrgException::class.java) { org.savePerson(dina, org.person(dina)!!.copy(positionId = "R-OPS-STAFF")) }
    }

    @Test
    fun `a department's chart gives its network mailing list`() {
        hire("Hanna", "R-OPS-HEAD")
        hire("Olaf", "R-OPS-STAFF")
        hire("Pia", "R-OPS-STAFF")
        org.saveDepartment(dina, org.department("D-OPS")!!.copy(mailbox = "Ops Team@fleet.example.com"))
        val plan = NetworkLink.plan(org, "D-OPS", "fleet.example.com", setOf("hanna", "olaf"))
        assertEquals(NetworkLink.Plan("opsteam", "Operations", listOf("hanna", "olaf"), "hanna", listOf("Pia")), plan)
        assertEquals(null, NetworkLink.loginOf("hanna@other.example.com", "fleet.example.com", setOf("hanna")))
        assertThrows(IllegalArgumentException::class.java) { NetworkLink.plan(org, "D-NONE", "x", emptySet()) }
    }
}
