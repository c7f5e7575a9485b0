package evvirel.videodelay.application

import evvirel.videodelay.domain.ConsoleLayout
import evvirel.videodelay.domain.ConsoleSettingsRepository
import evvirel.videodelay.domain.ConsoleState
import evvirel.videodelay.domain.TickSpan
import evvirel.videodelay.domain.Ticks
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** SKELETON (issue 3). */
class ConsoleFacade(
    initialState: ConsoleState,
    private val effects: ConsoleEffectInterpreter,
    private val monotonicMillis: () -> Ticks,
    private val scope: CoroutineScope,
    private val random: Random,
    private val settings: ConsoleSettingsRepository,
) {
    private val flow = MutableStateFlow(initialState)
    val stateFlow: StateFlow<ConsoleState> = flow
    val state: ConsoleState get() = flow.value

    fun choose(layout: ConsoleLayout): Unit = TODO("issue 3")
    fun setDelay(delay: TickSpan): Unit = TODO("issue 3")
    fun startSession(): Unit = TODO("issue 3")
    fun endSession(): Unit = TODO("issue 3")
}
