package com.dalrerio.mail.core.mail

/** A sign-in under way: the browser URL, the redirect it comes back to, and the PKCE state and verifier. */
data class OAuthPending(val url: String, val redirect: String, val state: String, val verifier: String)
