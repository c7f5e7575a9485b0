/*
 * Tests ClockOffsetEstimator. It takes four-timestamp probes and keeps, among a window of recent
 * rounds, the offset of the round with the shortest round trip. add returns true when a round
 * changes the estimate. For the round helper, the offset is offset + (out − back)/2 and the round
 * trip is out + back.
 */
package evvirel.videodelay.domain

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

class ClockOffsetEstimatorTest {
    /** A round sent at [t0] on the console whose legs took [out] and [back] µs, the sensor's clock [offset] ahead. */
    private fun round(t0: Long, out: Long, back: Long, offset: Long = 1_000) =
        ClockProbe(t0 = t0, t1 = t0 + out + offset, t2 = t0 + out + offset + 50, t3 = t0 + out + 50 + back)

    @Test
    fun `the round with the smallest round trip decides, and an impossible or no better one is declined`() {
        val estimator = ClockOffsetEstimator()
        // The round trip is (200 − 100) − (500 − 0) = −400, which is impossible, so it is
        // declined.
        assertFalse(estimator.add(ClockProbe(t0 = 100, t1 = 0, t2 = 500, t3 = 200)))
        assertNull(estimator.estimate)

        assertTrue(estimator.add(round(0, out = 400, back = 800)))
        // 1000 + (400 − 800)/2 = 800.
        assertEquals(ClockEstimate(offsetMicroseconds = 800), estimator.estimate)
        // A trip of 200 beats 1200, and with symmetric legs the offset is exactly 1000.
        assertTrue(estimator.add(round(10_000, out = 100, back = 100)))
        assertEquals(ClockEstimate(offsetMicroseconds = 1_000), estimator.estimate)
        // A trip of 400 is not shorter than 200.
        assertFalse(estimator.add(round(20_000, out = 300, back = 100)))
        assertEquals(ClockEstimate(offsetMicroseconds = 1_000), estimator.estimate)

        // Once the best round ages out, the best of the rounds kept takes over.
        repeat(ClockOffsetEstimator.WINDOW - 2) { estimator.add(round(30_000L + it, out = 500, back = 500, offset = 7)) }
        assertTrue(estimator.add(round(40_000, out = 500, back = 500, offset = 7)))
        // By now the round at 10 000 has aged out, so the best kept round is at 20 000: trip 400,
        // offset 1000 + (300 − 100)/2 = 1100.
        assertEquals(ClockEstimate(offsetMicroseconds = 1_100), estimator.estimate)
    }

    @Test
    fun `probes come often while the link is young, then seldom`() {
        // 3 s into the link gives probes every 0.5 s, while 60 s in gives every 5 s.
        assertEquals(TickSpan.seconds(0.5), ClockOffsetEstimator.probeInterval(TickSpan.seconds(3.0)))
        assertEquals(TickSpan.seconds(5.0), ClockOffsetEstimator.probeInterval(TickSpan.seconds(60.0)))
    }
}
