package com.dalrerio.mail.testlab

import com.dalrerio.mail.core.mail.MailPeek
import com.dalrerio.mail.core.mail.MessageSummary
import com.dalrerio.mail.core.mail.Unsubscribe
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.math.BigInteger
import java.net.InetSocketAddress
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.util.Date
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import kotlinx.coroutines.runBlocking
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.asn1.x509.Extension
import org.bouncycastle.asn1.x509.GeneralName
import org.bouncycastle.asn1.x509.GeneralNames
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

/** One-click unsubscribe against an HTTPS page on loopback with its own certificate. */
class UnsubscribeOneClickTest {

    @Test
    fun `one-click posts to the sender's page, and a refusal is reported`() {
        val kp = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
        val name = X500Name("CN=127.0.0.1")
        val now = System.currentTimeMillis()
        val cert = JcaX509CertificateConverter().getCertificate(
            JcaX509v3CertificateBuilder(name, BigInteger.ONE, Date(now - 60_000), Date(now + 3_600_000), name, kp.public)
                .addExtension(Extension.subjectAlternativeName, false, GeneralNames(GeneralName(GeneralName.iPAddress, "127.0.0.1")))
                .build(JcaContentSignerBuilder("SHA256withRSA").build(kp.private)))
        val keys = KeyStore.getInstance("PKCS12").apply { load(null); setKeyEntry("k", kp.private, "pw".toCharArray(), arrayOf(cert)) }
        val trust = KeyStore.getInstance("PKCS12").apply { load(null); setCertificateEntry("c", cert) }
        val serverTls = SSLContext.getInstance("TLS").apply {
            init(KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, "pw".toCharArray()) }.keyManagers, null, null)
        }
        val clientTls = SSLContext.getInstance("TLS").apply {
            init(null, TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(trust) }.trustManagers, null)
        }
        val posted = mutableListOf<String>()
        val server = HttpsServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            httpsConfigurator = HttpsConfigurator(serverTls)
            createContext("/off") { ex -> posted += ex.requestBody.readBytes().decodeToString(); ex.sendResponseHeaders(200, -1); ex.close() }
            createContext("/gone") { ex -> ex.sendResponseHeaders(404, -1); ex.close() }
            start()
        }
        val before = HttpsURLConnection.getDefaultSSLSocketFactory()
        HttpsURLConnection.setDefaultSSLSocketFactory(clientTls.socketFactory)
        try {
            val base = "https://127.0.0.1:${server.address.port}"
            fun peek(url: String) = MailPeek(MessageSummary("a", "A", 1, "News", "News", 0L, false), "list@news.example", null, null, "", emptyList(), unsubscribe = url, oneClick = true)
            val account = com.dalrerio.mail.core.mail.Account("a", com.dalrerio.mail.core.mail.Provider.CUSTOM, "A", "a@x.example", "127.0.0.1", 1, "127.0.0.1", 1)
            assertEquals(Unsubscribe.Result.Done, runBlocking { Unsubscribe.run(account, "pw", peek("$base/off")) })
            assertEquals(listOf("List-Unsubscribe=One-Click"), posted)
            val e = assertThrows<IllegalStateException> { runBlocking { Unsubscribe.run(account, "pw", peek("$base/gone")) } }
            assertEquals("The sender's server refused (error 404).", e.message)
        } finally {
            HttpsURLConnection.setDefaultSSLSocketFactory(before)
            server.stop(0)
        }
    }
}
