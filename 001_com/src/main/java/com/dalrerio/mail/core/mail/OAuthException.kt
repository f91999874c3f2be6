/*
 * A plain Exception subclass that carries only a message and no cause.
 */
package com.dalrerio.mail.core.mail

class OAuthException(message: String) : Exception(message)
