package com.dalrerio.mail.desktop

import com.dalrerio.mail.core.mail.MessageSummary

/**
 * Function reference to keyOf, for places that take a (MessageSummary) -> String selector.
 */
internal val keyOfSelector: (MessageSummary) -> String = ::keyOf
