/*
 * Declares three severity levels whose ordinals follow declaration order, INFO lowest.
 */
package com.dalrerio.mail.vessel

enum class ScreenSeverity {
    INFO,
    CHECK,
    ALERT
}
