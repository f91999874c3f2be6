package com.dalrerio.mail.desktop

import androidx.compose.runtime.MutableState
import com.dalrerio.mail.core.mail.Account
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Runs the import on the IO dispatcher, then shows the outcome and clears the busy and progress state.
internal class ImportMailCoroutine(
    private val account: Account,
    private val file: File,
    private val progress: MutableState<String>,
    private val result: MutableState<String>,
    private val busy: MutableState<Boolean>,
) {
    suspend fun execute() {
        // The three writes run back on the caller's dispatcher after the IO work returns; failures
        // arrive here as the returned message, not as an exception.
        result.value = withContext(Dispatchers.IO) {
            ImportMailIoBlock(account, file, progress).execute()
        }
        busy.value = false
        progress.value = ""
    }
}
