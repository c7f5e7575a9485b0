/*
 * Checks EncoderChoice.encodedSize on the standard profile and on profiles with tiny or zero
 * sides.
 */
package evvirel.videodelay.desktop.camera

import evvirel.videodelay.domain.CaptureProfile
import kotlin.test.Test
import kotlin.test.assertEquals

class EncoderChoiceTest {
    @Test
    fun `encoded size scales down only when taller than the profile, even and at least 2`() {
        val hd = CaptureProfile.standard
        // 1081 rows are taller than the profile, so 1281 by 1081 becomes 720 rows and
        // 1281·720/1081 ≈ 853.2 columns, evened down to 852; 641 by 361 is not scaled, only evened
        // down on both sides.
        assertEquals(852 to 720, EncoderChoice.encodedSize(1281, 1081, hd))
        assertEquals(640 to 360, EncoderChoice.encodedSize(641, 361, hd))
        // Sides never drop below 2: 10 by 4000 scales to 1.8 columns, raised to 2, and a profile
        // height of 1 or 0 still gives 2 rows; with a zero source width the 641 of the profile's
        // width comes out evened down to 640.
        assertEquals(2 to 720, EncoderChoice.encodedSize(10, 4000, hd))
        assertEquals(2 to 2, EncoderChoice.encodedSize(640, 480, hd.copy(height = 1)))
        assertEquals(640 to 2, EncoderChoice.encodedSize(0, 480, hd.copy(width = 641, height = 0)))
    }
}
