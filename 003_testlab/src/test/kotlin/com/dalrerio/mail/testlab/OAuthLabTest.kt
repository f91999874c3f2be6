package com.dalrerio.mail.testlab

import com.dalrerio.mail.core.mail.MailEngine
import com.dalrerio.mail.core.mail.OAuth
import com.dalrerio.mail.core.mail.OAuthException
import com.dalrerio.mail.core.mail.SignIn
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

/** OAuth sign-in (PKCE) and refresh against the lab provider, and its token opening the lab mailbox. */
class OAuthLabTest {

    @Test
    fun `sign-in gives tokens that open the mailbox, and refresh keeps the refresh token`() {
        OAuthLab("master@outlook.example").use { auth ->
            MailLab().use { mail ->
                val t = OAuth.signIn(auth.provider, auth::browser)
                assertEquals("master@outlook.example", t.email)
                mail.addUser(t.email, t.accessToken)
                val account = mail.account(t.email).copy(signIn = SignIn.OAUTH2)
                runBlocking { MailEngine.test(account, t.accessToken) }

                val r = OAuth.refresh(auth.provider, t)
                assertNotEquals(t.accessToken, r.accessToken)
                assertEquals(t.refreshToken, r.refreshToken)
                auth.revoked += t.refreshToken
                assertThrows<OAuthException> { OAuth.refresh(auth.provider, t) }
            }
        }
    }

    @Test
    fun `a cancelled sign-in says so`() {
        OAuthLab().use { auth ->
            auth.userCancels = true
            val e = assertThrows<OAuthException> { OAuth.signIn(auth.provider, auth::browser, waitMs = 10_000) }
            assertEquals("Sign-in was cancelled.", e.message)
        }
    }
}
