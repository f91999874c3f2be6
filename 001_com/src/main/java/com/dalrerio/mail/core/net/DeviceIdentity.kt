/*
 * Creates, exports and restores a device's identity, which is an EC P-256 key pair with a
 * self-signed X.509 certificate that carries a cleaned-up device name. create builds both, the
 * Base64 properties export them, and load or certificateOf rebuild them from those strings. People
 * compare devices by the SHA-256 fingerprint of the certificate.
 */
package com.dalrerio.mail.core.net

import java.io.ByteArrayInputStream
import java.math.BigInteger
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.SecureRandom
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.security.spec.ECGenParameterSpec
import java.security.spec.PKCS8EncodedKeySpec
import java.util.Base64
import java.util.Date
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder

/**
 * A device certificate: a self-signed X.509 certificate whose public key becomes
 * this device's identity on the network.
 *
 * [fingerprint] is the SHA-256 of the certificate as uppercase hex;
 * [shortForm] groups its start for people to compare.
 */
class DeviceIdentity(
    val certificate: X509Certificate,
    val privateKey: java.security.PrivateKey,
) {
    /**
     * Recomputed on each read by hashing the certificate's DER encoding, which gives 64 uppercase
     * hex characters.
     */
    val fingerprint: String get() = fingerprintOf(certificate)

    val certificateBase64: String get() = Base64.getEncoder().encodeToString(certificate.encoded)

    /**
     * load reads this back through PKCS8EncodedKeySpec, so together with certificateBase64 it
     * forms a round trip.
     */
    val privateKeyBase64: String get() = Base64.getEncoder().encodeToString(privateKey.encoded)

    companion object {

        /** Generates a fresh P-256 identity for a named device. */
        fun create(name: String, random: SecureRandom = SecureRandom()): DeviceIdentity {
            val keys = KeyPairGenerator.getInstance("EC").apply {
                initialize(java.security.spec.ECGenParameterSpec("secp256r1"), random)
            }.generateKeyPair()

            // Characters that mean something in X.500 name syntax become spaces, so the name
            // cannot add attributes: "Ann, Lab" becomes "Ann  Lab". A blank result after cutting
            // to 60 characters falls back to the default name.
            val safeName = name.replace(Regex("[,=+<>#;\"\\\\]"), " ").take(60).ifBlank { "Eagle Mail device" }
            val subject = X500Name("CN=$safeName,O=Eagle Mail")

            val now = System.currentTimeMillis()
            // The serial is a random 64-bit value plus one, so it is always positive and at most
            // 2^64. Issuer equals subject, which makes the certificate self-signed. Backdating by
            // a day keeps it valid for peers whose clock is behind.
            val cert = JcaX509v3CertificateBuilder(
                subject,
                BigInteger(64, random).abs().add(BigInteger.ONE),
                Date(now - 24L * 3600_000),          // valid from one day back
                Date(now + 20L * 365 * 24 * 3600_000), // ~20 years
                subject,
                keys.public,
            ).build(JcaContentSignerBuilder("SHA256withECDSA").build(keys.private))

            return DeviceIdentity(JcaX509CertificateConverter().getCertificate(cert), keys.private)
        }

        // Throws on malformed Base64, a non-certificate or an invalid key. Nothing checks that the
        // key belongs to the certificate.
        fun load(certificateBase64: String, privateKeyBase64: String): DeviceIdentity {
            val certificate = certificateOf(certificateBase64)
            val key = KeyFactory.getInstance("EC")
                .generatePrivate(PKCS8EncodedKeySpec(Base64.getDecoder().decode(privateKeyBase64)))
            return DeviceIdentity(certificate, key)
        }

        fun certificateOf(base64: String): X509Certificate =
            CertificateFactory.getInstance("X.509")
                .generateCertificate(ByteArrayInputStream(Base64.getDecoder().decode(base64))) as X509Certificate

        // %02X prints a Byte as its unsigned value, so -1 becomes "FF" and every byte takes
        // exactly two digits.
        fun fingerprintOf(cert: X509Certificate): String =
            MessageDigest.getInstance("SHA-256")
                .digest(cert.encoded)
                .joinToString("") { "%02X".format(it) }

        /**
         * Shortens a fingerprint to the first four groups, for quick visual confirmation.
         */
        fun shortForm(fingerprint: String): String =
            fingerprint.take(16).chunked(4).joinToString(" ")
    }
}
