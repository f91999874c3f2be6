/*
 * Defines the form fields each Profile asks for and checks the values entered. Each check is a
 * lambda that returns null for a good or blank value and an error message otherwise, so a required
 * field has to be enforced separately. fieldsFor builds each profile's list from a shared company
 * list plus extras. problems runs that list over a key-to-value map, trimming each value, and maps
 * a field's key to its single problem.
 */
package com.dalrerio.mail.core.plan

import java.util.Locale

/**
 * The details a profile asks for, and their checks.
 */
object ProfileDetails {

    private val EMAIL = { v: String ->
        if (v.isBlank() || Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+").matches(v.trim())) null
        else "Not an email address"
    }

    /**
     * Removes a leading "IMO" and trims, so "IMO 1234567" and "1234567" reach ImoCheck.isValid as
     * the same digits. The prefix match is case-sensitive.
     */
    private val IMO = { v: String ->
        val digits = v.removePrefix("IMO").trim()
        if (digits.isBlank() || ImoCheck.isValid(digits)) null
        else "An IMO number has 7 digits and its last digit must match the check"
    }

    private val GSTIN_CHECK = { v: String ->
        if (v.isBlank() || Gstin.isValid(v)) null else "This GSTIN is not valid"
    }

    /**
     * Only the check uppercases, so "abc" passes as ABC; the entered value itself is not changed
     * here.
     */
    private val CODE = { v: String ->
        if (v.isBlank() || Regex("[A-Z0-9]{2,6}").matches(v.trim().uppercase(Locale.ROOT))) null
        else "2 to 6 letters or digits"
    }

    /**
     * The shared base for company-like profiles; SHIP_MANAGEMENT, SMALL_BUSINESS and the else
     * branch build on it in this order.
     */
    private val COMPANY: List<DetailField> = listOf(
        DetailField("name", "Company name", required = true),
        DetailField("short", "Short name for reference IDs", required = true,
            hint = "For example ABC", check = CODE),
        DetailField("country", "Country of registration", required = true),
        DetailField("registration", "Registration number", required = false),
        DetailField("gstin", "GSTIN (Indian companies)", required = false,
            hint = "Needed for India pricing", check = GSTIN_CHECK),
        DetailField("address", "Office address", required = true),
        DetailField("adminEmail", "Main admin's email", required = true, check = EMAIL),
    )

    fun fieldsFor(profile: Profile): List<DetailField> = when (profile) {
        Profile.PERSONAL -> listOf(
            DetailField("name", "Your name", required = true),
            DetailField("email", "Main email address", required = true, check = EMAIL),
        )
        // The DOC holder and DPA fields are appended, so they come after all company fields.
        Profile.SHIP_MANAGEMENT -> COMPANY + listOf(
            DetailField("docHolder", "DOC holder (ISM)", required = false),
            DetailField("dpaEmail", "DPA email", required = false, check = EMAIL),
        )
        // Vessels get their own list and none of the company fields.
        Profile.VESSEL -> listOf(
            DetailField("vessel", "Vessel name", required = true, hint = "For example MV Example"),
            DetailField("imo", "IMO number", required = true, check = IMO),
            DetailField("flag", "Flag", required = true,
                hint = "Decides the price list: India or International"),
            DetailField("callSign", "Call sign", required = false),
            DetailField("code", "Vessel code for reference IDs", required = true,
                hint = "For example DST", check = CODE),
            DetailField("manager", "Managing company", required = false),
            DetailField("masterEmail", "Master's email", required = true, check = EMAIL),
            DetailField("officeEmail", "Office email for the daily status",
                required = false, hint = "The office's Eagle Mail reads it for the Fleet dashboard",
                check = EMAIL),
        )
        // Same fields and order as COMPANY, but without the optional registration number.
        Profile.SMALL_BUSINESS -> COMPANY.filter { it.key != "registration" }
        // Maritime profiles use the company fields as they are; the others
        // also ask for the head office email.
        else -> if (profile.marine) COMPANY else COMPANY + listOf(
            DetailField("officeEmail", "Head office email for the daily status",
                required = false,
                hint = "The head office's Eagle Mail reads it for the Branches dashboard",
                check = EMAIL),
        )
    }

    /** Validate every field of the profile: key to problem. */
    fun problems(profile: Profile, values: Map<String, String>): Map<String, String> =
        fieldsFor(profile).mapNotNull { f ->
            val v = values[f.key].orEmpty().trim()
            when {
                // An empty required field gets only the required message, and its check does not
                // run; a missing key counts as empty through orEmpty.
                f.required && v.isBlank() -> f.key to "${f.label} is required"
                else -> f.check(v)?.let { f.key to it }
            }
        }.toMap()
}
