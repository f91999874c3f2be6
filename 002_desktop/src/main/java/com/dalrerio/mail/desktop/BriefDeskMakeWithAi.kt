/*
 * Asks BriefDesk to make the brief, passing true as its flag.
 */
package com.dalrerio.mail.desktop

internal suspend fun briefDeskMakeWithAi() {
    BriefDesk.make(true)
}
