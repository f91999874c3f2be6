package com.dalrerio.mail.core.ref

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One element of a reference pattern. Each variant is encoded under its
 * [SerialName].
 *  - Fixed(text) - literal string.
 *  - Number(digits) - the counter, with its digit count.
 *  - Site / Department / Year2 / Year4 / Month - placeholders without data.
 */
@Serializable
sealed class RefPart {
    /**
     * The SerialName strings are the stored type tags, so renaming one stops previously encoded
     * patterns from decoding.
     */
    @Serializable @SerialName("fixed") data class Fixed(val text: String) : RefPart()
    @Serializable @SerialName("num")   data class Number(val digits: Int) : RefPart()
    /**
     * These objects have no fields, so only their tag is encoded.
     */
    @Serializable @SerialName("site") data object Site : RefPart()
    @Serializable @SerialName("dept") data object Department : RefPart()
    @Serializable @SerialName("yy")   data object Year2 : RefPart()
    @Serializable @SerialName("yyyy") data object Year4 : RefPart()
    @Serializable @SerialName("mm")   data object Month : RefPart()
}
