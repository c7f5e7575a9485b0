package evvirel.videodelay.net

import evvirel.videodelay.domain.KeyMaterial
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.security.SecureRandom
import org.bouncycastle.tls.AlertDescription
import org.bouncycastle.tls.BasicTlsPSKIdentity
import org.bouncycastle.tls.CipherSuite
import org.bouncycastle.tls.PSKTlsClient
import org.bouncycastle.tls.PSKTlsServer
import org.bouncycastle.tls.ProtocolVersion
import org.bouncycastle.tls.TlsClientProtocol
import org.bouncycastle.tls.TlsFatalAlert
import org.bouncycastle.tls.TlsFatalAlertReceived
import org.bouncycastle.tls.TlsPSKIdentityManager
import org.bouncycastle.tls.crypto.impl.bc.BcTlsCrypto

/**
 * TLS-PSK for the control channel, through BouncyCastle (the JDK's TLS has no PSK suites): TLS 1.2 with the one suite
 * TLS_PSK_WITH_AES_128_GCM_SHA256, the PSK identity being the console ID and the key [KeyMaterial.bytes].
 */
object LinkTls {
    /**
     * Both sides offer only this suite, so a handshake either lands on it or fails, and no weaker
     * suite can be negotiated.
     */
    private const val SUITE = CipherSuite.TLS_PSK_WITH_AES_128_GCM_SHA256
    private const val SUITE_NAME = "TLS_PSK_WITH_AES_128_GCM_SHA256"

    /** How long a connect or a handshake may take before it counts as failed. */
    internal const val HANDSHAKE_MILLIS = 10_000

    /**
     * Built on first use and shared by every server and client made here, together with its
     * SecureRandom.
     */
    private val crypto by lazy { BcTlsCrypto(SecureRandom()) }

    /**
     * The console's side. The key is handed out whatever identity the sensor names: the key is derived from the
     * console ID, so a sensor naming another console fails on the key, as a wrong code does.
     */
    internal fun server(identity: KeyMaterial): PSKTlsServer = object : PSKTlsServer(
        crypto,
        object : TlsPSKIdentityManager {
            // No hint is sent, so the sensor's identity alone names the key it expects.
            override fun getHint(): ByteArray? = null
            // A copy: BouncyCastle wipes the PSK it is given once the premaster secret is made.
            override fun getPSK(pskIdentity: ByteArray): ByteArray = identity.bytes.copyOf()
        },
    ) {
        // Pinned to TLS 1.2 on both sides, since the suite is a TLS 1.2 PSK suite.
        override fun getSupportedVersions(): Array<ProtocolVersion> = ProtocolVersion.TLSv12.only()
        override fun getSupportedCipherSuites(): IntArray = intArrayOf(SUITE)
    }

    /** The sensor's side. */
    private class Client(consoleID: String, key: KeyMaterial) : PSKTlsClient(crypto, BasicTlsPSKIdentity(consoleID, key.bytes.copyOf())) {
        /**
         * The same pins as the server's. The PSK is copied above for the same reason as on the
         * console's side: BouncyCastle wipes it.
         */
        override fun getSupportedVersions(): Array<ProtocolVersion> = ProtocolVersion.TLSv12.only()
        override fun getSupportedCipherSuites(): IntArray = intArrayOf(SUITE)
    }

    /**
     * Connects to a console's control service as a sensor, naming [consoleID] (uppercase UUID text) and keyed by [key].
     * Throws when the connection or the handshake fails (see [refusal]); the channel returned is not started.
     */
    fun connect(host: InetAddress, port: Int, consoleID: String, key: KeyMaterial): LinkControlChannel {
        val socket = Socket()
        try {
            // This timeout bounds the TCP connect only; the read timeout below bounds the
            // handshake.
            socket.connect(InetSocketAddress(host, port), HANDSHAKE_MILLIS)
            // A console that never answers must not hold the handshake forever.
            socket.soTimeout = HANDSHAKE_MILLIS
            // Control messages are small, so they go out at once rather than waiting to be
            // coalesced.
            socket.tcpNoDelay = true
            val protocol = TlsClientProtocol(socket.getInputStream(), socket.getOutputStream())
            // Blocks until the handshake ends. A failure throws the alert exceptions that
            // [refusal] reads.
            protocol.connect(Client(consoleID, key))
            // Once the handshake is done, a quiet channel is not a failure, so reads wait without
            // limit.
            socket.soTimeout = 0
            return LinkControlChannel(socket, protocol)
        } catch (e: Exception) {
            // A failure to close is dropped so that the handshake's own exception is the one
            // thrown.
            runCatching { socket.close() }
            throw e
        }
    }

    /**
     * One loopback handshake with a throwaway key, so the first sensor does not pay for loading and initialising the
     * TLS classes. Returns the negotiated suite's name (both sides offer only that one); throws when the handshake fails.
     */
    fun prewarm(): String {
        // A random key never used again, so the warm-up never touches a pairing key.
        val key = KeyMaterial(ByteArray(32).also(SecureRandom()::nextBytes))
        val loopback = InetAddress.getLoopbackAddress()
        // Bound to loopback so that nothing outside the device reaches it. The console's side
        // stops each channel as soon as it is accepted.
        val listener = ControlListener.open(key, accept = { it.stop() }, refuse = {}, error = {}, bind = loopback)
        try {
            // The identity is arbitrary: the server hands out its key whatever the sensor names.
            connect(loopback, listener.port, "prewarm", key).stop()
            // The name is a constant rather than read back, which holds only while SUITE is the
            // one suite offered.
            return SUITE_NAME
        } finally {
            // The listener is closed even when the handshake throws.
            listener.close()
        }
    }

    /** What a failed handshake says: it proves a wrong key when it ended on bad_record_mac or decrypt_error. */
    internal fun refusal(error: Throwable): LinkFailure.HandshakeFailed {
        // TlsFatalAlert is an alert this side raised; TlsFatalAlertReceived is one the peer sent.
        // Both count.
        val alert = when (error) {
            is TlsFatalAlert -> error.alertDescription
            is TlsFatalAlertReceived -> error.alertDescription
            else -> null
        }
        // Any other alert, a timeout or a refused connection proves nothing about the key.
        val wrongKey = alert == AlertDescription.bad_record_mac || alert == AlertDescription.decrypt_error
        // The reason is the alert's name when there is one, else the exception's text.
        return LinkFailure.HandshakeFailed(wrongKey, alert?.let(AlertDescription::getText) ?: error.toString())
    }
}
