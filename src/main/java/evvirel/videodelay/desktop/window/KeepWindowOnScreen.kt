/*
 * Runs for the window's lifetime as a watchdog. It sets the AWT minimum size once, then every two
 * seconds checks that the window's title-bar strip still overlaps some screen. If it does not,
 * fullscreen is dropped and the window is moved near the top-left of the default screen.
 */
package evvirel.videodelay.desktop.window

import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.FrameWindowScope
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.WindowState
import evvirel.videodelay.desktop.platform.Log
import java.awt.Dimension
import java.awt.GraphicsEnvironment
import java.awt.Rectangle
import kotlinx.coroutines.delay

internal suspend fun keepWindowOnScreen(windowScope: FrameWindowScope, state: WindowState) {
    windowScope.window.minimumSize = Dimension(WindowPlacementStore.MIN_WIDTH, WindowPlacementStore.MIN_HEIGHT)
    while (true) {
        // The delay comes first, so the first check is two seconds after start; cancelling the
        // coroutine ends the loop here.
        delay(2000)
        val b = windowScope.window.bounds
        val screens = WindowPlacement.screenBounds()
        // With no screens reported there is nothing to compare against, so the check waits for the
        // next tick.
        if (screens.isEmpty()) continue
        // The top-left strip of the window (where the title bar sits) must be on some screen.
        if (screens.none { it.intersects(Rectangle(b.x, b.y, minOf(b.width, 200), 40)) }) {
            Log.w("window", "the window's screen is gone; moving it to the main one")
            if (state.placement == androidx.compose.ui.window.WindowPlacement.Fullscreen) state.placement = androidx.compose.ui.window.WindowPlacement.Floating
            // If the default screen's bounds cannot be read, runCatching yields null and the move
            // is skipped until the next tick.
            val main = runCatching {
                GraphicsEnvironment.getLocalGraphicsEnvironment().defaultScreenDevice.defaultConfiguration.bounds
            }.getOrNull() ?: continue
            // Pixel bounds are used as dp unchanged: a default screen at (1920, 0) puts the window
            // at (1960, 40).
            state.position = WindowPosition((main.x + 40).dp, (main.y + 40).dp)
        }
    }
}
