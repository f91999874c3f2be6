package com.dalrerio.mail.desktop

/** Notes the request and runs [work], catching any failure into the result. */
fun hitExplainWork(what: String, party: String, work: () -> String): Result<String> = runCatching {
    // The party text is cut to 80 characters. A failing note skips work.
    Ai.note(what, "", party.take(80))
    work()
}
