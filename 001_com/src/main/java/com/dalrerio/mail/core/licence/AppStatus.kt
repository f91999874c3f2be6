package com.dalrerio.mail.core.licence

import kotlinx.serialization.Serializable

/**
 * Where an application is in processing, each state with a display [label].
 */
@Serializable
enum class AppStatus(val label: String) {
    /**
     * Serialized by constant name, so renaming breaks stored data; labels can change.
     */
    RECEIVED("Received"),
    NEEDS_INFO("Needs info"),
    WAITING_PAYMENT("Waiting for payment"),
    PAYMENT_CLAIMED("Payment claimed"),
    PAID("Payment confirmed"),
    SIGNED("Signed"),
    SENT("Sent"),
    DECLINED("Declined"),
}
