package com.dalrerio.mail.core.update

import kotlinx.serialization.Serializable

/**
 * One published release, as the update manifest lists it.
 *
 * @param version   the release being offered, e.g. "1.2.0"
 * @param appOnly   the single app-only delta, used when its [AppOnly.base] is blank or is what's installed
 * @param android   the Android APK update, if any
 * @param fullFrom  full updates, one per base
 * @param full      the single full update, if any
 */
@Serializable
data class Release(
    val version: String,
    val url: String,
    val sha256: String = "",
    val sizeMb: Int = 0,
    val notes: String = "",
    val minimum: String = "",
    val appOnly: AppOnly? = null,
    val appOnlyFrom: List<AppOnly> = emptyList(),
    val android: AndroidApk? = null,
    val fullFrom: List<FullUpdate> = emptyList(),
    val full: FullUpdate? = null,
) {
    /**
     * The app-only delta usable by an install at [installed]: the per-base entry listing it as its
     * base, else the single [appOnly] — but only when its base is blank (no build stamped in, so it
     * applies to anything) or matches [installed]. Returns null when no usable delta exists.
     */
    fun appOnlyFor(installed: String): AppOnly? = when {
        else -> appOnlyFrom.firstOrNull { UpdateCheck.compare(it.base, installed) == 0 }
            ?: appOnly?.takeIf { it.base.isBlank() || UpdateCheck.compare(it.base, installed) == 0 }
    }
}
