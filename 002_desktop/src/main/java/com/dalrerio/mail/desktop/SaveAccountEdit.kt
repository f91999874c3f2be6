package com.dalrerio.mail.desktop

import androidx.compose.runtime.MutableState
import com.dalrerio.mail.core.mail.Account
import com.dalrerio.mail.core.mail.MailEngine

/** Saves an edited account (or the password), or returns the reason it refused. */
internal suspend fun saveAccountEdit(
    changed: Account,
    oauth: Boolean,
    a: Account,
    pwState: MutableState<String>,
): String? {
    val failed =
        runCatching {
            // An empty field means the password stays unchanged.
            val newPw = pwState.value.takeIf { it.isNotEmpty() }
            // A changed password is proven before it replaces the stored one.
            newPw?.let { MailEngine.test(changed, it) }
            when {
                // For OAuth accounts only the rename is stored, though a typed password is still
                // tested first.
                oauth -> Accounts.rename(changed)
                else -> Accounts.add(changed, newPw ?: Accounts.password(a.id) ?: error("The old password is not saved; type the new one."))
            }
        }.exceptionOrNull()
    return failed?.let { "Not saved: ${MailEngine.describe(it)}" }
}
