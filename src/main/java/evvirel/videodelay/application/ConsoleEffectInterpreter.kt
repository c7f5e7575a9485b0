package evvirel.videodelay.application

import evvirel.videodelay.domain.ConsoleLinkPort
import evvirel.videodelay.domain.ConsoleRingsPort
import evvirel.videodelay.domain.LocalCamerasPort

/** SKELETON (issue 3). */
class ConsoleEffectInterpreter(
    private val link: ConsoleLinkPort,
    private val rings: ConsoleRingsPort,
    private val cameras: LocalCamerasPort,
) {
    private var holdDisplayAwake: (Boolean) -> Unit = {}

    fun setHoldDisplayAwake(hold: (Boolean) -> Unit) {
        holdDisplayAwake = hold
    }
}
