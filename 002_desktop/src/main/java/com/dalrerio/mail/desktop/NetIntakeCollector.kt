package com.dalrerio.mail.desktop

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.withContext

// Hands kept network items to the intake desk on the IO dispatcher; failures are ignored.
class NetIntakeCollector : FlowCollector<List<Net.Kept>> {
    override suspend fun emit(value: List<Net.Kept>) {
        withContext(Dispatchers.IO) {
            // Errors from atNet are swallowed, so one failed batch does not stop later emissions.
            runCatching { IntakeDesk.atNet(value) }
        }
    }
}
