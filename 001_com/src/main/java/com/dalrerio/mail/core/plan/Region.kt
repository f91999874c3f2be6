package com.dalrerio.mail.core.plan

/** Which price list applies. */
enum class Region { INDIA, INTERNATIONAL }
