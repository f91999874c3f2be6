package com.dalrerio.mail.desktop

import com.dalrerio.mail.core.plan.Profile
import com.dalrerio.mail.core.templates.GalleryState
import com.dalrerio.mail.core.templates.TemplateGallery
import com.dalrerio.mail.core.templates.TemplatePack
import java.io.File

/**
 * Desktop wrapper around the shared [TemplateGallery]: it loads and saves the
 * gallery state in the app data folder.
 */
object Templates {

    // Unknown keys in the saved state are ignored; defaults are always written.
    private val json = kotlinx.serialization.json.Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
    }

    /**
     * A getter, so the path is rebuilt from AppData.dir on each access.
     */
    private val file: File get() = File(AppData.dir, "templates.json")

    val gallery: TemplateGallery by lazy {
        val start = try {
            // Read through the app cipher; an unreadable state starts empty.
            json.decodeFromString(GalleryState.serializer(), AppData.cipher.readText(file)!!)
        } catch (_: Throwable) {
            GalleryState()
        }
        // The callback receives each new gallery state to persist.
        TemplateGallery(start) { state ->
            try {
                AppData.cipher.writeText(file, json.encodeToString(GalleryState.serializer(), state))
            } catch (_: Throwable) {
                // Saving is best effort; a failed write is ignored.
            }
        }
    }

    /** The packs that apply to a profile, given the packs added to the gallery. */
    fun packsFor(p: Profile): List<TemplatePack> =
        TemplatePack.forProfile(p, gallery.state.addedPacks)

    /**
     * The vessel name from the onboarding fields; blank until the owner has
     * filled them.
     */
    val vesselName: String
        get() {
            val s = AppData.setup.current()
            // "vesselName" wins over "vessel"; with neither present the result is "".
            return s["vesselName"] ?: s["vessel"] ?: ""
        }
}
