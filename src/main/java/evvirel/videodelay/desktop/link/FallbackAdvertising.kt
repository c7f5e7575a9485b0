package evvirel.videodelay.desktop.link

import evvirel.videodelay.desktop.platform.Log
import evvirel.videodelay.domain.TXTRecord

/**
 * Uses the Windows DNS-SD API first, and jmDNS the moment that fails.
 *
 * A failure of [start] closes the primary, builds the fallback and switches this object to it,
 * and logs. From then on [republish], [stop], [close] and the service names go to the fallback too.
 */
class FallbackAdvertising(private val primary: ServiceAdvertising, private val fallback: () -> ServiceAdvertising) :
    ServiceAdvertising {

    private val lock = Any()
    private var active: ServiceAdvertising = primary

    /** Whether the primary refused and the fallback is what is on the air. */
    val failedOver: Boolean get() = synchronized(lock) { active !== primary }

    override val controlService: String? get() = synchronized(lock) { active }.controlService
    override val mediaService: String? get() = synchronized(lock) { active }.mediaService

    override fun start(name: String, controlPort: Int, mediaPort: Int, record: TXTRecord) {
        // The lock is held only to read the reference; calls into the active stack run outside it.
        val current = synchronized(lock) { active }
        if (current !== primary) {
            current.start(name, controlPort, mediaPort, record)
            return
        }

        try {
            primary.start(name, controlPort, mediaPort, record)
        } catch (e: Exception) {
            Log.w(TAG, "the Windows DNS-SD API refused the registration; switching to jmDNS", e)
            // A failure to close the refusing primary must not stop the switch to the fallback.
            runCatching { primary.close() }
            val advertising = fallback()
            // Published only after building, so readers never see a half-made fallback; if
            // fallback() throws, the primary stays active.
            synchronized(lock) { active = advertising }
            // Errors from the fallback's own start propagate to the caller; there is no third
            // choice.
            advertising.start(name, controlPort, mediaPort, record)
        }
    }

    override fun republish(record: TXTRecord) {
        synchronized(lock) { active }.republish(record)
    }

    override fun stop() {
        synchronized(lock) { active }.stop()
    }

    override fun close() {
        synchronized(lock) { active }.close()
    }

    private companion object {
        const val TAG = "mdns"
    }
}
