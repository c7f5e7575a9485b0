/*
 * Reacts to each boolean. True while the window is not fullscreen calls toggleFullscreen and sets
 * the session flag. False while fullscreen calls toggleFullscreen only if that flag is set, and
 * every false then clears the flag.
 */
package evvirel.videodelay.desktop.window

import androidx.compose.runtime.MutableState
import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.WindowState
import kotlinx.coroutines.flow.FlowCollector

private class SessionFullscreenCollector(
    private val state: WindowState,
    private val sessionFullscreen: MutableState<Boolean>,
    private val beforeFullscreen: MutableState<WindowPlacement?>,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        // full is read once, before any toggle, so both branches judge the placement as it was on
        // arrival.
        val full = state.placement == WindowPlacement.Fullscreen
        when {
            // A true while already fullscreen matches neither branch, leaving the flag as it was.
            value && !full -> {
                toggleFullscreen(state, sessionFullscreen, beforeFullscreen, true); setSessionFullscreen(sessionFullscreen, true)
            }
            // A fullscreen the session flag does not mark is left alone by false.
            !value && full && sessionFullscreenValue(sessionFullscreen) -> {
                toggleFullscreen(state, sessionFullscreen, beforeFullscreen, true)
            }
        }
        // Cleared on every false, even when nothing was toggled, so a later false cannot act on a
        // stale flag.
        if (!value) setSessionFullscreen(sessionFullscreen, false)
    }
}

private fun setSessionFullscreen(sessionFullscreen: MutableState<Boolean>, value: Boolean) {
    sessionFullscreen.value = value
}

private fun sessionFullscreenValue(sessionFullscreen: MutableState<Boolean>): Boolean = sessionFullscreen.value
