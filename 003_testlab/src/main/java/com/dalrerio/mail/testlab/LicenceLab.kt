package com.dalrerio.mail.testlab

import com.dalrerio.mail.core.licence.CompanyLicence
import com.dalrerio.mail.core.time.Clock
import org.bouncycastle.crypto.generators.Ed25519KeyPairGenerator
import org.bouncycastle.crypto.params.Ed25519KeyGenerationParameters
import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters
import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters
import java.security.SecureRandom

/**
 * A test issuer and checker. It holds both halves of a freshly generated
 * Ed25519 key pair, so a licence can be issued and verified in one place.
 */
class LicenceLab(private val clock: Clock, val kid: String = "TEST") {

    /**
     * Each instance generates its own key pair, so licences issued here are checked against this
     * lab's key only.
     */
    val `private`: Ed25519PrivateKeyParameters
    val `public`: Ed25519PublicKeyParameters

    init {
        val gen = Ed25519KeyPairGenerator().apply {
            init(Ed25519KeyGenerationParameters(SecureRandom()))
        }.generateKeyPair()
        `private` = gen.private as Ed25519PrivateKeyParameters
        `public` = gen.public as Ed25519PublicKeyParameters
    }

    /**
     * Built on every read, holding just this lab's public key under its kid.
     */
    val trusted: Map<String, Ed25519PublicKeyParameters> get() = mapOf(kid to `public`)

    fun body(
        plan: String,
        seats: Int = 1,
        domains: List<String> = listOf("demo.example"),
        addresses: List<String> = emptyList(),
        imo: String = "",
        named: List<CompanyLicence.NamedDevice> = emptyList(),
        days: Int = 365, // 0/negative = perpetual
        seq: Int = 1,
        licence: String = "EM-000001",
        customer: String = "Meridian Demo Shipping",
    ): CompanyLicence.Body {
        // One clock read feeds from, issued and the expiry base, so all three agree.
        val now = clock.now()
        return CompanyLicence.Body(
            kid = kid,
            licence = licence,
            seq = seq,
            customerId = "EMC-000001",
            customer = customer,
            contact = "demo@example.com",
            plan = plan,
            seats = seats,
            bind = CompanyLicence.Binding(domains, addresses, imo),
            named = named,
            from = now,
            until = if (days <= 0) 0L else now + days * 86_400_000L,
            issued = now,
            note = "TEST licence from the test centre",
        )
    }

    fun issue(body: CompanyLicence.Body): String = CompanyLicence.issue(`private`, body)

    /**
     * Named arguments are needed because body's fourth and fifth parameters are addresses and imo,
     * not days and seq.
     */
    fun issue(plan: String, seats: Int = 1, days: Int = 365, seq: Int = 1, domains: List<String> = listOf("demo.example")) =
        issue(body(plan, seats, domains, days = days, seq = seq))

    /**
     * The check time comes from the same clock that stamped issued.
     */
    fun check(text: String, highestSeq: Int = 0, revoked: Set<String> = emptySet()) =
        CompanyLicence.check(text, trusted, clock.now(), highestSeq, revoked)
}
