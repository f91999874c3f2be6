/*
 * Checks a PC against fixed hardware needs, validates a JSON list of files to download, builds the
 * command line that starts a local engine, and sends chat requests to that engine over HTTP. check
 * and manifest work only on their arguments; check keeps blocking problems apart from warnings.
 * LocalEngine.complete posts an OpenAI-style chat body to the port that command also uses by
 * default, then passes the reply through answer. Every failure in complete reaches the caller as
 * an AiException carrying a message for the user.
 */
package com.dalrerio.mail.core.ai

import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Offline AI: checks whether this PC can run it, reads the list of files
 * to fetch, builds the engine's command line and talks to the engine
 * running on this computer.
 */
object OfflineAi {

    const val CHECK_LABEL = "Offline AI: check before use"
    /**
     * This is the default port for both command and LocalEngine, so an engine started with the
     * defaults is the one LocalEngine reaches.
     */
    const val PORT = 7431

    /** What the PC needs: memory, free disk space and processor cores. */
    object Needs {
        /**
         * Sizes are bytes in binary gigabytes, e.g. 8 GB is 8,589,934,592.
         */
        const val RAM_MIN = 8L * 1024 * 1024 * 1024
        const val RAM_GOOD = 16L * 1024 * 1024 * 1024
        const val DISK = 5L * 1024 * 1024 * 1024
        const val CORES = 4
    }

    /** Problems block; warnings let it run with a note. */
    data class PcCheck(
        val ok: Boolean,
        val problems: List<String>,
        val warnings: List<String>,
    )

    /**
     * A null avx2 means unknown and adds nothing. ok is true only when no problem was added, so
     * warnings never block.
     */
    fun check(
        ramBytes: Long,
        freeDiskBytes: Long,
        cores: Int,
        avx2: Boolean?,
        windows64: Boolean,
    ): PcCheck {
        val p = mutableListOf<String>()
        val w = mutableListOf<String>()
        if (!windows64) p += "Offline AI needs 64-bit Windows 10 or 11."
        when {
            ramBytes <= 0 -> Unit    // zero or less is not checked
            // Branches are tried in order, so memory below 8 GB gives only a problem. For example,
            // 12 GB gives only a warning, and 16 GB or more gives neither.
            ramBytes < Needs.RAM_MIN ->
                p += "This PC has ${gb(ramBytes)} of memory; offline AI needs at least 8 GB " +
                    "(16 GB recommended)."
            ramBytes < Needs.RAM_GOOD ->
                w += "This PC has ${gb(ramBytes)} of memory. Offline AI will work, but close " +
                    "other programs for faster answers; 16 GB is recommended."
        }
        /**
         * A negative value falls outside the range and is skipped. For example, 3 GB free adds a
         * problem.
         */
        if (freeDiskBytes in 0 until Needs.DISK)
            p += "Free ${gb(Needs.DISK)} of disk space first (${gb(freeDiskBytes)} free now)."
        if (avx2 == false)
            p += "This PC's processor lacks AVX2 (most processors from 2015 on have it), " +
                "which the offline engine needs."
        /**
         * Zero or fewer cores are skipped, while 2 cores adds a warning.
         */
        if (cores in 1 until Needs.CORES)
            w += "This PC has $cores processor cores; answers will be slow " +
                "(4 or more recommended)."
        return PcCheck(p.isEmpty(), p, w)
    }

    /**
     * Divides by 1024³ and rounds to a whole number, so 12,884,901,888 bytes prints "12 GB".
     */
    private fun gb(b: Long) = "%.0f GB".format(b / 1_073_741_824.0)

    /**
     * Extra fields in the list or in engine replies are ignored rather than failing the decode.
     */
    private val JSON = Json { ignoreUnknownKeys = true }

    @Serializable
    data class Manifest(
        val engineTag: String = "",
        val files: List<FileItem> = emptyList(),
        val model: String = "",
        val licence: String = "",
    ) {
        /**
         * The sum of every listed file's bytes, e.g. files of 1,000 and 4,000 bytes give 5,000.
         */
        val totalBytes: Long get() = files.sumOf { it.bytes }
    }

    @Serializable
    data class FileItem(
        val name: String,
        val url: String = "",
        val bytes: Long,
        val sha256: String,
        val kind: String = "",   // engine / model
    )

    /** Read the list.  A wrong list fails here. */
    fun manifest(text: String): Manifest {
        val m = JSON.decodeFromString(Manifest.serializer(), text)
        /**
         * Malformed JSON, or an item missing name, bytes or sha256, already throws from the decode
         * above before these checks run.
         */
        require(m.files.any { it.kind == "model" }) { "The offline AI list is incomplete." }
        require(m.files.any { it.kind == "engine" }) { "The offline AI list is incomplete." }
        require(
            m.files.all {
                // The hash must be exactly 64 lowercase hex characters. A name with a slash or
                // backslash, or one starting with a dot such as "../x", is rejected.
                it.sha256.matches(Regex("[0-9a-f]{64}")) && it.bytes > 0 &&
                    !it.name.contains('/') && !it.name.contains('\\') && !it.name.startsWith(".")
            }
        ) { "The offline AI list is not valid." }
        return m
    }

    /** Take the content out of an OpenAI-style reply.  <think> sections
     *  are thrown away. */
    fun answer(json: String): String {
        val raw = runCatching {
            // A missing key, an empty choices array or non-primitive content throws inside
            // runCatching and ends as the same AiException.
            JSON.parseToJsonElement(json).jsonObject["choices"]!!.jsonArray[0]
                .jsonObject["message"]!!.jsonObject["content"]!!.jsonPrimitive.content
        }.getOrNull() ?: throw AiException("Offline AI returned nothing. Try again.")
        // (?s) lets the pattern span lines and the lazy .*? removes each pair separately, so
        // "<think>a</think>Hi<think>b</think>!" becomes "Hi!".
        val text = raw.replace(Regex("(?s)<think>.*?</think>"), "").trim()
        // A reply holding only a think block ends empty here and is treated like no reply.
        if (text.isEmpty()) throw AiException("Offline AI returned nothing. Try again.")
        return text
    }

    /** The engine's command line. */
    fun command(engineExe: String, modelPath: String, threads: Int, port: Int = PORT): List<String> =
        listOf(
            engineExe, "-m", modelPath,
            "--host", "127.0.0.1", "--port", "$port",
            "-c", "8192", "-t", threads.coerceIn(1, 16).toString(),
        )

    /** Completes a prompt with a system text. */
    fun interface Engine {
        fun complete(system: String, prompt: String, maxTokens: Long): String
    }

    /**
     * The normal Engine: talks to the model running on this computer
     * over a localhost HTTP connection.
     */
    class LocalEngine(
        private val port: Int = PORT,
        private val timeoutSeconds: Int = 300,
    ) : Engine {

        override fun complete(system: String, prompt: String, maxTokens: Long): String {
            // The system message comes before the user message. max_tokens is capped, so 4000 is
            // sent as 2048. With stream false the engine sends one whole JSON reply.
            val body = JsonObject(
                mapOf(
                    "messages" to JsonArray(
                        listOf(
                            JsonObject(
                                mapOf("role" to JsonPrimitive("system"), "content" to JsonPrimitive(system)),
                            ),
                            JsonObject(
                                mapOf("role" to JsonPrimitive("user"), "content" to JsonPrimitive(prompt)),
                            ),
                        ),
                    ),
                    "max_tokens" to JsonPrimitive(maxTokens.coerceAtMost(2048)),
                    "temperature" to JsonPrimitive(0.3),
                    "stream" to JsonPrimitive(false),
                ),
            ).toString()
            val c = URL("http://127.0.0.1:$port/v1/chat/completions")
                .openConnection() as HttpURLConnection
            c.requestMethod = "POST"
            c.doOutput = true
            // The short connect timeout lets a stopped engine fail quickly, while the read timeout
            // of 300 seconds by default (300,000 ms) allows long generation.
            c.connectTimeout = 5000
            c.readTimeout = timeoutSeconds * 1000
            c.setRequestProperty("Content-Type", "application/json")
            try {
                c.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
                // Reading responseCode sends the request and waits for the status line.
                if (c.responseCode != 200)
                    throw AiException("Offline AI could not answer (error ${c.responseCode}). Restart it in Settings › AI.")
                val text = c.inputStream.use { it.readBytes().decodeToString() }
                return answer(text)
            } catch (e: AiException) {
                // Rethrown unchanged so the catch-all below does not replace its message.
                throw e
            } catch (e: ConnectException) {
                throw AiException("Offline AI is not running. Start it in Settings › AI.")
            } catch (e: SocketTimeoutException) {
                throw AiException("Offline AI took too long. Try a shorter mail, or close other programs.")
            } catch (e: Exception) {
                throw AiException("Offline AI could not answer (${e.javaClass.simpleName}).")
            } finally {
                // This runs after both success and failure, releasing the connection.
                c.disconnect()
            }
        }
    }
}
