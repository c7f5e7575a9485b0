package evvirel.videodelay.desktop.window

import java.awt.GraphicsEnvironment
import java.awt.Rectangle
import kotlin.math.min

/**
 * Placement of the main window, restored across launches. A null `x`/`y` means
 * no saved position; the OS then places the window.
 *
 * @property x screen x of the window, in pixels
 * @property y screen y of the window, in pixels
 * @property width window width in pixels
 * @property height window height in pixels
 * @property maximized whether the window was maximized
 * @property fullscreen whether the window was fullscreen
 */
data class WindowPlacement(
    val x: Int? = null,
    val y: Int? = null,
    val width: Int = 1280,
    val height: Int = 800,
    val maximized: Boolean = false,
    val fullscreen: Boolean = false,
) {
    /**
     * The restored position, but only when the title strip
     * `(x, y, min(width, 200), 40)` intersects one of the [screens]. With no
     * saved position, or a strip on no screen (also when [screens] is empty),
     * the result is null and the OS places the window.
     *
     * @return position for initial placement, or null if it is off every screen
     */
    fun visiblePosition(
        screens: List<Rectangle> = screenBounds(),
    ): Pair<Int, Int>? {
        // No saved position: let the OS place the window.
        val wx = x ?: return null
        // Both coordinates must be saved; a lone x or y is treated as no position.
        val wy = y ?: return null
        // The top-left strip of the title bar must intersect some screen.
        val grip = Rectangle(wx, wy, min(width, 200), 40)
        // Example: a window saved at (-3000, 100) with only a screen at (0, 0, 1920, 1080) gives a
        // strip ending at x -2800, which misses the screen, so the result is null.
        return if (screens.any { it.intersects(grip) }) wx to wy else null
    }

    companion object {
        /**
         * Bounds of all screen devices; an empty list when they cannot be queried.
         */
        fun screenBounds(): List<Rectangle> =
            runCatching {
                // Headless environments or a failed query give an empty list, which makes every
                // saved position count as off-screen.
                GraphicsEnvironment.getLocalGraphicsEnvironment().screenDevices
                    .map { it.defaultConfiguration.bounds }
            }.getOrDefault(emptyList())
    }
}
