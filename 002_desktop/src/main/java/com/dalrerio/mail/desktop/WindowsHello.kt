package com.dalrerio.mail.desktop

import java.util.Base64
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

/** Windows Hello, through the WinRT `UserConsentVerifier` API, invoked via `powershell.exe`.
 *
 *  Off Windows every call reports unavailable / not verified. Any failure to start or finish the
 *  script is treated the same way.
 */
object WindowsHello {

    private val windows = (System.getProperty("os.name") ?: "").startsWith("Windows")

    /** `UserConsentVerifier` boilerplate shared by both calls: loads the WinRT types and defines an
     *  `Await` helper that turns a WinRT `IAsyncOperation` into a task through the one-parameter
     *  `AsTask` overload and waits for its result. */
    private val PRELUDE = """
${'$'}ErrorActionPreference = 'Stop'
${'$'}ProgressPreference = 'SilentlyContinue'
Add-Type -AssemblyName System.Runtime.WindowsRuntime
${'$'}asTask = ([System.WindowsRuntimeSystemExtensions].GetMethods() | Where-Object { ${'$'}_.Name -eq 'AsTask' -and ${'$'}_.GetParameters().Count -eq 1 -and ${'$'}_.GetParameters()[0].ParameterType.Name -eq 'IAsyncOperation`1' })[0]
function Await(${'$'}op, ${'$'}type) { ${'$'}t = ${'$'}asTask.MakeGenericMethod(${'$'}type).Invoke(${'$'}null, @(${'$'}op)); ${'$'}t.Wait(-1) | Out-Null; ${'$'}t.Result }
[Windows.Security.Credentials.UI.UserConsentVerifier, Windows.Security.Credentials.UI, ContentType = WindowsRuntime] | Out-Null
"""

    /** True only on Windows when the verifier reports `Available`. */
    fun available(): Boolean = windows && availability() == "Available"

    /**
     * Returns the availability enum's name as text, e.g. "Available", or null on any failure.
     */
    fun availability(): String? = run(
        PRELUDE + "Await ([Windows.Security.Credentials.UI.UserConsentVerifier]::CheckAvailabilityAsync()) ([Windows.Security.Credentials.UI.UserConsentVerifierAvailability])",
        timeout = 20,
    )

    /** Show the native Hello dialog; `true` only for [UserConsentVerificationResult.Verified]. */
    fun verify(message: String): Boolean {
        if (!windows) return false
        // The message goes into a single-quoted PowerShell string, which treats the ASCII quote and
        // the typographic single quotes alike; each of them is escaped by doubling.
        val quoted = message.replace(Regex("['\u2018\u2019\u201A\u201B]")) { it.value + it.value }
        // The longer timeout leaves the user time to answer the dialog; the availability check
        // gets 20 seconds.
        return run(
            PRELUDE + "Await ([Windows.Security.Credentials.UI.UserConsentVerifier]::RequestVerificationAsync('$quoted')) ([Windows.Security.Credentials.UI.UserConsentVerificationResult])",
            timeout = 120,
        ) == "Verified"
    }

    /** Runs [script] via `-EncodedCommand` (UTF-16LE Base64) and returns the last non-blank stdout
     *  line that is not a `<`/`#<` marker. Stdout is drained on a background thread from the start
     *  so a full pipe cannot block the script; stderr is discarded.
     *
     *  `null` covers every non-result outcome: the process could not start, timed out, or failed. */
    private fun run(script: String, timeout: Long): String? = runCatching {
        // -EncodedCommand takes Base64 of UTF-16LE text, so the script needs no command-line
        // quoting.
        val encoded = Base64.getEncoder().encodeToString(script.toByteArray(Charsets.UTF_16LE))
        val p = ProcessBuilder(
            "powershell.exe", "-NoProfile", "-NonInteractive", "-ExecutionPolicy", "Bypass",
            "-OutputFormat", "Text", "-EncodedCommand", encoded,
        ).redirectError(ProcessBuilder.Redirect.DISCARD).start()
        // Reading starts before waitFor so that output filling the pipe cannot stall the process
        // until the timeout.
        val reading = CompletableFuture.supplyAsync { p.inputStream.bufferedReader().readText() }
        // On timeout the process is killed and null is returned from run.
        if (!p.waitFor(timeout, TimeUnit.SECONDS)) {
            p.destroyForcibly()
            return null
        }
        // Waits at most 5 seconds for the output after exit; a read timeout throws and becomes
        // null through getOrNull.
        reading.get(5, TimeUnit.SECONDS).lines()
            .map(String::trim)
            .lastOrNull { it.isNotEmpty() && !it.startsWith("<") && !it.startsWith("#<") }
    }.getOrNull()
}
