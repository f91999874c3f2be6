package com.dalrerio.mail.desktop

import com.dalrerio.mail.core.secrets.Sealer
import com.sun.jna.platform.win32.Crypt32Util

/** Windows data protection (DPAPI): what it seals opens only for this Windows user. */
object WindowsSealer : Sealer {
    override fun seal(b: ByteArray): ByteArray = Crypt32Util.cryptProtectData(b)
    override fun open(b: ByteArray): ByteArray = Crypt32Util.cryptUnprotectData(b)
}
