package com.dalrerio.mail.core.sanctions

/** How a screened party matched a listing. Only EXACT and STRONG count as serious. */
enum class Strength { EXACT, STRONG, POSSIBLE }
