package com.dalrerio.mail.core.net

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.net.SocketTimeoutException

/**
 * Finds Eagle Mail devices on the local network over UDP broadcast.
 *
 * A device runs [answer]; another looks for it with [find].
 */
object Discovery {

    private const val ASK = "EAGLEMAIL?1"
    private const val ANSWER = "EAGLEMAIL!1|"

    /**
     * @param host    where the device was found
     * @param port    its TLS port
     * @param network the network name the device announced
     * @param kind    the kind the device announced, or `""`
     */
    data class Found(
        val host: String,
        val port: Int,
        val network: String,
        val kind: String = "",
    )

    /**
     * The expected form is "EAGLEMAIL!1|network|port|kind". For example,
     * "EAGLEMAIL!1|home|8443|phone" gives network "home", port 8443 and kind "phone". A missing or
     * non-numeric port yields null.
     */
    fun parseAnswer(text: String, host: String): Found? {
        if (!text.startsWith(ANSWER)) return null
        val parts = text.removePrefix(ANSWER).split('|')
        val port = parts.getOrNull(1)?.toIntOrNull() ?: return null
        return Found(
            host = host,
            port = port,
            network = parts[0].take(40),
            kind = if (parts.size > 2) parts[2].take(10) else "",
        )
    }

    /**
     * Listens on [udpPort] and answers every request with our network name,
     * TLS port and kind.
     *
     * Returns the socket; closing it stops answering.
     */
    fun answer(
        network: String,
        tlsPort: Int,
        udpPort: Int = 7420,
        bind: InetAddress? = null,
        kind: String = "",
    ): DatagramSocket {
        // The socket is created unbound so reuseAddress takes effect before bind. A null bind
        // address means all interfaces.
        val socket = DatagramSocket(null).apply {
            reuseAddress = true
            try { bind(InetSocketAddress(bind, udpPort)) } catch (e: Exception) { close(); throw e }
        }

        Thread({
            val buf = ByteArray(256)
            while (!socket.isClosed) {
                val p = DatagramPacket(buf, buf.size)
                // receive throws once the socket is closed, which ends this thread.
                try { socket.receive(p) } catch (e: Exception) { return@Thread }
                // Only an exact match counts. Requests longer than the 256-byte buffer are
                // truncated and so never match.
                val asked = String(p.data, 0, p.length, Charsets.US_ASCII)
                if (asked != ASK) continue
                val reply = "$ANSWER$network|$tlsPort|$kind".toByteArray(Charsets.UTF_8)
                // Send failures are ignored so one unreachable asker does not stop the loop.
                runCatching {
                    socket.send(DatagramPacket(reply, reply.size, p.address, p.port))
                }
            }
        }, "eagle-discovery").apply { isDaemon = true }.start()
        return socket
    }

    /**
     * @param waitMs how long to listen for answers
     */
    fun find(udpPort: Int = 7420, waitMs: Int = 2000, extra: List<InetAddress> = emptyList()): List<Found> {
        // distinct avoids asking the same address twice when extra repeats a broadcast address.
        val targets = (broadcastAddresses() + extra).distinct()
        val found = linkedMapOf<String, Found>()

        DatagramSocket().use { socket ->
            socket.broadcast = true
            // The short timeout lets the loop recheck the deadline, so the total wait can exceed
            // waitMs by up to about 250 ms.
            socket.soTimeout = 250

            val ask = ASK.toByteArray(Charsets.US_ASCII)
            targets.forEach {
                runCatching { socket.send(DatagramPacket(ask, ask.size, it, udpPort)) }
            }

            val deadline = System.currentTimeMillis() + waitMs
            val buf = ByteArray(256)
            while (System.currentTimeMillis() < deadline) {
                val p = DatagramPacket(buf, buf.size)
                try {
                    socket.receive(p)
                } catch (e: SocketTimeoutException) {
                    continue
                }
                val answer = parseAnswer(String(p.data, 0, p.length, Charsets.UTF_8), p.address.hostAddress)
                    ?: continue
                found["${answer.host}:${answer.port}"] = answer  // one entry per host and port
            }
        }
        return found.values.toList()
    }

    /** Subnet broadcast addresses *and* the general one; empty if the interfaces can't be read. */
    private fun broadcastAddresses(): List<InetAddress> = runCatching {
        // If the interfaces can't be enumerated, the general broadcast is dropped too, leaving
        // only extra as targets.
        NetworkInterface.getNetworkInterfaces().toList()
            .filter { it.isUp && !it.isLoopback }
            .flatMap { nif -> nif.interfaceAddresses.mapNotNull { it.broadcast } }
            .plus(InetAddress.getByName("255.255.255.255"))
    }.getOrDefault(emptyList())
}
