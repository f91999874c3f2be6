/*
 * Error type for organisation rules, a subtype of IllegalArgumentException.
 */
package com.dalrerio.mail.core.org

class OrgException(message: String) : IllegalArgumentException(message)
