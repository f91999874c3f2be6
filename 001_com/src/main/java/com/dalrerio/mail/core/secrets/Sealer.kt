package com.dalrerio.mail.core.secrets

/** Seals small secrets so that only this user on this machine can open them again. */
interface Sealer {
    fun seal(b: ByteArray): ByteArray
    /** Throws when the bytes were not sealed here or were changed. */
    fun open(b: ByteArray): ByteArray
}
