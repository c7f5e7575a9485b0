package evvirel.videodelay.net

import evvirel.videodelay.domain.LinkCodec
import evvirel.videodelay.domain.LinkMessage
import java.io.EOFException
import java.net.InetAddress
import java.net.Socket
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.atomic.AtomicBoolean
import org.bouncycastle.tls.TlsProtocol

/**
 * One authenticated control connection, console or sensor side: framed [LinkMessage]s over TLS.
 *
 * Messages are read on a reader thread of its own, started by [start], and delivered in order on it. Sends go through a
 * single writer thread, so [send] never blocks its caller and messages leave in the order sent. The channel closes once:
 * when the peer closes, on an error or a malformed message, or on [stop]; `onClosed` then hears the reason, null for a
 * local close.
 */
class LinkControlChannel internal constructor(private val socket: Socket, private val protocol: TlsProtocol) {
    val remoteAddress: InetAddress = socket.inetAddress

    /**
     * Makes [finish] run once, whichever of reader, writer or [stop] comes first.
     */
    private val closed = AtomicBoolean(false)

    // Set before a local close, so the reader's failure that follows is not reported as the peer's doing.
    @Volatile
    private var stopping = false

    @Volatile
    private var onClosed: ((String?) -> Unit)? = null

    private val writer = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "videodelay-link-writer").apply { isDaemon = true }
    }

    val isOpen: Boolean get() = !closed.get()

    fun start(onMessage: (LinkMessage) -> Unit, onClosed: (String?) -> Unit) {
        // Set before the reader starts, so a close on the very first read still reaches it.
        this.onClosed = onClosed
        Thread({ read(onMessage) }, "videodelay-link-reader").apply { isDaemon = true }.start()
    }

    /** Queues [message]; with [thenClose], the channel closes once it is flushed. Ignored once closed. */
    fun send(message: LinkMessage, thenClose: Boolean = false) {
        if (closed.get()) return
        try {
            writer.execute {
                // Checked again: the channel may close while this task waits in the queue.
                if (closed.get()) return@execute
                try {
                    LinkCodec.write(message, protocol.outputStream)
                } catch (e: Exception) {
                    finish(if (stopping) null else "write failed: $e")
                    return@execute
                }
                if (thenClose) {
                    // Set before closing, so the reader's failure that follows reports a local
                    // close.
                    stopping = true
                    // close_notify first, so the peer reads a clean end after the message.
                    runCatching { protocol.close() }
                    finish(null)
                }
            }
        } catch (e: RejectedExecutionException) {
            // Closed between the check and the queueing: nothing to send to.
        }
    }

    fun stop() {
        stopping = true
        finish(null)
    }

    private fun read(onMessage: (LinkMessage) -> Unit) {
        val reason = try {
            val input = protocol.inputStream
            // A null read ends the loop as a clean close by the peer. [onMessage] runs on this
            // thread; if it throws, the channel closes with that exception as the reason.
            while (true) onMessage(LinkCodec.read(input) ?: break)
            "closed by the peer"
        } catch (e: LinkCodec.MalformedMessage) {
            "malformed message (${e.message})"
        } catch (e: EOFException) {
            // Also a peer that closed without close_notify.
            "closed by the peer"
        } catch (e: Exception) {
            e.toString()
        }
        finish(if (stopping) null else reason)
    }

    private fun finish(reason: String?) {
        if (!closed.compareAndSet(false, true)) return
        // Closing the socket also ends a read blocked on the reader thread.
        runCatching { socket.close() }
        // Tasks still queued run, find the channel closed and send nothing.
        writer.shutdown()
        // Before [start] there is no listener, and the reason is heard by no one.
        onClosed?.invoke(reason)
    }
}
