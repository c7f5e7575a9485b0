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
