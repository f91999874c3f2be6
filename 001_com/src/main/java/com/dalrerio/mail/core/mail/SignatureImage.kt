package com.dalrerio.mail.core.mail

/**
 * A picture attached to a signature, with its MIME type and placement.
 */
data class SignatureImage(
    val bytes: ByteArray,
    /** MIME type of [bytes]. */
    val mime: String,
    val place: PicturePlace = PicturePlace.LEFT,
) {
    /**
     * Data classes compare arrays by reference, so equality and hashing are overridden to compare
     * byte contents.
     */
    override fun equals(other: Any?): Boolean =
        this === other || other is SignatureImage &&
            mime == other.mime && place == other.place && bytes.contentEquals(other.bytes)

    override fun hashCode(): Int = (bytes.contentHashCode() * 31 + mime.hashCode()) * 31 + place.hashCode()

    override fun toString(): String = "SignatureImage(bytes=${bytes.contentToString()}, mime=$mime, place=$place)"
}
