package com.dalrerio.mail.core.net

import java.net.Socket
import java.security.KeyStore
import java.security.SecureRandom
import java.security.cert.Certificate
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import javax.net.ssl.KeyManager
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLEngine
import javax.net.ssl.SSLServerSocket
import javax.net.ssl.SSLSocket
import javax.net.ssl.TrustManager
import javax.net.ssl.X509ExtendedTrustManager

/**
 * TLS setup between the Master's hub and its paired devices.
 *
 * There is no certificate authority and no hostname. Each side presents a single self-signed
 * certificate, and a device additionally pins the hub by the fingerprint it got at pairing.
 */
object Tls {

    /** The protocols Eagle will negotiate. */
    private val PROTOCOLS = listOf("TLSv1.3", "TLSv1.2")

    private fun keyManagers(id: DeviceIdentity): Array<KeyManager> {
        val factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        val ks = KeyStore.getInstance("PKCS12").apply {
            // Loading with null creates an empty in-memory store; setKeyEntry throws on a store
            // that was never loaded.
            load(null, null)
            setKeyEntry(
                "me",
                id.privateKey,
                CharArray(0),
                arrayOf<Certificate>(id.certificate)
            )
        }
        // This password must match the empty one given to setKeyEntry, or the key cannot be
        // recovered.
        factory.init(ks, CharArray(0))
        return factory.keyManagers
    }

    private fun selfSigned(chain: Array<out X509Certificate>?) {
        // singleOrNull gives null for an empty or longer chain, so null, empty and
        // multi-certificate chains all fail.
        val cert = chain?.singleOrNull() ?: throw CertificateException(
            "Expected one self-signed device certificate"
        )
        // Expired and not-yet-valid certificates throw CertificateException subclasses, so the
        // handshake fails.
        cert.checkValidity()
        cert.verify(cert.publicKey) // the certificate must be signed by its own key
    }

    /** Rejects every peer; subclasses open only the direction they serve. */
    private open class Base : X509ExtendedTrustManager() {
        override fun getAcceptedIssuers(): Array<X509Certificate> = emptyArray()

        override fun checkClientTrusted(chain: Array<out X509Certificate>?, authType: String?) {
            throw CertificateException("Not a server")
        }

        override fun checkServerTrusted(chain: Array<out X509Certificate>?, authType: String?) {
            throw CertificateException("Not a client")
        }

        /**
         * JSSE calls these socket and engine forms. Delegating routes them to the two-argument
         * checks a subclass overrides, so no hostname check is added.
         */
        override fun checkClientTrusted(
            chain: Array<out X509Certificate>?,
            authType: String?,
            socket: Socket?
        ) = checkClientTrusted(chain, authType)

        override fun checkServerTrusted(
            chain: Array<out X509Certificate>?,
            authType: String?,
            socket: Socket?
        ) = checkServerTrusted(chain, authType)

        override fun checkClientTrusted(
            chain: Array<out X509Certificate>?,
            authType: String?,
            engine: SSLEngine?
        ) = checkClientTrusted(chain, authType)

        override fun checkServerTrusted(
            chain: Array<out X509Certificate>?,
            authType: String?,
            engine: SSLEngine?
        ) = checkServerTrusted(chain, authType)
    }

    /** Whether a JSSE cipher suite name is forward-secret and AEAD, not a legacy one. */
    private fun strong(suite: String): Boolean =
        suite.startsWith("TLS_AES_") || suite.startsWith("TLS_CHACHA20_") ||
            (suite.startsWith("TLS_ECDHE_") &&
                (suite.contains("_GCM_") || suite.contains("CHACHA20")))

    /** Confines a server socket to the protocols and ciphers Eagle is willing to speak. */
    fun restrict(s: SSLServerSocket) {
        // If the provider supports neither protocol, this is empty and every handshake fails.
        s.enabledProtocols =
            PROTOCOLS.filter { it in s.supportedProtocols }.toTypedArray()
        // Likewise, if no supported suite passes strong, no connection can be made.
        s.enabledCipherSuites =
            s.supportedCipherSuites.filter(::strong).toTypedArray()
    }

    /** Confines a client socket to the protocols and ciphers Eagle is willing to speak. */
    fun restrict(s: SSLSocket) {
        s.enabledProtocols =
            PROTOCOLS.filter { it in s.supportedProtocols }.toTypedArray()
        s.enabledCipherSuites =
            s.supportedCipherSuites.filter(::strong).toTypedArray()
    }

    /** The Master's hub: accepts any client presenting one valid self-signed certificate. */
    fun hubContext(id: DeviceIdentity): SSLContext {
        // Only the client direction is opened; checkServerTrusted still throws, so this context
        // cannot connect out.
        val trust = object : Base() {
            override fun checkClientTrusted(
                chain: Array<out X509Certificate>?,
                authType: String?
            ) = selfSigned(chain)
        }
        return SSLContext.getInstance("TLS").apply {
            init(keyManagers(id), arrayOf<TrustManager>(trust), SecureRandom())
        }
    }

    /** A paired device: trusts only the hub whose fingerprint it got at pairing. */
    fun deviceContext(id: DeviceIdentity, hubFingerprint: String): SSLContext {
        // Only the server direction is opened; client certificates are still refused.
        val trust = object : Base() {
            override fun checkServerTrusted(
                chain: Array<out X509Certificate>?,
                authType: String?
            ) {
                selfSigned(chain)
                // A valid self-signed certificate alone is not enough; it must also match the
                // paired fingerprint, given with at least 16 letters or digits.
                val wanted = hubFingerprint.uppercase().filter { it.isLetterOrDigit() }
                // Empty or short input is refused outright. The fingerprint may be a prefix:
                // "ab:cd:…" becomes "ABCD…", and 16 such characters pass if the full fingerprint
                // starts with them. chain is non-null here because selfSigned throws unless it
                // holds exactly one certificate.
                if (wanted.length < 16 || !DeviceIdentity.fingerprintOf(chain!![0]).startsWith(wanted)) {
                    throw CertificateException("This is not the Master's device you paired with")
                }
            }
        }
        return SSLContext.getInstance("TLS").apply {
            init(keyManagers(id), arrayOf<TrustManager>(trust), SecureRandom())
        }
    }
}
