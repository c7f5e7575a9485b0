package evvirel.videodelay.application

import evvirel.videodelay.domain.ConsoleEvent
import evvirel.videodelay.domain.ConsoleLayout
import evvirel.videodelay.domain.ConsoleSettingsRepository
import evvirel.videodelay.domain.ConsoleState
import evvirel.videodelay.domain.EmplacementID
import evvirel.videodelay.domain.StoredConsoleSettings
import evvirel.videodelay.domain.TickSpan
import evvirel.videodelay.domain.Ticks
import kotlin.random.Random
import kotlin.uuid.Uuid
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * The console's driver. It owns the [ConsoleState] flow on [scope] (the interface thread): port
 * events are posted onto the scope and reduced into the state by [ConsoleReducer], and operator
 * actions become effects that [effects] carries out on the ports. Once a second it ticks the link and
 * the cameras and refreshes the health of the occupied emplacements. At start it makes the console
 * discoverable with the key material of its code.
 *
 * Every public member is meant for [scope]'s thread.
 */
class ConsoleFacade(
    initialState: ConsoleState,
    private val effects: ConsoleEffectInterpreter,
    private val monotonicMillis: () -> Ticks,
    private val scope: CoroutineScope,
    @Suppress("unused") random: Random,
    private val settings: ConsoleSettingsRepository,
) {
    private val flow = MutableStateFlow(initialState)
    val stateFlow: StateFlow<ConsoleState> = flow.asStateFlow()
    val state: ConsoleState get() = flow.value

    init {
        // Events arrive on port threads; launching on scope keeps every reduction on one thread
        // against the current state.
        effects.listen { event -> scope.launch { on(event) } }
        // Runs before the first tick, so the console is discoverable from the start when the state
        // says so.
        apply(ConsoleReducer.publish(initialState))
        // Ticks until the scope is cancelled, once a second.
        scope.launch {
            while (true) {
                delay(TICK_MILLIS)
                tick()
            }
        }
    }

    fun choose(layout: ConsoleLayout) = apply(ConsoleReducer.choose(state, layout))

    fun setDelay(delay: TickSpan) = apply(ConsoleReducer.setDelay(state, delay))

    fun startSession() = apply(ConsoleReducer.session(state, running = true))

    fun endSession() = apply(ConsoleReducer.session(state, running = false))

    /** Takes the waiting sensor [sensor] into [emplacement]. */
    fun accept(sensor: Uuid, emplacement: EmplacementID) = apply(ConsoleReducer.accept(state, sensor, emplacement))

    /** Refuses the waiting sensor [sensor]. */
    fun refuse(sensor: Uuid) = apply(ConsoleReducer.refuse(state, sensor))

    /** Starts the local camera [camera] into [emplacement]. */
    fun startCamera(camera: Uuid, emplacement: EmplacementID) = apply(ConsoleReducer.startCamera(state, camera, emplacement))

    /** Frees [emplacement]. */
    fun release(emplacement: EmplacementID) = apply(ConsoleReducer.release(state, emplacement))

    fun dismissNotice() {
        // Clears the notice only: no effects, and settings are not saved.
        flow.value = state.copy(notice = null)
    }

    private fun on(event: ConsoleEvent) = apply(ConsoleReducer.on(state, event))

    private fun tick() {
        val now = monotonicMillis()
        // The readings come back on the worker and are reduced against whatever state holds on
        // arrival; refreshed ignores emplacements freed meanwhile.
        effects.tick(now, state.emplacements.mapValues { it.value.link }) { health, service ->
            scope.launch { flow.value = ConsoleReducer.refreshed(state, health, service, now) }
        }
    }

    private fun apply(reduction: Reduction) {
        val before = state
        // The state is published before the effects run; the worker carries them out later.
        flow.value = reduction.state
        // console.json follows the cameras kept in the emplacements.
        if (reduction.state.cameras != before.cameras) {
            // Saved only when the camera map changes, not on every reduction.
            settings.save(StoredConsoleSettings(reduction.state.code, reduction.state.cameras))
        }
        // Effects go out after the state and settings, in the order the reducer listed them.
        effects.run(reduction.effects)
    }

    private companion object {
        const val TICK_MILLIS = 1_000L
    }
}
