package com.dalrerio.mail.core.errors

/**
 * Scrubs text that leaves the device (logs, reports): mail addresses, passwords, tokens, keys.
 * Never throws; on any failure the whole text is withheld.
 */
object Redact {
    private val rules: List<Pair<Regex, (MatchResult) -> String>> = listOf(
        Regex("-----BEGIN [A-Z ]+-----[\\s\\S]*?(-----END [A-Z ]+-----|$)") to { _ -> "[key removed]" },
        Regex("(?i)(authorization\\s*:\\s*)\\S+(\\s+\\S+)?") to { m -> m.groupValues[1] + "[removed]" },
        Regex("(?i)\\bbearer\\s+\\S+") to { _ -> "Bearer [removed]" },
        Regex("\\bsk-ant-[A-Za-z0-9_-]+") to { _ -> "[api key removed]" },
        Regex("(?i)([\\w-]*(?:password|passwd|pass|pwd|secret|token|key))(\\s*[=:]\\s*)(\"[^\"]*\"|\\S+)") to
            { m -> m.groupValues[1] + m.groupValues[2] + "[removed]" },
        Regex("[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}") to { _ -> "[address]" },
        // Long base64 or hex runs (keys, tokens); a run with no digit is more likely a path.
        Regex("(?=[A-Za-z+/_=-]*[0-9])[A-Za-z0-9+/_=-]{32,}") to { _ -> "[removed]" },
    )

    fun text(s: String): String = try {
        rules.fold(s) { acc, (re, put) -> re.replace(acc) { put(it) } }
    } catch (e: Throwable) {
        "[text withheld]"
    }
}
