package com.dalrerio.mail.testlab

import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.DelayQueue
import java.util.concurrent.Delayed
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

/**
 * A TCP man-in-the-middle that reshapes the link between a device under test
 * and a target service, listening on loopback.
 * It enforces a rate (`transmission time = bytes * 8 / rate`) and a one-way
 * propagation delay, and can cut the link outright while keeping the listener
 * up.
 *
 * Delay is implemented by stamping each chunk with a release time and letting
 * a [DelayQueue] hold it, so the rate limit and the latency stack rather than
 * being collapsed into one sleep.
 */
class LinkSimulator(
    private val targetHost: String,
    private val targetPort: Int,
    @Volatile var profile: LinkProfile = LinkProfile.LAN,
) : AutoCloseable {

    /**
     * Port 0 picks a free port, with a backlog of 128, bound to loopback only.
     */
    private val server = ServerSocket(0, 128, InetAddress.getLoopbackAddress())
    val port: Int get() = server.localPort

    /** Bytes that have actually crossed, by direction. */
    val up = AtomicLong()   // device -> service
    val down = AtomicLong() // service -> device
    /**
     * Two separate reads, so this is not an atomic snapshot of both directions.
     */
    val bytes: Long get() = up.get() + down.get()
    val connections = AtomicInteger()

    @Volatile private var cut = false
    private val live = CopyOnWriteArrayList<Pair<Socket, Socket>>()

    init {
        val acceptor = Thread({
            while (!server.isClosed) {
                // accept throws once the server socket is closed, which ends this thread.
                val device = try { server.accept() } catch (e: IOException) { return@Thread }
                // During a blackout the listener still accepts, so clients see a connection closed
                // at once rather than refused.
                if (cut) { runCatching { device.close() }; continue }
                Thread({ relay(device) }, "eagle-link-conn").apply { isDaemon = true }.start()
            }
        }, "eagle-link").apply { isDaemon = true }
        acceptor.start()
    }

    val liveConnections: Int get() = live.size

    private fun relay(device: Socket) {
        // The target gets a 5 s connect timeout. On failure the device socket is closed and the
        // connection is never counted or listed.
        val hub = try {
            Socket().apply {
                connect(InetSocketAddress(targetHost, targetPort), 5000)
            }
        } catch (e: IOException) {
            runCatching { device.close() }
            return
        }
        val pair = device to hub
        live += pair
        connections.incrementAndGet()

        // The third argument is the class counter property, because the local being declared is
        // not yet in scope.
        val up = Pipe(device, hub, up)
        val down = Pipe(hub, device, down)
        up.start(); down.start()
        // Wait for both directions to finish before closing the sockets.
        up.join(); down.join()
        live -= pair
        runCatching { device.close() }
        runCatching { hub.close() }
    }

    /**
     * Shuttle one direction, paying the transmission time and then holding
     * the bytes in a [DelayQueue] until their propagation delay has elapsed.
     */
    private inner class Pipe(
        private val from: Socket,
        private val to: Socket,
        private val counter: AtomicLong,
    ) {
        private val queue = DelayQueue<Chunk>()
        @Volatile private var done = false

        // The link has finite bandwidth: each chunk queues behind the
        // previous one. Without this, each chunk's transmission time runs
        // concurrently and throughput stops meaning anything.
        private var lineFreeAt: Long = 0
        // Release time of the last queued chunk, so order survives a lowered delay.
        private var lastDueAt: Long = 0

        private val reader = Thread({
            val buf = ByteArray(4096)
            try {
                val input = from.getInputStream()
                while (true) {
                    val read = input.read(buf)
                    if (read < 0) break
                    // The profile is read once per chunk, so a change applies from the next read
                    // onward.
                    val p = profile
                    val now = System.nanoTime()
                    // With VSAT, 4096 bytes take 4096 * 8 * 1e9 / 64,000 = 512,000,000 ns, and the
                    // chunk is released 700 ms after that.
                    val startsAt = maxOf(now, lineFreeAt)
                    val txNanos = if (p.bitsPerSecond > 0)
                        // Multiplying before dividing keeps sub-second precision in whole
                        // nanoseconds.
                        read * 8L * 1_000_000_000L / p.bitsPerSecond
                    else 0L
                    lineFreeAt = startsAt + txNanos
                    val releaseAt = maxOf(lineFreeAt + p.oneWayDelayMs * 1_000_000L, lastDueAt + 1)
                    lastDueAt = releaseAt
                    // The chunk is copied because buf is reused on the next read.
                    queue.put(Chunk(buf.copyOf(read), releaseAt))
                }
            } catch (_: IOException) {
                // An abrupt close is what a cut or a dropped radio looks like.
            } finally {
                // An empty chunk marks the end of the stream for the writer.
                done = true
                // This due time is later than the last data chunk's, so the marker sorts
                // after it.
                queue.put(Chunk(ByteArray(0), maxOf(maxOf(lineFreeAt, System.nanoTime()) + profile.oneWayDelayMs * 1_000_000L, lastDueAt + 1)))
            }
        }, "eagle-link-read").apply { isDaemon = true }

        private val writer = Thread({
            try {
                val out = to.getOutputStream()
                while (true) {
                    val chunk = queue.take()
                    // The writer stops only when the marker arrives after the reader has finished
                    // and nothing is left to send.
                    if (chunk.bytes.isEmpty() && done && queue.isEmpty()) break
                    if (chunk.bytes.isNotEmpty()) {
                        out.write(chunk.bytes)
                        out.flush()
                        counter.addAndGet(chunk.bytes.size.toLong())
                    }
                }
                // A half-close passes end-of-stream on to the far side.
                runCatching { to.shutdownOutput() }
            } catch (_: Exception) {
                // A closed socket ends the writer.
            }
        }, "eagle-link-write").apply { isDaemon = true }

        fun start() { reader.start(); writer.start() }
        fun join() { reader.join(); writer.join() }
    }

    private class Chunk(val bytes: ByteArray, val dueAt: Long) : Delayed {
        override fun getDelay(unit: TimeUnit) =
            unit.convert(dueAt - System.nanoTime(), TimeUnit.NANOSECONDS)

        /** Ordering is by release time; within one pipe release times only rise. */
        override fun compareTo(other: Delayed) = dueAt.compareTo((other as Chunk).dueAt)
    }

    /** Cut every open connection; new ones are still accepted unless blacked out. */
    fun drop() {
        // This iterates a snapshot, so relays that remove themselves meanwhile do not disturb the
        // loop.
        for ((d, h) in live) {
            // Closing both ends makes the pipes' blocked reads and writes throw, which ends them.
            runCatching { d.close() }
            runCatching { h.close() }
        }
    }

    /** Refuse the link entirely. */
    fun blackout() { cut = true; drop() }

    /** Let new connections through again. */
    fun restore() { cut = false }

    /**
     * The connections count is left as it is.
     */
    fun resetCounters() { up.set(0); down.set(0) }

    override fun close() {
        // Setting cut first makes connections accepted during shutdown get closed immediately.
        cut = true
        drop()
        runCatching { server.close() }
    }
}
