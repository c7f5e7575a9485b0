/*
 * Checks CameraRun, which follows one local camera's pictures: silence reported after a gap and
 * when pictures return, the byte rate since the last reading, and the one-way stops fail and halt.
 * at(s) is s seconds after Ticks(0).
 */
package evvirel.videodelay.desktop.camera

import evvirel.videodelay.domain.EmplacementID
import evvirel.videodelay.domain.TickSpan
import evvirel.videodelay.domain.Ticks
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

class CameraRunTest {
    private fun at(seconds: Double) = Ticks(0) + TickSpan.seconds(seconds)

    @Test
    fun `silence is reported once when it falls and once when pictures resume`() {
        val run = CameraRun(EmplacementID.one, at(0.0))
        // No silence is reported before the first picture, even nine seconds in.
        assertNull(run.checkSilence(at(9.0)))
        // Only the first picture returns true; the next one returns false.
        assertTrue(run.picture(at(1.0), 10))
        assertFalse(run.picture(at(1.5), 10))
        assertNull(run.checkSilence(at(3.5)))
        // With the last picture at 1.5, exactly 3.5 is not yet silence and one tick later is,
        // reported once with the 1.5 time.
        assertEquals(CameraRun.Silence.fell(at(1.5)), run.checkSilence(at(3.5) + TickSpan(1)))
        assertNull(run.checkSilence(at(6.0)))
        run.picture(at(7.0), 10)
        // The picture at 7.0 ends the silence, and the next check reports resumed, once.
        assertEquals(CameraRun.Silence.resumed, run.checkSilence(at(7.5)))
        assertNull(run.checkSilence(at(8.0)))
    }

    @Test
    fun `bits per second cover the span since the last reading`() {
        val run = CameraRun(EmplacementID.two, at(1.0))
        run.picture(at(2.0), 200_000)
        run.picture(at(2.5), 50_000)
        // 250,000 bytes since creation at 1.0 are 2,000,000 bits over 2 seconds, 1,000,000 per
        // second.
        assertEquals(1_000_000, run.takeBitsPerSecond(at(3.0)))
        run.picture(at(3.0), 1_000)
        // A reading over no time gives 0 and still takes the 1,000 bytes, so the next reading
        // counts only the 1,000 bytes at 3.5: 8,000 bits over half a second is 16,000.
        assertEquals(0, run.takeBitsPerSecond(at(3.0)))
        run.picture(at(3.5), 1_000)
        assertEquals(16_000, run.takeBitsPerSecond(at(3.5)))
    }

    @Test
    fun `a run fails once, and a halted or failed run drops pictures and silence`() {
        val run = CameraRun(EmplacementID.three, at(0.0))
        run.picture(at(0.5), 100)
        // fail returns true only the first time; afterwards pictures are refused and silence never
        // reported, yet the 100 bytes before it still count: 800 bits over 2 seconds is 400.
        assertTrue(run.fail())
        assertFalse(run.fail())
        assertFalse(run.isForwarding)
        assertFalse(run.picture(at(1.0), 100))
        assertNull(run.checkSilence(at(9.0)))
        assertEquals(400, run.takeBitsPerSecond(at(2.0)))
        val halted = CameraRun(EmplacementID.four, at(0.0))
        // A halted run can no longer fail.
        halted.halt()
        assertFalse(halted.fail())
        assertFalse(halted.picture(at(1.0), 100))
    }
}
