/*
 * Declares what the console's domain code asks of the outside: a network for discovery and sensor
 * links, one delay ring per emplacement, this computer's cameras, and a store for settings. Most
 * calls name the emplacement they act on, and both event sources hand ConsoleEvent values to a
 * registered handler. Time reaches the link and camera ports as the Ticks passed to tick.
 */
package evvirel.videodelay.domain

import kotlin.uuid.Uuid

/** The console's network: discovery, pairing and the sensors' links. */
interface ConsoleLinkPort {
    fun setDiscoverable(on: Boolean, identity: KeyMaterial, record: TXTRecord)
    fun republish(record: TXTRecord)
    fun accept(peer: PeerIdentity, emplacement: EmplacementID, config: StartSpec)
    fun reject(peer: PeerIdentity, reason: LinkErrorCode)
    fun send(message: LinkMessage, emplacement: EmplacementID)
    fun disconnect(emplacement: EmplacementID, reason: LinkErrorCode)
    fun dropAll(reason: LinkErrorCode)
    fun health(emplacement: EmplacementID): LinkHealth
    fun resolvedService(): String?
    fun onEvent(handler: (ConsoleEvent) -> Unit)
    fun tick(now: Ticks)
}

/** The delay rings, one per emplacement. */
interface ConsoleRingsPort {
    /**
     * RingBudget.covering derives a budget from a span and the profile's bitrate.
     */
    fun open(emplacement: EmplacementID, budget: RingBudget, profile: CaptureProfile)
    fun close(emplacement: EmplacementID)
    fun reset(emplacement: EmplacementID)
    fun setDelay(delay: TickSpan, emplacement: EmplacementID)
    fun setClockOffset(estimate: ClockEstimate, emplacement: EmplacementID)
    fun setRotation(degrees: Long, emplacement: EmplacementID)
}

/** This computer's cameras. */
interface LocalCamerasPort {
    fun onEvent(handler: (ConsoleEvent) -> Unit)
    fun start(camera: Uuid, emplacement: EmplacementID, profile: CaptureProfile)
    fun stop(camera: Uuid)
    fun health(camera: Uuid): LinkHealth
    fun tick(now: Ticks)
}

/** Where [StoredConsoleSettings] are kept. */
interface ConsoleSettingsRepository {
    fun load(): StoredConsoleSettings
    fun save(settings: StoredConsoleSettings)
}
