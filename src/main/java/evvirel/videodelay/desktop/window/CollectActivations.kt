/*
 * Suspends for as long as the activation flow runs, giving each emission to an ActivationCollector
 * that raises this window.
 */
package evvirel.videodelay.desktop.window

import androidx.compose.ui.window.FrameWindowScope
import androidx.compose.ui.window.WindowState
import kotlinx.coroutines.flow.Flow

internal suspend fun collectActivations(
    activations: Flow<Unit>,
    state: WindowState,
    windowScope: FrameWindowScope,
) {
    activations.collect(ActivationCollector(state, windowScope))
}
