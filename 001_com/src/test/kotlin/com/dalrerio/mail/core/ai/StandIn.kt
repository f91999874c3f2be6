/*
 * The server starts lazily on the first use(), is shared by every test in the JVM and is killed by
 * a shutdown hook.
 */
package com.dalrerio.mail.core.ai

import java.io.File

/** Starts stubs/ai/AiStandIn.java once, on a free loopback port, and points ClaudeCalls at it. */
object StandIn {
    val port: Int by lazy {
        val java = File(System.getProperty("java.home"), "bin/java").path
        val src = generateSequence(File("").absoluteFile) { it.parentFile }
            .map { File(it, "stubs/ai/AiStandIn.java") }.first { it.isFile }
        val p = ProcessBuilder(java, src.path, "0").redirectErrorStream(true).start()
        Runtime.getRuntime().addShutdownHook(Thread { p.destroy() })
        // The first line printed, with stderr merged in, must carry the port after its last colon,
        // or toInt throws.
        val line = p.inputStream.bufferedReader().readLine() ?: error("The AI stand-in did not start")
        line.substringAfterLast(':').trim().toInt()
    }

    fun use() {
        ClaudeCalls.baseUrl = "http://127.0.0.1:$port"
        ClaudeCalls.beforeCall = {}
        ClaudeCalls.onUsage = { _, _, _, _ -> }
    }
}
