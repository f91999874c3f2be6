package com.dalrerio.mail.core.licence

import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters

/** The licensing public keys this build trusts, read from a packaged text resource. */
object LicenceKeys {
    const val RESOURCE = "/licence-keys.txt"

    /** Empty when the resource is missing. */
    val trusted: Map<String, Ed25519PublicKeyParameters> by lazy {
        // The resource is read once, on first access. A missing resource gives an empty map rather
        // than an error.
        LicenceKeys::class.java.getResourceAsStream(RESOURCE)?.use { stream ->
            CompanyLicence.publicKeysFromText(stream.readBytes().toString(Charsets.US_ASCII))
        } ?: emptyMap()
    }

    /** The last key in the bundle. */
    val current: String? get() = trusted.keys.lastOrNull()
}
