/*
 * Each time the watched placement, position and size triple changes, the window placement is saved
 * to the store. The emitted triple itself is ignored. The saved placement is rebuilt from the live
 * WindowState plus the two fullscreen bookkeeping states, with Floating assumed when no
 * pre-fullscreen placement was recorded.
 */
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
    override suspend fun emit(value: Triple<WindowPlacement, WindowPosition, DpSize>) {
        // Because the live state is read, the save matches the window as it is now, even if it
        // changed after the triple was emitted.
        store.save(placement(state, store, beforeFullscreen, sessionFullscreen))
    }
}

/** The placement to save, from the window state and the fullscreen bookkeeping held in states. */
internal fun placement(
    state: WindowState,
    store: WindowPlacementStore,
    beforeFullscreen: MutableState<WindowPlacement?>,
    sessionFullscreen: MutableState<Boolean>,
): evvirel.videodelay.desktop.window.WindowPlacement =
    placementOf(state, store, beforeFullscreen.value ?: WindowPlacement.Floating, sessionFullscreen.value)
