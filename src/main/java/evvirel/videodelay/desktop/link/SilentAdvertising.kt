/*
 * Records the name given to start and clears it on stop, without touching the network, so the
 * service getters follow start and stop calls.
 */
package evvirel.videodelay.desktop.link

import evvirel.videodelay.domain.TXTRecord

/** Advertises nothing; only tracks the service name. */
class SilentAdvertising : ServiceAdvertising {
    @Volatile private var name: String? = null
    override fun start(name: String, controlPort: Int, mediaPort: Int, record: TXTRecord) { this.name = name }
    override fun republish(record: TXTRecord) {}
    override fun stop() { name = null }
    override val controlService: String? get() = name
    /**
     * While started this yields an empty string rather than the name, and null before start or
     * after stop.
     */
    override val mediaService: String? get() = name?.let { "" }
}
