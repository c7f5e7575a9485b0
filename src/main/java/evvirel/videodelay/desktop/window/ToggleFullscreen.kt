package evvirel.videodelay.desktop.window

import androidx.compose.runtime.MutableState
import androidx.compose.ui.window.WindowState

/**
 * Toggles fullscreen of the window, leaving the last option of [toggleFullscreen]
 * at its default.
 */
class ToggleFullscreen(
    private val state: WindowState,
    private val sessionFullscreen: MutableState<Boolean>,
    private val beforeFullscreen: MutableState<androidx.compose.ui.window.WindowPlacement>,
) : () -> Unit {
    /**
     * Passes only the three stored values, so the final parameter of toggleFullscreen keeps its
     * default on every toggle.
     */
    override fun invoke() = toggleFullscreen(
        state = state,
        sessionFullscreen = sessionFullscreen,
        beforeFullscreen = beforeFullscreen,
    )
}

/**
 * Enters fullscreen, remembering the placement to come back to, or leaves it for that placement
 * (floating when none is kept). A toggle by hand ([bySession] false) clears [sessionFullscreen].
 */
internal fun <P : androidx.compose.ui.window.WindowPlacement?> toggleFullscreen(
    state: WindowState,
    sessionFullscreen: MutableState<Boolean>,
    beforeFullscreen: MutableState<P>,
    bySession: Boolean = false,
) {
    if (!bySession) sessionFullscreen.value = false
    if (state.placement == androidx.compose.ui.window.WindowPlacement.Fullscreen) {
        state.placement = beforeFullscreen.value ?: androidx.compose.ui.window.WindowPlacement.Floating
    } else {
        @Suppress("UNCHECKED_CAST")
        beforeFullscreen.value = state.placement as P
        state.placement = androidx.compose.ui.window.WindowPlacement.Fullscreen
    }
}
