@file:JvmName("LicenceFitKt")

package com.dalrerio.mail.core.licence

/**
 * The same request for another kind of client: its plan and, where the type names vessels and
 * none are entered yet, an empty vessel row. Vessels the issuer has already entered are kept.
 */
fun LicenceApplication.withClientType(t: ClientType): LicenceApplication {
    // PERSONAL, FLEET, VESSEL and DIRECTOR always get a fixed plan; only OFFICE looks at the
    // current one.
    val plan = when (t) {
        ClientType.PERSONAL -> AppPlan.PRO
        ClientType.FLEET, ClientType.VESSEL -> AppPlan.VESSEL
        // An office keeps its current plan, except that Vessel is swapped for Business.
        ClientType.OFFICE -> if (this.plan == AppPlan.VESSEL) AppPlan.BUSINESS else this.plan
        ClientType.DIRECTOR -> AppPlan.ENTERPRISE
    }
    // A Director with no offices entered starts with two empty ones, the first marked as such.
    val addresses = when (t) {
        ClientType.DIRECTOR -> offices.ifEmpty {
            listOf(AppOffice(director = true), AppOffice())
        }
        else -> offices
    }
    val ships = when (t) {
        // Entered vessels are kept; an empty list gets one blank row to fill in.
        ClientType.FLEET, ClientType.VESSEL -> vessels.ifEmpty { listOf(AppVessel()) }
        else -> vessels
    }
    return copy(
        clientType = t,
        plan = plan,
        vessels = ships,
        offices = addresses,
    )
}

/** The request for a recommended type, plan and all. */
fun LicenceApplication.withFit(f: LicenceFit): LicenceApplication =
    withClientType(f.type).copy(plan = f.plan)
