/*
 * Tests WindowPlacementStore, which saves a WindowPlacement to window.properties and reads it back
 * with sizes clamped and bad keys defaulted one at a time. It also tests
 * WindowPlacement.visiblePosition, which returns a saved position only while the window's title
 * strip touches one of the given screens.
 */
package evvirel.videodelay.desktop.window

import java.awt.Rectangle
import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import org.junit.jupiter.api.io.TempDir

class WindowPlacementStoreTest {
    @TempDir lateinit var dir: Path

    @Test
    fun `a saved placement comes back, sizes clamped and garbled keys defaulted one by one`() {
        val store = WindowPlacementStore(dir.resolve("sub"))
        // The directory does not exist yet, so loading gives the default placement.
        assertEquals(WindowPlacement(), store.load())
        val placement = WindowPlacement(-40, 25, 1500, 900, maximized = true, fullscreen = true)
        store.save(placement)
        assertEquals(placement, store.load())
        store.save(WindowPlacement(width = 400, height = 20_000))
        // Width 400 is raised to 900 and height 20 000 lowered to 10 000.
        assertEquals(WindowPlacement(width = 900, height = 10_000), store.load())
        Files.writeString(dir.resolve("sub/window.properties"), "x=12\ny=oops\nwidth=wide\nheight=100\nmaximized=yes\n")
        // x = 12 is kept, and height 100 is clamped to 600. The unparsable y, width and maximized
        // fall back to their defaults.
        assertEquals(WindowPlacement(x = 12, height = 600), store.load())
    }

    @Test
    fun `a position is kept only while its title strip touches a screen`() {
        val screens = listOf(Rectangle(0, 0, 1920, 1080), Rectangle(1920, 0, 1280, 1024))
        // x 3000 lies within the second screen, which spans 1920 to 3200.
        assertEquals(3000 to 900, WindowPlacement(3000, 900).visiblePosition(screens))
        // With the default width, the strip still reaches past x = 0 onto the first screen.
        assertEquals(-150 to 0, WindowPlacement(-150, 0).visiblePosition(screens))
        // With width 100, the strip ends at x = -50, off every screen.
        assertNull(WindowPlacement(-150, 0, width = 100).visiblePosition(screens))
        // A y of -40 puts the strip above every screen.
        assertNull(WindowPlacement(100, -40).visiblePosition(screens))
        assertNull(WindowPlacement(x = 100).visiblePosition(screens))
        // With no screens, nothing is visible.
        assertNull(WindowPlacement(100, 100).visiblePosition(emptyList()))
    }
}
