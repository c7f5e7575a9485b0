/*
 * Tests FeedOrientation. It records rotation reports and marks the tick at which each frame
 * arrived, so a frame turns by the report in force at its arrival. Angles are normalised into 0
 * until 360, and only the latest 32 changes are kept.
 */
package evvirel.videodelay.desktop.video

import evvirel.videodelay.domain.Ticks
import kotlin.test.Test
import kotlin.test.assertEquals

class FeedOrientationTest {
    @Test
    fun `angles are normalised into 0 until 360`() {
        // -90 → 270, 450 → 90, -720 → 0, -1 → 359.
        assertEquals(listOf(270, 90, 0, 0, 359), listOf(-90L, 450L, 360L, -720L, -1L).map(FeedOrientation::normalised))
    }

    @Test
    fun `a frame is shown with the rotation in force when it arrived`() {
        val feed = FeedOrientation()
        feed.report(-90)
        // Before any arrival is marked, the latest report applies to every tick.
        assertEquals(270, feed.rotation(Ticks(5)))
        feed.arrived(Ticks(100))
        feed.arrived(Ticks(200))
        feed.report(90)
        feed.arrived(Ticks(300))
        // 299 comes before the arrival at 300, so it still takes 270.
        assertEquals(listOf(270, 270, 270, 90, 90), listOf(50L, 100L, 299L, 300L, 900L).map { feed.rotation(Ticks(it)) })
        feed.report(180)
        // A report without a later arrival leaves the ticks already seen unchanged, while a null
        // tick takes the newest report.
        assertEquals(90, feed.rotation(Ticks(900)))
        assertEquals(180, feed.rotation(null))
    }

    @Test
    fun `only the last 32 changes are kept`() {
        val feed = FeedOrientation()
        for (i in 0 until 40) {
            feed.report(i.toLong())
            feed.arrived(Ticks(i * 10L))
        }
        // The earliest mark kept is the ninth (i = 8, at 80).
        assertEquals(8, feed.rotation(Ticks(75)))
    }
}
