package com.dalrerio.mail.core.update

import kotlinx.serialization.Serializable

/**
 * An update offer.
 *
 * Holds the offer's data and the rules for choosing an offer for a PC
 * and for a tablet. Nothing here goes to the network, writes files or
 * touches the installer.
 */
@Serializable
data class SharedUpdate(
    val name: String,
    val kind: String,
    val version: String,
    val sha256: String,
    val size: Long,
    /** The base the file applies to. Empty by default. */
    val base: String = "",
    /** The build number; the "apk" is chosen by it. */
    val build: Int = 0,
) {
    /**
     * Kinds are matched by exact string equality, so an offer with any other kind is never chosen
     * by forPc or forTablet.
     */
    companion object {
        const val INSTALLER = "installer"
        const val SMALL = "small"
        const val APK = "apk"
        const val FULL = "full"

        /**
         * File name check: not blank, at most 120 characters,
         * only letters, digits, dot, underscore and hyphen, no dot
         * at the start.
         */
        fun safeName(name: String): Boolean =
            name.isNotBlank() && name.length <= 120 &&
                name.matches(Regex("[A-Za-z0-9._-]+")) &&
                !name.startsWith(".")

        /**
         * Which offer counts as the update for a PC.
         *
         * Only offers strictly newer than running are taken, and of those the
         * files of the newest version. When the folder's base (folderBase) is
         * known, the order is: "full" with a base equal to folderBase; "small"
         * with base [base], if folderBase matches base; "full" without a
         * base; "installer". Without folderBase: "small" with base [base],
         * then "installer".
         */
        fun forPc(
            offered: List<SharedUpdate>,
            running: String,
            base: String,
            folderBase: String? = null,
        ): SharedUpdate? {
            // Only a strictly newer version.
            val newer = offered.filter { UpdateCheck.compare(it.version, running) > 0 }
            // An empty newer list yields null here, so there is no update. On a version tie the
            // first maximal offer is kept.
            val latest = newer.maxWithOrNull { a, b ->
                UpdateCheck.compare(a.version, b.version)
            } ?: return null
            // All files of the newest version.
            val latestFiles = newer.filter {
                // Grouping uses compare rather than string equality, so every file comparing equal
                // to latest stays in the list.
                UpdateCheck.compare(it.version, latest.version) == 0
            }

            if (folderBase != null) {
                latestFiles.firstOrNull {
                    // The non-blank check keeps a full file without a base out of this step; such
                    // a file is taken later as a fallback.
                    it.kind == FULL &&
                        it.base.isNotBlank() &&
                        UpdateCheck.compare(it.base, folderBase) == 0
                }?.let { return it }

                // A small file fits only when the folder's base
                // matches base.
                if (UpdateCheck.compare(folderBase, base) == 0) {
                    latestFiles.firstOrNull {
                        it.kind == SMALL &&
                            UpdateCheck.compare(it.base, base) == 0
                    }?.let { return it }
                }

                // The order of these steps sets priority. Moving this above the small check would
                // replace matching patches with full downloads.
                latestFiles.firstOrNull { it.kind == FULL && it.base.isBlank() }
                    ?.let { return it }
                return latestFiles.firstOrNull { it.kind == INSTALLER }
            }

            // Without a folder base, full files are never chosen, whatever their base.
            latestFiles.firstOrNull {
                it.kind == SMALL && UpdateCheck.compare(it.base, base) == 0
            }?.let { return it }

            return latestFiles.firstOrNull { it.kind == INSTALLER }
        }

        /**
         * The offer for a tablet: the "apk" with the highest build number
         * among those newer than build.
         */
        fun forTablet(offered: List<SharedUpdate>, build: Int): SharedUpdate? =
            offered.filter { it.kind == APK && it.build > build }
                .maxByOrNull { it.build }
    }
}
