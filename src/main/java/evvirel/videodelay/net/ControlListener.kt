package evvirel.videodelay.net

import evvirel.videodelay.domain.KeyMaterial
import java.io.IOException
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.bouncycastle.tls.TlsServerProtocol

/**
 * The console's control service: a TCP listener on an ephemeral port whose connections must pass a TLS-PSK handshake
 * keyed by the pairing code before they become [LinkControlChannel]s.
 *
 * The accept thread only accepts; each handshake runs on a thread of its own, so a slow or silent peer never holds up
 * the next one.
 */
class ControlListener private constructor(
    private val server: ServerSocket,
    private val identity: KeyMaterial,
    private val accept: (LinkControlChannel) -> Unit,
    private val refuse: (LinkFailure) -> Unit,
    private val error: (Throwable) -> Unit,
) {
    /**
     * Daemon threads, so a stuck handshake never keeps the process alive.
     */
    private val handshakes: ExecutorService = Executors.newCachedThreadPool { runnable ->
        Thread(runnable, "videodelay-link-handshake").apply { isDaemon = true }
    }

    @Volatile
    private var closed = false

    val port: Int = server.localPort

    /** Stops listening; channels already handed out stay open. */
    fun close() {
        // Set before the socket closes, so the accept failure this causes ends the loop without a
        // report.
        closed = true
        runCatching { server.close() }
        handshakes.shutdown()
    }

    private fun run() {
        while (!closed) {
            val socket = try {
                server.accept()
            } catch (e: IOException) {
                if (closed) return
                error(e)
                // A failing accept (out of descriptors, say) would otherwise spin.
                Thread.sleep(100)
                continue
            }
            handshakes.execute { handshake(socket) }
        }
    }

    private fun handshake(socket: Socket) {
        val channel = try {
            // Each read of the handshake waits at most this long, so a silent peer fails with a
            // timeout.
            socket.soTimeout = LinkTls.HANDSHAKE_MILLIS
            socket.tcpNoDelay = true
            val protocol = TlsServerProtocol(socket.getInputStream(), socket.getOutputStream())
            protocol.accept(LinkTls.server(identity))
            // After the handshake, reads block without limit: an idle link is not a failure.
            socket.soTimeout = 0
            LinkControlChannel(socket, protocol)
        } catch (e: Exception) {
            runCatching { socket.close() }
            // Handshakes that end after [close] go unreported.
            if (!closed) refuse(LinkTls.refusal(e))
            return
        }
        // Outside the try, so an exception from [accept] is not reported as a refusal.
        accept(channel)
    }

    companion object {
        /** Listens on an ephemeral port of [bind] (all addresses when null). Throws when it cannot. */
        fun open(
            identity: KeyMaterial,
            accept: (LinkControlChannel) -> Unit,
            refuse: (LinkFailure) -> Unit,
            error: (Throwable) -> Unit,
            bind: InetAddress?,
        ): ControlListener {
            // Port 0 lets the system pick a free port; 50 is the backlog of pending connections.
            val listener = ControlListener(ServerSocket(0, 50, bind), identity, accept, refuse, error)
            Thread(listener::run, "videodelay-control-accept").apply { isDaemon = true }.start()
            return listener
        }
    }
}
