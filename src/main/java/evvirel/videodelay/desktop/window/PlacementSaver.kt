package evvirel.videodelay.desktop.window

import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.WindowState
import kotlinx.coroutines.flow.FlowCollector

private class PlacementSaver(
    private val store: WindowPlacementStore,
    private val state: WindowState,
    private val beforeFullscreen: MutableState<WindowPlacement?>,
    private val sessionFullscreen: MutableState<Boolean>,
) : FlowCollector<Triple<WindowPlacement, WindowPosition, DpSize>> {
    /**
     * The emitted triple only triggers the save; the placement written is recomputed from the
     * window state and fullscreen bookkeeping.
     */
    override suspend fun emit(value: Triple<WindowPlacement, WindowPosition, DpSize>) {
        store.save(placement(state, store, beforeFullscreen, sessionFullscreen))
    }
}
