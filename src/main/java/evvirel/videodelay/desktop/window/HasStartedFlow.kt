/*
 * Turns console states into their hasStarted flags; each collect subscribes to the source anew,
 * and repeated values pass through unchanged.
 */
package evvirel.videodelay.desktop.window

import evvirel.videodelay.domain.ConsoleState
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

private class HasStartedFlow(private val source: Flow<ConsoleState>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        source.collect(HasStartedCollector(collector))
    }
}
