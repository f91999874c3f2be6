/*
 * Defines each admin operation as a string constant, and ALL gathers them into one set so a string
 * can be tested against every known operation at once.
 */
package com.dalrerio.mail.core.net

/** Names of the admin operations. */
object AdminOps {
    const val VIEW = "view"
    const val CREATE = "create"
    const val PASSWORD = "password"
    const val SIGN_IN = "signin"
    const val INVITE = "invite"
    const val REVOKE_DEVICE = "revoke-device"
    const val STOP = "stop"
    const val RESUME = "resume"
    const val UNLOCK = "unlock"
    const val APPROVE = "approve"
    const val RETURN = "return"
    const val GROUP_SET = "group-set"
    const val GROUP_REMOVE = "group-remove"
    const val EDIT = "edit"
    const val DELETE = "delete"
    const val REMOTE = "remote"
    const val APPROVER = "approver"
    const val OUTSIDE_RULE = "outside-rule"
    const val STANDBY = "standby"
    const val RETRY = "retry"
    const val HANDOVER = "handover"

    /**
     * A constant added above is left out of this set unless it is listed here too; the 21 values
     * are all distinct, so the set holds 21 entries.
     */
    val ALL = setOf(
        VIEW, CREATE, PASSWORD, SIGN_IN, INVITE, REVOKE_DEVICE, STOP, RESUME,
        UNLOCK, APPROVE, RETURN, GROUP_SET, GROUP_REMOVE, EDIT, DELETE,
        REMOTE, APPROVER, OUTSIDE_RULE, STANDBY, RETRY, HANDOVER
    )
}
