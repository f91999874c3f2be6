package com.dalrerio.mail.core.errors

/** How bad a catalogued failure is, mildest first. */
enum class Severity { INFO, WARNING, SERIOUS }
