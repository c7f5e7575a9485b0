/*
 * Lets a collector of booleans take console states, passing on only each state's setup.hasStarted
 * flag.
 */
package evvirel.videodelay.desktop.window

import evvirel.videodelay.domain.ConsoleState
import kotlinx.coroutines.flow.FlowCollector

internal class HasStartedCollector(private val collector: FlowCollector<Boolean>) : FlowCollector<ConsoleState> {
    override suspend fun emit(value: ConsoleState) = collector.emit(value.setup.hasStarted)
}
