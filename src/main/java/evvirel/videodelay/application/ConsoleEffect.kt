/*
 * ConsoleReducer returns these effects in a list beside each new state, and ConsoleFacade hands
 * that list to ConsoleEffectInterpreter, which calls the matching port method for each effect in
 * list order on its worker, so an openRing listed before acceptSensor reaches the rings first.
 */
package evvirel.videodelay.application

import evvirel.videodelay.domain.CaptureProfile
import evvirel.videodelay.domain.ClockEstimate
import evvirel.videodelay.domain.EmplacementID
import evvirel.videodelay.domain.KeyMaterial
import evvirel.videodelay.domain.LinkErrorCode
import evvirel.videodelay.domain.PeerIdentity
import evvirel.videodelay.domain.RingBudget
import evvirel.videodelay.domain.StartSpec
import evvirel.videodelay.domain.TXTRecord
import evvirel.videodelay.domain.TickSpan
import kotlin.uuid.Uuid

/** What the console asks of its ports; [ConsoleEffectInterpreter] carries each one out. */
sealed interface ConsoleEffect {
    data class discoverable(val on: Boolean, val identity: KeyMaterial, val record: TXTRecord) : ConsoleEffect
    /**
     * The profile in config is the standard one clamped to the sensor's caps: a 640x480, 60 fps
     * sensor gets 640x480 at 30 fps.
     */
    data class acceptSensor(val peer: PeerIdentity, val emplacement: EmplacementID, val config: StartSpec) : ConsoleEffect
    data class rejectSensor(val peer: PeerIdentity, val reason: LinkErrorCode) : ConsoleEffect
    data class disconnectSensor(val emplacement: EmplacementID, val reason: LinkErrorCode) : ConsoleEffect
    /**
     * The budget covers the 30 s maximum delay plus a 4 s margin.
     */
    data class openRing(val emplacement: EmplacementID, val budget: RingBudget, val profile: CaptureProfile) : ConsoleEffect
    data class closeRing(val emplacement: EmplacementID) : ConsoleEffect
    /**
     * The reducer emits one of these for every emplacement, free ones included, with the delay
     * clamped to 0–30 s.
     */
    data class setDelay(val delay: TickSpan, val emplacement: EmplacementID) : ConsoleEffect
    data class setClockOffset(val estimate: ClockEstimate, val emplacement: EmplacementID) : ConsoleEffect
    data class setRotation(val degrees: Long, val emplacement: EmplacementID) : ConsoleEffect
    data class startCamera(val camera: Uuid, val emplacement: EmplacementID, val profile: CaptureProfile) : ConsoleEffect
    data class stopCamera(val camera: Uuid) : ConsoleEffect
    /**
     * This is emitted only when the running flag actually changes.
     */
    data class holdDisplayAwake(val held: Boolean) : ConsoleEffect
}
