package evvirel.videodelay.application

import evvirel.videodelay.domain.CaptureProfile
import evvirel.videodelay.domain.ConsoleEvent
import evvirel.videodelay.domain.ConsoleLayout
import evvirel.videodelay.domain.ConsoleState
import evvirel.videodelay.domain.EmplacementID
import evvirel.videodelay.domain.EmplacementLink
import evvirel.videodelay.domain.EmplacementState
import evvirel.videodelay.domain.KeyMaterial
import evvirel.videodelay.domain.LinkErrorCode
import evvirel.videodelay.domain.LinkHealth
import evvirel.videodelay.domain.LinkProtocol
import evvirel.videodelay.domain.LinkTimeouts
import evvirel.videodelay.domain.Notice
import evvirel.videodelay.domain.RingBudget
import evvirel.videodelay.domain.SensorCaps
import evvirel.videodelay.domain.SessionState
import evvirel.videodelay.domain.StartSpec
import evvirel.videodelay.domain.TXTRecord
import evvirel.videodelay.domain.TickSpan
import evvirel.videodelay.domain.Ticks
import evvirel.videodelay.domain.WaitingSensor
import kotlin.uuid.Uuid

/** A new state and the effects that carry it out. */
data class Reduction(val state: ConsoleState, val effects: List<ConsoleEffect> = emptyList()) {
    /** This reduction followed by [next] on its state, the effects in order. */
    fun then(next: (ConsoleState) -> Reduction): Reduction = next(state).let { Reduction(it.state, effects + it.effects) }
}

/**
 * The console's rules: how each port event and each operator action changes the [ConsoleState], and
 * which [ConsoleEffect]s follow. Pure: nothing here touches a port.
 */
object ConsoleReducer {
    /** Rings keep the longest delay and a margin, so a delay change never lacks pictures. */
    private val ringSpan = SessionState.maxDelay + TickSpan.seconds(4.0)

    /** Makes the console discoverable (or not) with the key of its code. */
    fun publish(state: ConsoleState): Reduction = Reduction(
        state,
        listOf(ConsoleEffect.discoverable(state.discoverable, KeyMaterial.derive(state.consoleID, state.code), record(state))),
    )

    /**
     * The id is uppercased; the version lets a sensor tell which link protocol the console speaks.
     */
    fun record(state: ConsoleState) = TXTRecord(
        state.name,
        // The advertisers put their own device kind in place of this "kind".
        listOf("id" to state.consoleID.toString().uppercase(), "v" to LinkProtocol.version.toString(), "kind" to ""),
    )

    fun on(state: ConsoleState, event: ConsoleEvent): Reduction = when (event) {
        is ConsoleEvent.peerRequestedPairing -> Reduction(
            // A newer HELLO from the same device replaces its waiting entry, as the link does.
            state.copy(waiting = state.waiting.filter { it.peer.deviceID != event.peer.deviceID } + WaitingSensor(event.peer, event.caps, event.at)),
        )
        is ConsoleEvent.peerAuthFailed -> Reduction(state.copy(notice = Notice.wrongCode))
        is ConsoleEvent.peerReady -> Reduction(state)
        is ConsoleEvent.clockEstimated -> Reduction(
            state.updateSensor(event.emplacement) { slot -> slot.copy(health = slot.health.copy(estimate = event.estimate)) },
            listOf(ConsoleEffect.setClockOffset(event.estimate, event.emplacement)),
        )
        is ConsoleEvent.peerReported -> {
            val status = event.status
            val next = state.updateSensor(event.emplacement) { slot ->
                slot.copy(
                    health = slot.health.copy(thermal = status.thermal, batteryPercent = status.batteryPercent),
                    rotationDegrees = status.rotationDegrees,
                )
            }
            // updateSensor returns the same instance when no sensor sits there, so an empty or
            // camera slot never gets a rotation effect.
            val turned = next !== state && state.slot(event.emplacement).rotationDegrees != status.rotationDegrees
            Reduction(next, if (turned) listOf(ConsoleEffect.setRotation(status.rotationDegrees, event.emplacement)) else emptyList())
        }
        is ConsoleEvent.peerErrored -> Reduction(state.copy(notice = Notice.sensorError(event.emplacement, event.code)))
        // The link has already let the channel go; only the emplacement and its ring are freed.
        is ConsoleEvent.peerLeft -> freeSensor(state, event.emplacement, notice = null)
        is ConsoleEvent.heartbeatLost -> freeSensor(state, event.emplacement, Notice.sensorLost(event.emplacement))
        is ConsoleEvent.mediaSilent -> Reduction(state.update(event.emplacement) { it.copy(silent = true) })
        is ConsoleEvent.mediaResumed -> Reduction(state.update(event.emplacement) { it.copy(silent = false) })
        is ConsoleEvent.camerasChanged -> restoreCameras(state.copy(localCameras = event.cameras))
        is ConsoleEvent.cameraStarted -> Reduction(
            state.update(event.emplacement) { slot ->
                if (slot.link is EmplacementLink.camera) slot.copy(silent = false) else slot
            },
        )
        is ConsoleEvent.cameraFailed -> {
            // A failure for an emplacement that holds no camera changes nothing.
            val link = state.slot(event.emplacement).link as? EmplacementLink.camera
            if (link == null) {
                Reduction(state)
            } else {
                // A camera that will not run gives its emplacement back and is no longer kept there.
                Reduction(
                    state.update(event.emplacement) { EmplacementState() }
                        .copy(cameras = state.cameras - event.emplacement, notice = Notice.cameraFailed(event.emplacement)),
                    listOf(ConsoleEffect.closeRing(event.emplacement)),
                )
            }
        }
    }

    /** The operator takes a waiting sensor into [emplacement]; whatever sat there is let go first. */
    fun accept(state: ConsoleState, sensor: Uuid, emplacement: EmplacementID): Reduction {
        // A sensor no longer waiting, for example expired by refreshed, changes nothing.
        val waiting = state.waiting.firstOrNull { it.peer.deviceID == sensor } ?: return Reduction(state)
        // Worked out from the sensor's caps before the emplacement is freed.
        val profile = profileFor(waiting.caps)
        // The release effects (disconnect or stop, then closeRing) come before openRing. The ring
        // for the new occupant is opened after the old one is closed, never the other way round.
        return release(state.copy(waiting = state.waiting - waiting), emplacement).then { freed ->
            Reduction(
                freed.update(emplacement) { EmplacementState(name = waiting.peer.name, link = EmplacementLink.sensor(waiting.peer)) },
                listOf(ConsoleEffect.openRing(emplacement, RingBudget.covering(ringSpan, profile), profile), ConsoleEffect.acceptSensor(waiting.peer, emplacement, StartSpec(profile))),
            )
        }
    }

    fun refuse(state: ConsoleState, sensor: Uuid): Reduction {
        // The sensor is told it was refused; an unknown sensor changes nothing.
        val waiting = state.waiting.firstOrNull { it.peer.deviceID == sensor } ?: return Reduction(state)
        return Reduction(state.copy(waiting = state.waiting - waiting), listOf(ConsoleEffect.rejectSensor(waiting.peer, LinkErrorCode.refused)))
    }

    /** Starts a local camera into [emplacement]; a camera runs in one emplacement at a time. */
    fun startCamera(state: ConsoleState, camera: Uuid, emplacement: EmplacementID): Reduction {
        // A camera not in the current list is not started.
        val found = state.localCameras.firstOrNull { it.id == camera } ?: return Reduction(state)
        // Every emplacement where this camera already runs is freed. If it already runs in the
        // target, it is stopped and started again.
        val elsewhere = state.emplacements.filterValues { (it.link as? EmplacementLink.camera)?.camera == camera }.keys
        val profile = CaptureProfile.standard
        // Each release sees the state left by the one before; a set holds the target once even if
        // it is also in elsewhere.
        return (elsewhere + emplacement).fold(Reduction(state)) { done, occupied -> done.then { release(it, occupied) } }.then { freed ->
            Reduction(
                freed.update(emplacement) { EmplacementState(name = found.name, link = EmplacementLink.camera(camera)) }
                    .copy(cameras = freed.cameras + (emplacement to camera)),
                listOf(ConsoleEffect.openRing(emplacement, RingBudget.covering(ringSpan, profile), profile), ConsoleEffect.startCamera(camera, emplacement, profile)),
            )
        }
    }

    /** Frees [emplacement]: a sensor is disconnected, a camera stopped and forgotten there. */
    fun release(state: ConsoleState, emplacement: EmplacementID): Reduction {
        // A free emplacement gives no effects, not even closeRing.
        val effects = when (val link = state.slot(emplacement).link) {
            EmplacementLink.free -> return Reduction(state)
            is EmplacementLink.sensor -> listOf(ConsoleEffect.disconnectSensor(emplacement, LinkErrorCode.released))
            is EmplacementLink.camera -> listOf(ConsoleEffect.stopCamera(link.camera))
        }
        // The kept camera is dropped too, which makes the facade save the settings.
        return Reduction(
            state.update(emplacement) { EmplacementState() }.copy(cameras = state.cameras - emplacement),
            effects + ConsoleEffect.closeRing(emplacement),
        )
    }

    fun setDelay(state: ConsoleState, delay: TickSpan): Reduction {
        // For example, 45 s becomes 30 s and a negative delay becomes zero. An unchanged result
        // sends nothing.
        val clamped = delay.coerceIn(SessionState.minDelay, SessionState.maxDelay)
        if (clamped == state.setup.delay) return Reduction(state)
        // Every emplacement gets the new delay so that rings opened later agree with the setup.
        return Reduction(
            state.copy(setup = state.setup.copy(delay = clamped)),
            EmplacementID.allCases.map { ConsoleEffect.setDelay(clamped, it) },
        )
    }

    /**
     * Changes only what the screen shows; no port is told.
     */
    fun choose(state: ConsoleState, layout: ConsoleLayout): Reduction = Reduction(state.copy(setup = state.setup.copy(layout = layout)))

    /** A running session holds the display awake; ending it lets go. */
    fun session(state: ConsoleState, running: Boolean): Reduction =
        if (state.running == running) Reduction(state)
        else Reduction(state.copy(setup = state.setup.copy(hasStarted = running)), listOf(ConsoleEffect.holdDisplayAwake(running)))

    /** Health read from the ports, and the advertised service; waiting requests the link has dropped go too. */
    fun refreshed(state: ConsoleState, health: Map<EmplacementID, LinkHealth>, service: String?, now: Ticks): ConsoleState = state.copy(
        emplacements = state.emplacements.mapValues { (id, slot) ->
            // An emplacement freed or refilled since the reading keeps its own figures.
            health[id]?.takeIf { slot.link.isOccupied }?.let { slot.copy(health = it) } ?: slot
        },
        waiting = state.waiting.filter { now - it.since <= LinkTimeouts.handshake },
        service = service,
    )

    /** Cameras kept in console.json start again once they are listed, where their emplacement is free. */
    private fun restoreCameras(state: ConsoleState): Reduction =
        state.cameras.entries.fold(Reduction(state)) { done, (emplacement, camera) ->
            done.then { current ->
                if (current.slot(emplacement).link.isOccupied || current.localCameras.none { it.id == camera }) Reduction(current)
                else startCamera(current, camera, emplacement)
            }
        }

    /** What a sensor is asked to capture: the standard profile, within what it can do. */
    private fun profileFor(caps: SensorCaps): CaptureProfile = CaptureProfile.standard.let {
        // The caps are lower limits: 640×480 at 60 fps gives 640×480 at 30. A zero or negative cap
        // still gives at least 2×2 at 1 fps.
        it.copy(
            width = minOf(it.width, caps.width).coerceAtLeast(2),
            height = minOf(it.height, caps.height).coerceAtLeast(2),
            framesPerSecond = minOf(it.framesPerSecond, caps.framesPerSecond).coerceAtLeast(1),
        )
    }

    private fun freeSensor(state: ConsoleState, emplacement: EmplacementID, notice: Notice?): Reduction {
        // Only a sensor is freed. If a camera has already taken the emplacement, a late leave or
        // loss changes nothing.
        if (state.slot(emplacement).link !is EmplacementLink.sensor) return Reduction(state)
        return Reduction(
            state.update(emplacement) { EmplacementState() }.copy(notice = notice ?: state.notice),
            listOf(ConsoleEffect.closeRing(emplacement)),
        )
    }

    /**
     * A missing emplacement reads as free.
     */
    private fun ConsoleState.slot(emplacement: EmplacementID): EmplacementState = emplacements[emplacement] ?: EmplacementState()

    private fun ConsoleState.update(emplacement: EmplacementID, change: (EmplacementState) -> EmplacementState): ConsoleState =
        copy(emplacements = emplacements + (emplacement to change(slot(emplacement))))

    /** Changes [emplacement] only while a sensor sits there, so late events of a gone sensor change nothing. */
    private fun ConsoleState.updateSensor(emplacement: EmplacementID, change: (EmplacementState) -> EmplacementState): ConsoleState =
        if (slot(emplacement).link is EmplacementLink.sensor) update(emplacement, change) else this
}
