package evvirel.videodelay.domain

import kotlin.test.Test
import kotlin.test.assertEquals

class OffsetSlewTest {
    @Test
    fun `takes the first target and re-bases at once, slews smaller moves at 5 percent`() {
        val slew = OffsetSlew()
        assertEquals(300_000, slew.applied(300_000, 0))
        // Another device's clock: hours away, taken in one step.
        val base = 18_000_000_000L
        assertEquals(base, slew.applied(base, 1_000_000))
        // 200 ms further: 50 ms per elapsed second, never past the target.
        val target = base + 200_000
        // One elapsed second moves 50 ms, which is 5 percent of it.
        assertEquals(base + 50_000, slew.applied(target, 2_000_000))
        assertEquals(base + 75_000, slew.applied(target, 2_500_000))
        // A clock read out of order moves nothing.
        assertEquals(base + 75_000, slew.applied(target, 2_400_000))
        assertEquals(target, slew.applied(target, 60_000_000))
        assertEquals(target - 100_000, slew.applied(target - 900_000, 62_000_000))
        // From target - 100 000 this is a move of 1 000 001 µs, over a second, so it is taken at
        // once with no time elapsed.
        assertEquals(target - 1_100_001, slew.applied(target - 1_100_001, 62_000_000))
    }
}
