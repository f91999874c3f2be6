/*
 * Defines the network constants and the closed set of frames exchanged between member devices and
 * the hub. Each frame is a serializable subclass of the sealed Wire, and its serial name is the
 * tag that picks the subtype when decoding. Renaming a Kotlin class therefore leaves the wire
 * format unchanged, but changing a serial name breaks decoding for any peer still using the old
 * tag. The first group of frames is sent by members and the second by the hub; Ping is sent both
 * ways. Fields with default values may be left out of incoming JSON and then decode to those
 * defaults.
 */
package com.dalrerio.mail.core.net

import com.dalrerio.mail.core.ref.NumberBlock
import com.dalrerio.mail.core.update.SharedUpdate
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** The TCP port used for connections. */
const val NET_PORT = 7420

/** Feature names. */
const val FEATURE_MULTI = "multi"
/**
 * These are plain string values, so both ends of a link must spell each one identically.
 */
const val FEATURE_UPDATES = "updates"
const val FEATURE_SEATS = "seats"
const val FEATURE_ROAM = "roam"
const val FEATURE_HANDOVER = "handover"

/**
 * One frame on the link between a member device and the hub. [Frames] writes it as JSON
 * with the subtype name under the key `t`, so no field is named `t`.
 */
@Serializable
sealed class Wire {
    // ── member → hub ──
    @Serializable @SerialName("hello")
    data class Hello(val loginId: String, val password: String = "") : Wire()
    @Serializable @SerialName("pair")
    data class Pair(val token: String, val deviceName: String, val password: String = "") : Wire()
    @Serializable @SerialName("resetAsk")
    data class ResetAsk(val loginId: String) : Wire()
    @Serializable @SerialName("send")
    data class Send(val mail: NetMail) : Wire()
    @Serializable @SerialName("got")
    data class Got(val id: String) : Wire()
    @Serializable @SerialName("outside")
    data class Outside(val mail: OutsideMail) : Wire()
    @Serializable @SerialName("presence")
    data class Presence(val state: String) : Wire()
    @Serializable @SerialName("listsAsk")
    data class ListsAsk(val version: String) : Wire()
    /**
     * The offset is a Long so positions beyond the Int range can be addressed, while a single
     * request's length stays an Int.
     */
    @Serializable @SerialName("updateAsk")
    data class UpdateAsk(val name: String, val offset: Long = 0, val length: Int = 0) : Wire()
    /** [seq]: the highest licence-file sequence the device holds. */
    @Serializable @SerialName("seatAsk")
    data class SeatAsk(val name: String, val user: String, val seq: Int = 0, val otherMaster: String = "") : Wire()
    /**
     * If size is absent, the request decodes with a size of 50.
     */
    @Serializable @SerialName("blockAsk")
    data class BlockAsk(val seriesId: String, val period: String, val size: Int = 50) : Wire()
    /**
     * Only id and op are required; args and code may be omitted and become an empty map and an
     * empty string.
     */
    @Serializable @SerialName("adminAsk")
    data class AdminAsk(val id: String, val op: String, val args: Map<String, String> = emptyMap(), val code: String = "") : Wire()
    @Serializable @SerialName("handoverPack")
    data class HandoverPack(val id: String, val notes: String, val mails: List<NetMail>, val leftOut: Int = 0, val filesLeftOut: Int = 0) : Wire()
    /**
     * A data object carries no fields, so its JSON is only the type tag.
     */
    @Serializable @SerialName("leave")
    data object Leave : Wire()
    /** Both ways: the member pings, the hub echoes. */
    @Serializable @SerialName("ping")
    data object Ping : Wire()

    // ── hub → member ──
    @Serializable @SerialName("welcome")
    data class Welcome(
        val me: MemberInfo,
        val members: List<MemberInfo>,
        val groups: List<GroupInfo>,
        val network: String = "",
        val route: String = "",
        val relayAddress: String = "",
        val features: List<String> = emptyList(),
        val signIn: SignInRule = SignInRule(),
    ) : Wire()
    /**
     * Neither code nor reason has a default, so a denied frame that lacks either one fails to
     * decode.
     */
    @Serializable @SerialName("denied")
    data class Denied(val code: String, val reason: String) : Wire()
    @Serializable @SerialName("reset")
    data class Reset(val approved: Boolean, val note: String) : Wire()
    @Serializable @SerialName("deliver")
    data class Deliver(val mail: NetMail) : Wire()
    @Serializable @SerialName("accepted")
    data class Accepted(val id: String) : Wire()
    /**
     * Like Denied, every field here is required.
     */
    @Serializable @SerialName("refused")
    data class Refused(val id: String, val code: String, val reason: String) : Wire()
    @Serializable @SerialName("outsideState")
    data class OutsideState(val id: String, val state: String, val note: String = "") : Wire()
    @Serializable @SerialName("directory")
    data class Directory(val members: List<MemberInfo>, val groups: List<GroupInfo>) : Wire()
    @Serializable @SerialName("snapshot")
    data class Snapshot(val data: String, val at: Long) : Wire()
    /**
     * The index and count place this part within a payload that is split across several frames of
     * the same version.
     */
    @Serializable @SerialName("listsPart")
    data class ListsPart(val version: String, val index: Int, val count: Int, val data: String) : Wire()
    @Serializable @SerialName("updateList")
    data class UpdateList(val files: List<SharedUpdate>) : Wire()
    /**
     * The offset and total are Longs, matching the Long offset in UpdateAsk.
     */
    @Serializable @SerialName("updatePart")
    data class UpdatePart(val name: String, val offset: Long, val total: Long, val data: String) : Wire()
    @Serializable @SerialName("company")
    data class Company(val kind: String, val version: String, val data: String) : Wire()
    @Serializable @SerialName("block")
    data class Block(val block: NumberBlock) : Wire()
    @Serializable @SerialName("seat")
    data class Seat(val lease: String, val sig: String) : Wire()
    @Serializable @SerialName("seatRefused")
    data class SeatRefused(val reason: String, val licenceText: String = "") : Wire()
    /**
     * If data is absent, it decodes as an empty string.
     */
    @Serializable @SerialName("adminResult")
    data class AdminResult(val id: String, val ok: Boolean, val message: String, val data: String = "") : Wire()
}
