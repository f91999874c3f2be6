/*
 * Tests the fleet dashboard path. ShipOffice.status signs a field map with a device identity, and
 * readStatus checks it and reports whether the signer's fingerprint passes the trust test it is
 * given. FleetBoard.rows joins the fleet list with the statuses and the group names, and grouped
 * orders them into sections. The second test drives the stored Fleet state through received and
 * trust.
 */
package com.dalrerio.mail.desktop

import com.dalrerio.mail.core.net.DeviceIdentity
import com.dalrerio.mail.core.net.FleetBoard
import com.dalrerio.mail.core.net.ShipOffice
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

/** The fleet dashboard as FleetScreen builds it: signed ship status, the office's trust, the board rows. */
class FleetBoardTest {
    /**
     * All times are whole hours counted from a fixed now, so the age checks don't depend on the
     * clock.
     */
    private val hour = 3_600_000L
    private val now = 1_000 * hour

    @Test
    fun `a ship's signed status lands on the board once its PC is trusted, and troubled or silent ships come first`() {
        val ship = DeviceIdentity.create("Beryl Star bridge")
        val mail = ShipOffice.status(mapOf("imo" to "9074729", "vessel" to "BERYL STAR", "problems" to "Radar 2 down"), ship, now - hour)
        // A status from an untrusted device is still read, with trusted false, and its fingerprint
        // is then used as the trusted one.
        val (unknown, trustedBefore) = ShipOffice.readStatus(mail) { false }!!
        assertEquals(false, trustedBefore)
        val (status, trusted) = ShipOffice.readStatus(mail) { it == unknown.fingerprint }!!
        assertEquals(true, trusted)
        // A status that names no IMO is dropped.
        assertNull(ShipOffice.readStatus(ShipOffice.status(mapOf("vessel" to "X"), ship, now)) { true })

        val quiet = ShipOffice.ShipStatus("9000003", "CALM SEA", now - hour, "fp", emptyMap())
        // The second ship has a blank name in the list, so its name comes from its status as "CALM
        // SEA". The third ship has no status and no group, so it lands under UNGROUPED.
        val rows = FleetBoard.rows(
            listOf("9074729" to "Beryl Star", "9000003" to "", "9000001" to "Never Heard"),
            mapOf(status.imo to status, quiet.imo to quiet),
            mapOf("9074729" to "Tankers", "9000003" to "Tankers"),
        )
        val board = FleetBoard.grouped(rows, now)
        assertEquals(listOf("Tankers", FleetBoard.UNGROUPED), board.map { it.first })
        // Beryl Star comes first because it reports a problem, even though both statuses are an
        // hour old.
        assertEquals(listOf("Beryl Star", "CALM SEA"), board[0].second.map { it.name })
        assertEquals(listOf("Radar 2 down"), board[0].second[0].problems)
        assertEquals(listOf("Never Heard"), board[1].second.map { it.name })
    }

    @Test
    fun `a trusted ship PC reporting under a sister ship's IMO leaves its master address and asks to be trusted again`() {
        TestHome.ready()
        val a = DeviceIdentity.create("Beryl Star bridge"); val b = DeviceIdentity.create("Coral Bay bridge")
        Fleet.received(ShipOffice.status(mapOf("imo" to "9074729", "vessel" to "BERYL STAR", "masterEmail" to "master@beryl.example"), a, now - 2 * hour))
        Fleet.received(ShipOffice.status(mapOf("imo" to "9176187", "vessel" to "CORAL BAY", "masterEmail" to "master@coral.example"), b, now - 2 * hour))
        Fleet.trust(a.fingerprint); Fleet.trust(b.fingerprint)
        // Device a, already trusted for 9074729, now claims Coral Bay's IMO with Beryl's master
        // address. The stored Coral Bay status keeps its own address, and a's report waits in
        // pending under a's fingerprint.
        Fleet.received(ShipOffice.status(mapOf("imo" to "9176187", "vessel" to "CORAL BAY", "masterEmail" to "master@beryl.example"), a, now - hour))
        assertEquals("master@coral.example", Fleet.state.statuses.getValue("9176187").values["masterEmail"])
        assertEquals("9176187", Fleet.state.pending.getValue(a.fingerprint).imo)
    }
}
