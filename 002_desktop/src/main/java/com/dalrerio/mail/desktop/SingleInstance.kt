package com.dalrerio.mail.desktop

import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Keeps one Eagle Mail running.
 *
 * The first instance listens on a loopback port; a later one greets it and asks it to show
 * its window, or, when the later one is newer, to quit.
 */
object SingleInstance {

    /**
     * Every copy must use the same loopback port, or two copies never meet.
     */
    private const val PORT = 7419
    /**
     * A line that does not start with this word plus a space gets no reply.
     */
    private const val HELLO = "eaglemail"

    // Counts the requests to come to the front, so the window reacts every time it has to
    // step forward while it is already on the screen; a flag that is already true says nothing.
    val showRequests = MutableStateFlow(0)

    /**
     * Claims the port for this instance, or hands over. True when this copy goes on and the
     * caller opens a window. False means another Eagle Mail is running and has been told to
     * show itself; the caller ends quietly.
     *
     * Two copies meet at the port. The newer one keeps it, the older one hands over and quits.
     * At equal or greater versions the running copy stays.
     */
    fun claim(version: String = "1.6.0"): Boolean {
        // Binding the port means no other copy is listening, so this one is first.
        if (listen(version)) return true
        // greet gives null when the connect fails, times out, or the answer lacks the hello.
        val running = greet(version, "show") ?: return true // the port is taken, nobody answers: go on
        // For example, "1.6.0" meeting a running "1.6.0" compares to 0, so this copy ends.
        if (compare(version, running) <= 0) return false     // the other one stays

        // The other one is older: it was already asked to show, now ask it to quit.
        greet(version, "quit")
        // Up to 20 tries 250 ms apart, about 5 seconds, for the older copy to exit and free the
        // port.
        repeat(20) {
            if (listen(version)) return true
            Thread.sleep(250)
        }
        return true // it did not let go: go on anyway
    }

    /** True when another Eagle Mail holds the port and has been asked to come forward. */
    fun showIfRunning(version: String = "1.6.0"): Boolean {
        // The listener answers the hello but ignores "ping", so this learns the version without a
        // side effect.
        val running = greet(version, "ping") ?: return false
        if (compare(version, running) > 0) return false // the other one is the older: open our own window
        greet(version, "show")
        return true
    }

    private fun listen(version: String): Boolean = try {
        // A backlog of 8 on the loopback address only, so no other machine can connect.
        val server = ServerSocket(PORT, 8, InetAddress.getLoopbackAddress())
        Thread({
            // runCatching keeps one failed connection from ending the loop. After close, accept
            // throws and isClosed stops it.
            while (!server.isClosed) runCatching {
                server.accept().use { s ->
                    // Only clients that greet with the hello get an answer.
                    s.soTimeout = 2000
                    val input = s.getInputStream().bufferedReader()
                    val out = s.getOutputStream()
                    val hello = input.readLine() ?: return@use
                    if (hello.startsWith("$HELLO ")) {
                        out.write("$HELLO $version\n".toByteArray())
                        out.flush()
                        when (input.readLine()) {
                            "show" -> {
                                // Each request raises the value, so a collector sees a change even
                                // when the window is already showing.
                                showRequests.value++
                                out.write("ok\n".toByteArray())
                                out.flush()
                            }
                            "quit" -> {
                                // Answer first, then shut down the network and exit.
                                out.write("ok\n".toByteArray())
                                out.flush()
                                Net.shutDownForExit()
                                server.close()
                                kotlin.system.exitProcess(0)
                            }
                        }
                    }
                }
            }
        }, "single-instance").apply { isDaemon = true }.start()
        true
    } catch (_: IOException) {
        false // the port is taken: most likely by the running Eagle Mail
    }

    /** Greets the running instance and sends one command; returns its version, null when nobody answers. */
    private fun greet(version: String, command: String): String? = runCatching {
        Socket().use { s ->
            s.connect(InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 2000)
            // A silent listener gives up after 3 seconds rather than blocking startup.
            s.soTimeout = 3000
            val out = s.getOutputStream()
            out.write("$HELLO $version\n".toByteArray())
            out.flush()
            val input = s.getInputStream().bufferedReader()
            val answer = input.readLine() ?: return@runCatching null
            if (!answer.startsWith("$HELLO ")) return@runCatching null
            out.write("$command\n".toByteArray())
            out.flush()
            input.readLine() // ok
            // The running copy's version, e.g. "eaglemail 1.5.2" gives "1.5.2".
            answer.removePrefix("$HELLO ").trim()
        }
    }.getOrNull()

    // Positive: version a is the newer one.
    fun compare(a: String, b: String): Int {
        // A suffix after '-' is dropped and a non-number part counts as 0, e.g. "1.6.0-beta" gives
        // 1, 6, 0.
        fun parts(v: String) = v.substringBefore('-').split('.').map { it.trim().toIntOrNull() ?: 0 }
        val pa = parts(a)
        val pb = parts(b)
        // The shorter list is padded with zeros, so "1.6" equals "1.6.0".
        for (i in 0 until maxOf(pa.size, pb.size)) {
            val d = (pa.getOrNull(i) ?: 0).compareTo(pb.getOrNull(i) ?: 0)
            if (d != 0) return d
        }
        return 0
    }
}
