package com.dalrerio.mail.core.net

import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * The `"company"` dialogue with a ship's office: signed status lines from the vessel, and signed
 * updates from the office.
 */
object ShipOffice {

    // ------------------------------------------------------------------ office

    const val OFFICE_SUBJECT = "Eagle Mail office update"

    // ------------------------------------------------------------------ status (the picture)

    /** A ship and when the office last heard from it, from which key. */
    @Serializable
    data class ShipStatus(
        val imo: String,
        val vessel: String,
        val at: Long,
        val fingerprint: String,
        val values: Map<String, String>,
    )

    /** Renders the given values as a signed status line through [SignedMail]. */
    fun status(values: Map<String, String>, identity: DeviceIdentity, at: Long): String =
        SignedMail.status(values, identity, at)

    /**
     * Reads a signed status; null if it can't be decoded or names no IMO. The flag tells whether
     * [trusted] accepts the signer's fingerprint.
     */
    fun readStatus(body: String, trusted: (String) -> Boolean): Pair<ShipStatus, Boolean>? {
        /**
         * Any signer is accepted here, so an unknown ship's status still decodes. Trust is judged
         * separately by [trusted] on the returned fingerprint.
         */
        val (env, fp) = SignedMail.decode(body) { true } ?: return null
        val values = SignedMail.statusValues(env) ?: return null
        val imo = values[IMO].orEmpty()
        /**
         * The IMO keys the ship, so a blank one drops the line, while a missing vessel name
         * becomes "".
         */
        if (imo.isBlank()) return null
        return ShipStatus(imo, values[VESSEL].orEmpty(), env.at, fp, values) to trusted(fp)
    }

    // ------------------------------------------------------------------ status keys

    const val VESSEL = "vessel"
    /**
     * These strings are the map keys read from status lines. Renaming one stops it matching lines
     * that use the old key.
     */
    const val IMO = "imo"
    const val APP = "app"
    const val NETWORK = "network"
    const val IDS = "ids"
    const val ONLINE = "online"
    const val QUEUED = "queued"
    const val WAITING_OUTSIDE = "waitingOutside"
    const val LISTS = "lists"
    const val RECORDS_HEAD = "recordsHead"
    const val RECORDS = "records"
    const val STANDBY = "standby"
    const val MASTER_EMAIL = "masterEmail"
    const val PROBLEMS = "problems"

    /** Something the office posts to its fleet. */
    @Serializable
    data class Update(
        /** Free text: what it is. */
        val kind: String,
        /** The version of this update. */
        val version: String,
        /** The update's content. */
        val data: String,
    )

    /** Encodes an [Update] as a signed `company` message. */
    fun update(kind: String, version: String, data: String, identity: DeviceIdentity, at: Long): String =
        SignedMail.encode(
            "company", json.encodeToString(Update(kind, version, data)), identity, at,
            "Company data from the office for Eagle Mail on board. Eagle Mail reads it; no action is needed.",
        )

    /**
     * An office message as the ship reads it: the update it carries and the signer's fingerprint;
     * null if it isn't a decodable `company` message.
     */
    fun readUpdate(body: String): Pair<Update, String>? {
        /**
         * Every signer passes here. The fingerprint is handed back so the caller decides whether
         * to act on the update.
         */
        val (env, fp) = SignedMail.decode(body) { true } ?: return null
        /**
         * A decodable signed message of any other kind is rejected.
         */
        if (env.kind != "company") return null
        /**
         * A payload that isn't a valid Update gives null rather than throwing. Extra JSON fields
         * are ignored.
         */
        val u = runCatching { json.decodeFromString<Update>(env.payload) }.getOrNull() ?: return null
        return u to fp
    }

    // ------------------------------------------------------------------ wire

    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }
}
