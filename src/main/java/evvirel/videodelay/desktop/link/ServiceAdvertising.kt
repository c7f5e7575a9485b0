package evvirel.videodelay.desktop.link

import evvirel.videodelay.domain.TXTRecord

/** Advertises the control and media services on the local network. */
interface ServiceAdvertising {
    fun start(name: String, controlPort: Int, mediaPort: Int, record: TXTRecord)
    fun republish(record: TXTRecord)
    fun stop()
    /**
     * Implementations that hold long-lived resources override this to release them after stopping.
     */
    fun close() { stop() } // default: just stop advertising
    val controlService: String?
    val mediaService: String?
}
