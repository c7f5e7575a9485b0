/*
 * Each emission of the activation flow brings the window forward: it is restored from minimized,
 * then pinned always-on-top just long enough for toFront and requestFocus.
 */
package evvirel.videodelay.desktop.window

import androidx.compose.ui.window.FrameWindowScope
import androidx.compose.ui.window.WindowState
import kotlinx.coroutines.flow.FlowCollector

internal class ActivationCollector(
    private val state: WindowState,
    private val windowScope: FrameWindowScope,
) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        state.isMinimized = false
        windowScope.window.isAlwaysOnTop = true
        // Always-on-top is cleared right after the raise, so the window does not stay pinned above
        // others.
        windowScope.window.toFront(); windowScope.window.requestFocus(); windowScope.window.isAlwaysOnTop = false
    }
}
