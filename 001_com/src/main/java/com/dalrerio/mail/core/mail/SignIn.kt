package com.dalrerio.mail.core.mail

/** How an account signs in: with a password or through OAuth2. */
enum class SignIn { PASSWORD, OAUTH2 }
