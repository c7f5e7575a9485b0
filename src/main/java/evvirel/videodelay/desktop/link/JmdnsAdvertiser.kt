package evvirel.videodelay.desktop.link

import evvirel.videodelay.desktop.platform.Log
import evvirel.videodelay.domain.DeviceKind
import evvirel.videodelay.domain.TXTRecord
import java.net.DatagramSocket
import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.NetworkInterface
import javax.jmdns.JmDNS
import javax.jmdns.ServiceInfo

/**
 * mDNS advertiser backed by jmDNS.
 *
 * Registers a control service (carrying the TXT record) and a media service under the same
 * name. jmDNS is bound to a single IPv4 address picked by [chooseAddress] when the stack is
 * first created.
 */
class JmdnsAdvertiser(
    private val hostName: String,
    private val kind: DeviceKind
) : ServiceAdvertising {
    private val lock = Any()
    private var jmdns: JmDNS? = null
    private var control: ServiceInfo? = null
    private var media: ServiceInfo? = null

    override fun start(name: String, controlPort: Int, mediaPort: Int, record: TXTRecord) {
        // Any previous registration is withdrawn first, so a repeated start replaces the services
        // instead of leaving stale ones advertised.
        stop()
        // The jmDNS instance is reused across start/stop cycles and only released by close.
        val jmdns = stack()
        val control = ServiceInfo.create(CONTROL_TYPE, name, controlPort, 0, 0, properties(record))
        // The media service carries no TXT record.
        val media = ServiceInfo.create(MEDIA_TYPE, name, mediaPort, 0, 0, emptyMap<String, String>())
        // Registration happens outside the lock; the fields are published only after both services
        // are registered.
        jmdns.registerService(control)
        jmdns.registerService(media)
        synchronized(lock) {
            this.control = control
            this.media = media
        }
        // The logged names come from the ServiceInfo objects rather than the requested name.
        Log.i(TAG, "registered \"${control.name}\" (control $controlPort) and \"${media.name}\" (media $mediaPort)")
    }

    override fun republish(record: TXTRecord) {
        val jmdns: JmDNS?
        val control: ServiceInfo?
        synchronized(lock) {
            jmdns = this.jmdns
            control = this.control
        }
        // Without a running stack and a registered control service there is nothing to update, so
        // this returns silently.
        val responder = jmdns ?: return
        val current = control ?: return
        try {
            responder.unregisterService(current)
            // The replacement keeps the current name and port, so only the TXT entries change.
            val replacement = ServiceInfo.create(CONTROL_TYPE, current.name, current.port, 0, 0, properties(record))
            responder.registerService(replacement)
            // The field is only swapped if no stop or start replaced the control service
            // meanwhile; otherwise the newer state wins.
            synchronized(lock) { if (this.control === current) this.control = replacement }
        } catch (e: Throwable) {
            Log.w(TAG, "TXT update", e)
        }
    }

    override fun stop() {
        val jmdns: JmDNS?
        val infos: List<ServiceInfo>
        // The fields are cleared under the lock, but unregistering happens outside it, so a
        // concurrent republish may still see the old stack.
        synchronized(lock) {
            jmdns = this.jmdns
            infos = listOfNotNull(control, media)
            control = null
            media = null
        }
        if (jmdns == null) return
        for (info in infos) {
            // Each service is unregistered separately, so a failure on one still lets the other be
            // withdrawn.
            try {
                jmdns.unregisterService(info)
            } catch (e: Throwable) {
                Log.w(TAG, "unregister", e)
            }
        }
    }

    /**
     * stop runs first because it needs the jmDNS reference that is cleared here.
     */
    override fun close() {
        stop()
        val j: JmDNS?
        synchronized(lock) {
            j = jmdns
            jmdns = null
        }
        try {
            j?.close()
        } catch (e: Throwable) {
            Log.w(TAG, "closing jmDNS", e)
        }
    }

    override val controlService: String? get() = synchronized(lock) { control?.name }
    override val mediaService: String? get() = synchronized(lock) { media?.name }

    /** Copies the TXT entries, with the `kind` entry always taken from this advertiser's [kind]. */
    private fun properties(record: TXTRecord): Map<String, String> {
        val out = LinkedHashMap<String, String>()
        for ((key, value) in record.entries) {
            // Whatever the record says for "kind" is overridden; keys absent from the record are
            // not added.
            out[key] = if (key == "kind") kind.rawValue else value
        }
        return out
    }

    /**
     * Creation runs inside the lock so concurrent callers never build two stacks.
     */
    private fun stack(): JmDNS = synchronized(lock) {
        jmdns ?: run {
            val address = chooseAddress()
            Log.i(TAG, "starting jmDNS on ${address?.hostAddress ?: "the default interface"} as $hostName")
            // A null address falls back to jmDNS's own interface choice.
            val created = if (address != null) JmDNS.create(address, hostName) else JmDNS.create(hostName)
            jmdns = created
            created
        }
    }

    companion object {
        val CONTROL_TYPE = "_videodelay._tcp.local."
        val MEDIA_TYPE = "_videodelay-media._tcp.local."
        private const val TAG = "mdns"

        /**
         * Pick the IPv4 address jmDNS should bind to.
         *  1. If the `videodelay.mdns.address` system property is set, that address (or `null`
         *     if it can't be resolved).
         *  2. The source address the OS picks for outbound UDP, see [routedAddress].
         *  3. First site-local IPv4 on an up, non-loopback, non-point-to-point, multicast-capable,
         *     non-virtual interface.
         *  4. `null` → let jmDNS decide.
         */
        fun chooseAddress(): InetAddress? {
            // An unresolvable override yields null rather than falling through to the automatic
            // choices.
            System.getProperty("videodelay.mdns.address")?.let { return runCatching { InetAddress.getByName(it) }.getOrNull() }
            routedAddress()?.let { return it }
            return runCatching {
                NetworkInterface.getNetworkInterfaces().asSequence()
                    .filter { it.isUp && !it.isLoopback && !it.isPointToPoint && it.supportsMulticast() && !it.isVirtual }
                    .flatMap { ni -> ni.inetAddresses.asSequence() }
                    .filterIsInstance<Inet4Address>()
                    .firstOrNull { it.isSiteLocalAddress }
            }.getOrNull()
        }

        // Try to grab the address the OS would use for outbound traffic by issuing a UDP connect()
        // to the TEST-NET-1 sentinel — no packet sent.
        private fun routedAddress(): InetAddress? = runCatching {
            DatagramSocket().use { socket ->
                socket.connect(InetSocketAddress("192.0.2.1", 9))
                val address = socket.localAddress
                // A wildcard or loopback result means no usable route, so the interface scan is
                // tried instead.
                if (address is Inet4Address && !address.isAnyLocalAddress && !address.isLoopbackAddress) address else null
            }
        }.getOrNull()
    }
}
