package com.dalrerio.mail.testlab

/** The demo worlds come one per organisation profile of the program. */
typealias DemoProfile = com.dalrerio.mail.core.plan.Profile
