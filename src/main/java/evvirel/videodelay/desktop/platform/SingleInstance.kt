package evvirel.videodelay.desktop.platform

import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.channels.FileChannel
import java.nio.channels.FileLock
import java.nio.channels.OverlappingFileLockException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import java.security.SecureRandom
import java.util.HexFormat
import kotlin.io.path.readBytes

/**
 * Keeps a second launch of the régie from running alongside the first.
 *
 * A lock file in the given directory decides who is the first launch.
 * A second launch asks the first one to come to the front over a loopback
 * socket, authenticated by a per-launch secret the first launch writes to
 * that directory.
 */
class SingleInstance private constructor(
    private val channel: FileChannel,
    private val lock: FileLock,
    private val server: ServerSocket,
) : AutoCloseable {
    @Volatile private var onActivate: (() -> Unit)? = null

    fun onActivate(handler: () -> Unit) {
        onActivate = handler
    }

    sealed interface Outcome {
        /** This launch owns the régie; call [onActivate] once the window exists. */
        data class First(val instance: SingleInstance?) : Outcome

        /** A running régie was asked to come forward. */
        data object Forwarded : Outcome

        /** The running régie could not be asked to come forward. */
        data class Refused(val reason: String) : Outcome
    }

    private fun serve(secret: String) {
        Thread({
            while (!server.isClosed) {
                // A failed accept after close ends the loop through the isClosed check; other
                // failures simply wait for the next connection.
                val socket = runCatching { server.accept() }.getOrNull() ?: continue
                runCatching {
                    socket.use {
                        // A client that connects but never sends a line is dropped after one
                        // second so it cannot stall the single serving thread.
                        it.soTimeout = 1000
                        val line = it.getInputStream().bufferedReader().readLine()
                        if (line == "$secret $ACTIVATE") {
                            Log.i(TAG, "a second launch asked this régie to come forward")
                            // Runs on the serving thread; a handler registered later is not called
                            // for requests that arrive before it.
                            onActivate?.invoke()
                            it.getOutputStream().apply {
                                write("$OK\n".toByteArray())
                                flush()
                            }
                        }
                    }
                }
            }
        }, "videodelay-single-instance").apply { isDaemon = true }.start()
    }

    override fun close() {
        // Each step is wrapped separately so that one failure still lets the lock be released and
        // the channel closed.
        runCatching { server.close() }
        runCatching { lock.release() }
        runCatching { channel.close() }
    }

    companion object {
        private const val TAG = "instance"

        private const val LOCK_FILE = "instance.lock"
        private const val PORT_FILE = "instance.port"
        const val ACTIVATE = "activate"
        const val OK = "ok"

        /**
         * @param retryMillis how long a denied launch waits to be reached, to
         *   cover a running instance that has taken the lock but not yet
         *   opened its socket.
         */
        fun claim(dir: Path, retryMillis: Long = 3_000): Outcome {
            val channel = try {
                Files.createDirectories(dir)
                FileChannel.open(
                    dir.resolve(LOCK_FILE),
                    StandardOpenOption.CREATE,
                    StandardOpenOption.WRITE,
                )
            } catch (e: Exception) {
                // Let the launch proceed rather than refuse over an
                // environment error.
                return Outcome.First(null)
            }

            val lock = try {
                // tryLock returns null when another process holds the lock, which sends this
                // launch down the forwarding path below.
                channel.tryLock()
            } catch (_: OverlappingFileLockException) {
                // The same JVM already holds the lock.
                null
            } catch (e: Exception) {
                runCatching { channel.close() }
                return Outcome.First(null)
            }

            if (lock != null) {
                val server = try {
                    ServerSocket().apply {
                        // Port 0 lets the system choose a free port, and binding to loopback keeps
                        // the socket off other machines; the backlog is 4.
                        bind(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 4)
                    }
                } catch (e: Exception) {
                    // Keep the lock even without a socket to listen on.
                    return Outcome.First(SingleInstance(channel, lock, ServerSocket().apply { close() }))
                }
                // The 16 random bytes become 32 hex characters; a connection that does not send
                // them before the activate word is closed with no reply.
                val secret = HexFormat.of().formatHex(ByteArray(16).also { SecureRandom().nextBytes(it) })
                runCatching {
                    // A failed write leaves the lock held but unreachable, so later launches fall
                    // back to Refused once the deadline passes.
                    atomicWrite(dir.resolve(PORT_FILE), "${server.localPort} $secret\n".toByteArray())
                }
                return Outcome.First(SingleInstance(channel, lock, server).also { it.serve(secret) })
            }

            // Only the lock holder keeps the channel open; the second launch just talks to the
            // socket.
            runCatching { channel.close() }

            // A denied launch keeps retrying until retryMillis have passed; with the default 3_000
            // that is 3_000_000_000 ns, about fifteen tries at 200 ms apart.
            val deadline = System.nanoTime() + retryMillis * 1_000_000
            var silences = 0
            while (true) {
                when (val answer = activate(dir)) {
                    Answer.Ok -> return Outcome.Forwarded
                    is Answer.Silent -> if (++silences >= 2) return Outcome.Refused(answer.reason)
                    is Answer.Unreachable ->
                        if (System.nanoTime() > deadline) return Outcome.Refused(answer.reason)
                }
                Thread.sleep(200)
            }
        }

        private sealed interface Answer {
            data object Ok : Answer

            /** Reached, but the running régie did not acknowledge. */
            data class Silent(val reason: String) : Answer

            /** Not reachable yet — maybe still starting. */
            data class Unreachable(val reason: String) : Answer
        }

        private fun activate(dir: Path): Answer {
            val socket = Socket()
            val secret = try {
                // The port file holds "<port> <secret>"; a missing file or a bad port counts as
                // unreachable, since the first launch may not have written it yet.
                val (port, secret) = dir.resolve(PORT_FILE).readBytes().toString(Charsets.UTF_8)
                    .trim().split(' ', limit = 2)
                socket.connect(InetSocketAddress(InetAddress.getLoopbackAddress(), port.toInt()), 1_000)
                secret
            } catch (e: Exception) {
                runCatching { socket.close() }
                return Answer.Unreachable(e.message ?: e::class.simpleName ?: "error")
            }

            return socket.use {
                try {
                    it.soTimeout = 1_000
                    it.getOutputStream().apply {
                        write("$secret $ACTIVATE\n".toByteArray())
                        flush()
                    }
                    val reply = it.getInputStream().bufferedReader().readLine()
                    // A closed connection returns null from readLine, which is reported as silent
                    // rather than unreachable.
                    if (reply == OK) Answer.Ok else Answer.Silent("no answer from the running régie")
                } catch (e: Exception) {
                    Answer.Silent(e.message ?: e::class.simpleName ?: "error")
                }
            }
        }
    }
}
