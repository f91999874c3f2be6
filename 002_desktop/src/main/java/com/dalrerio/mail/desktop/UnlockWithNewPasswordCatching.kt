package com.dalrerio.mail.desktop

// Unlocks with the typed password, capturing any failure in the result.
internal fun unlockWithNewPasswordCatching(typed: String): Result<Unit> =
    runCatching {
        Security.unlockWithNewPassword(typed)
        // Explicit Unit keeps Result<Unit> whatever unlockWithNewPassword returns.
        Unit
    }
