package com.dalrerio.mail.core.licence

/** A traffic-light state. */
enum class Light { RED, AMBER, GREEN }
