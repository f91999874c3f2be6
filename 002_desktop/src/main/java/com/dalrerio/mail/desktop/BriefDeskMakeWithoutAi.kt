/*
 * Asks BriefDesk to make the brief, passing false as its flag.
 */
package com.dalrerio.mail.desktop

internal suspend fun briefDeskMakeWithoutAi() {
    BriefDesk.make(false)
}
