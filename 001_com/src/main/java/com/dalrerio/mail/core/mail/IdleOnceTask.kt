package com.dalrerio.mail.core.mail

import java.util.TimerTask

import org.eclipse.angus.mail.imap.IMAPFolder

/** 폴더의 `getMessageCount`를 한 번 호출하는 타이머 작업. */
internal class IdleOnceTask(private val folder: IMAPFolder) : TimerTask() {
    override fun run() {
        // Swallowing failures matters: an exception here would end the Timer's thread.
        runCatching { folder.messageCount } // 오류는 무시
    }
}
