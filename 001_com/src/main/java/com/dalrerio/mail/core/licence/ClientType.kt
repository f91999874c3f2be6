package com.dalrerio.mail.core.licence

import kotlinx.serialization.Serializable

/** The kind of client an application is for, with a label for display. */
@Serializable
enum class ClientType(val label: String) {
    /**
     * Serialized by constant name, so labels can change freely but names cannot.
     */
    PERSONAL("Personal"),
    OFFICE("Office"),
    DIRECTOR("Several offices under one Director"),
    FLEET("Fleet (several vessels)"),
    VESSEL("Single vessel");
}
