package com.dalrerio.mail.testlab

import com.dalrerio.mail.core.ref.RefSeries

/** Wszystkie role demonstracji. */
data class DemoWorld(
    val profile: DemoProfile,
    val organisation: String,
    val shortName: String,
    val domain: String,
    val departments: List<DemoDepartment>,
    val people: List<DemoPerson>,
    val vessels: List<DemoVessel> = emptyList(),
    val series: List<RefSeries> = emptyList(),
    val contacts: List<DemoPerson> = emptyList(),
) {
    /** Admin główny — pierwsza osoba z uprawnieniem mainAdmin, wliczając załogi statków. */
    val mainAdmin: DemoPerson
        get() = (people + vessels.flatMap { it.crew }).first { it.mainAdmin }

    /** Osoby danego działu. */
    fun department(code: String): List<DemoPerson> =
        people.filter { it.department == code }

    /** Kierownik działu (administrator działowy). */
    fun headOf(code: String): DemoPerson =
        people.first { it.department == code && it.departmentAdmin }
}
