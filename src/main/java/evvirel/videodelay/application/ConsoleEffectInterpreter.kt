package evvirel.videodelay.application

import evvirel.videodelay.domain.ConsoleEvent
import evvirel.videodelay.domain.ConsoleLinkPort
import evvirel.videodelay.domain.ConsoleRingsPort
import evvirel.videodelay.domain.EmplacementID
import evvirel.videodelay.domain.EmplacementLink
import evvirel.videodelay.domain.LinkHealth
import evvirel.videodelay.domain.LocalCamerasPort
import evvirel.videodelay.domain.Ticks
import java.util.concurrent.Executor
import java.util.concurrent.Executors

/**
 * Carries out the console's effects on its three ports and on the display-awake hold. The ports may
 * block (sockets, decoders, cameras), so everything runs on [worker], one effect after another in the
 * order they were asked for, never on the interface thread.
 */
class ConsoleEffectInterpreter(
    private val link: ConsoleLinkPort,
    private val rings: ConsoleRingsPort,
    private val cameras: LocalCamerasPort,
    private val worker: Executor = Executors.newSingleThreadExecutor { Thread(it, "videodelay-effects").apply { isDaemon = true } },
) {
    // Set from the interface thread and read on the worker, hence volatile. Until a callback is
    // set, holds are dropped without effect.
    @Volatile private var holdDisplayAwake: (Boolean) -> Unit = {}

    fun setHoldDisplayAwake(hold: (Boolean) -> Unit) {
        holdDisplayAwake = hold
    }

    /** Hands both ports' events to [handler]. */
    fun listen(handler: (ConsoleEvent) -> Unit) {
        // The handler is called on the ports' own threads; the caller must move events onto its
        // thread.
        link.onEvent(handler)
        cameras.onEvent(handler)
    }

    fun run(effects: List<ConsoleEffect>) {
        // One task per batch keeps a reduction's effects together and in order behind earlier
        // batches. An empty batch queues nothing.
        if (effects.isNotEmpty()) worker.execute { effects.forEach(::carry) }
    }

    /** Ticks the link and the cameras, then reports the occupied emplacements' health and the advertised service. */
    fun tick(now: Ticks, occupants: Map<EmplacementID, EmplacementLink>, report: (Map<EmplacementID, LinkHealth>, String?) -> Unit) {
        // Queued behind pending effects, so the readings follow every effect already asked for.
        worker.execute {
            link.tick(now)
            cameras.tick(now)
            // The occupants are a snapshot from when the tick was asked for and may be stale by
            // the time this runs.
            val health = occupants.mapNotNull { (emplacement, occupant) ->
                when (occupant) {
                    is EmplacementLink.sensor -> emplacement to link.health(emplacement)
                    is EmplacementLink.camera -> emplacement to cameras.health(occupant.camera)
                    EmplacementLink.free -> null
                }
            }.toMap()
            // Called on the worker thread; the receiver must repost before touching state.
            report(health, link.resolvedService())
        }
    }

    private fun carry(effect: ConsoleEffect) {
        when (effect) {
            is ConsoleEffect.discoverable -> link.setDiscoverable(effect.on, effect.identity, effect.record)
            is ConsoleEffect.acceptSensor -> link.accept(effect.peer, effect.emplacement, effect.config)
            is ConsoleEffect.rejectSensor -> link.reject(effect.peer, effect.reason)
            is ConsoleEffect.disconnectSensor -> link.disconnect(effect.emplacement, effect.reason)
            is ConsoleEffect.openRing -> rings.open(effect.emplacement, effect.budget, effect.profile)
            is ConsoleEffect.closeRing -> rings.close(effect.emplacement)
            is ConsoleEffect.setDelay -> rings.setDelay(effect.delay, effect.emplacement)
            is ConsoleEffect.setClockOffset -> rings.setClockOffset(effect.estimate, effect.emplacement)
            is ConsoleEffect.setRotation -> rings.setRotation(effect.degrees, effect.emplacement)
            is ConsoleEffect.startCamera -> cameras.start(effect.camera, effect.emplacement, effect.profile)
            is ConsoleEffect.stopCamera -> cameras.stop(effect.camera)
            is ConsoleEffect.holdDisplayAwake -> holdDisplayAwake(effect.held)
        }
    }
}
