package com.dalrerio.mail.core.templates

import com.dalrerio.mail.core.plan.Profile

/**
 * Entry order sets the order of added packs in forProfile.
 */
enum class TemplatePack(val label: String) {
    EVERYDAY("Everyday formal letters"),
    OFFICE("Office and business"),
    ACCOUNTS("Accounts and finance"),
    SHIPPING_AGENCY("Shipping agency"),
    BUNKER_TRADING("Bunker trading"),
    SHIP_MANAGEMENT("Ship management"),
    CHARTERING("Chartering and operations"),
    TRADING("Import and export"),
    VESSEL("On board");

    companion object {
        /** Packs for a profile. The profile's own packs come first, then the added packs
         * that [optionalFor] allows, sorted by declaration order, then the base list's last
         * pack (Everyday). */
        fun forProfile(
            p: Profile,
            added: Collection<TemplatePack> = emptyList(),
        ): List<TemplatePack> {
            // Every list ends with EVERYDAY, which the return keeps after the added packs.
            val base = when (p) {
                Profile.COMPANY_OFFICE -> listOf(OFFICE, ACCOUNTS, EVERYDAY)
                Profile.FREIGHT, Profile.TRADING -> listOf(TRADING, OFFICE, ACCOUNTS, EVERYDAY)
                Profile.VESSEL -> listOf(VESSEL, EVERYDAY)
                Profile.SHIP_MANAGEMENT -> listOf(SHIP_MANAGEMENT, EVERYDAY)
                Profile.PERSONAL -> listOf(EVERYDAY)
                else -> listOf(OFFICE, ACCOUNTS, EVERYDAY)
            }
            // Added packs the profile doesn't offer, or that base already holds, are dropped
            // without error.
            val extra = added.filter { it in optionalFor(p) && it !in base }
            // Example: COMPANY_OFFICE with TRADING and SHIPPING_AGENCY added gives OFFICE,
            // ACCOUNTS, SHIPPING_AGENCY, TRADING, EVERYDAY. last() throws on an empty list, so
            // every base list must hold at least one pack.
            return base.dropLast(1) + extra.sortedBy { it.ordinal } + base.last()
        }

        /** The packs that can optionally be added for a profile.
         *
         * The personal and on-board profiles offer nothing. */
        fun optionalFor(p: Profile): List<TemplatePack> = when (p) {
            Profile.COMPANY_OFFICE ->
                listOf(SHIPPING_AGENCY, BUNKER_TRADING, CHARTERING, SHIP_MANAGEMENT, TRADING)
            Profile.FREIGHT, Profile.TRADING ->
                listOf(SHIPPING_AGENCY, CHARTERING)
            Profile.SHIP_MANAGEMENT ->
                listOf(CHARTERING, ACCOUNTS, OFFICE, SHIPPING_AGENCY)
            Profile.SMALL_BUSINESS ->
                listOf(TRADING)
            Profile.PERSONAL, Profile.VESSEL -> emptyList()
            else -> listOf(TRADING)
        }
    }
}
