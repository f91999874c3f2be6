package com.dalrerio.mail.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.sp

/** A round badge with the sender's initials, coloured from the address like the account colours. */
@Composable
fun SenderBadge(name: String, email: String, size: Dp) {
    val hex = MailPrefs.ACCOUNT_PALETTE[kotlin.math.abs(email.lowercase().hashCode()) % MailPrefs.ACCOUNT_PALETTE.size]
    Box(
        Modifier.size(size).background(Color(0xFF000000 or hex.removePrefix("#").toLong(16)), CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        Text(initialsOf(name), color = Color.White, fontWeight = FontWeight.SemiBold, fontSize = (size.value * 0.38f).sp)
    }
}

/** Up to two initials: the first letters of the first and last words ("Ann Lee" → "AL"). */
internal fun initialsOf(name: String): String {
    val words = name.substringBefore('@').split(' ', '.', '_', '-').filter { it.isNotBlank() }
    return (listOfNotNull(words.firstOrNull(), words.drop(1).lastOrNull()).map { it.first().uppercaseChar() }).joinToString("")
}
