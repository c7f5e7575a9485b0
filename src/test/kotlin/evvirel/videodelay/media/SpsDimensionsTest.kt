/*
 * Checks SpsDimensions.parse on two inputs: an SPS taken from the project's own encoder, and one
 * written bit by bit with a small exp-Golomb writer. The hand-written one is parsed both raw and
 * with emulation-prevention bytes inserted.
 */
package evvirel.videodelay.media

import java.io.ByteArrayOutputStream
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue

class SpsDimensionsTest {
    @Test
    fun `reads the size of the encoder's own SPS, cropping included`() {
        // 360 rows are coded as 368 and 202 columns as 208, so both need the cropping.
        for ((width, height) in listOf(640 to 360, 202 to 150)) {
            val sps = EncodedUnits.sps(EncodedUnits.of(width, height)[0])
            assertEquals(width to height, SpsDimensions.parse(sps))
            // Cut to six bytes, the SPS gives null rather than a partial size.
            assertNull(SpsDimensions.parse(sps.copyOf(6)))
        }
        assertNull(SpsDimensions.parse(byteArrayOf(0x68, -50, 0x3c, -128)))
    }

    @Test
    fun `a 4-2-2 field-coded SPS with scaling lists, escaped or not`() {
        // Width is 120 macroblocks, or 1920, less one crop unit on each side; a crop unit is 2
        // columns in 4:2:2, giving 1916. Height is 34 map units doubled for field coding, so 68
        // macroblocks or 1088 rows, less 4 crop units of 2 rows, giving 1080.
        val bits = Bits().u(8, 0x67).u(8, 122).u(16, 0x0028).ue(0)
            .ue(2).ue(0).ue(0).u(1, 0) // chroma 4:2:2, 8 bits
            .u(1, 1).u(1, 1).se(-8) // scaling matrix: list 0 ends after one delta, lists 1-7 absent
            .u(7, 0)
            .ue(0).ue(1).u(1, 0).se(-8_388_608).se(0).ue(2).se(1).se(-1) // picture order type 1
            .ue(1).u(1, 0).ue(119).ue(33).u(1, 0).u(1, 1).u(1, 1) // 120x34 macroblocks, fields
            .u(1, 1).ue(1).ue(1).ue(0).ue(4) // crop 2+2 columns, 8 rows
        val raw = bits.bytes()
        val escaped = escape(raw)
        // Escaping must insert at least one 0x03 here, or the second parse would check the same
        // bytes.
        assertTrue(escaped.size > raw.size)
        assertEquals(1916 to 1080, SpsDimensions.parse(raw))
        assertEquals(1916 to 1080, SpsDimensions.parse(escaped))
    }

    private class Bits {
        private val bits = ArrayList<Int>()

        fun u(count: Int, value: Long): Bits {
            for (i in count - 1 downTo 0) bits += ((value shr i) and 1).toInt()
            return this
        }

        fun ue(value: Long): Bits {
            // Exp-Golomb coding: length is the bit length of value + 1, sent after length − 1
            // zeros. For example, ue(2) gives 0 followed by 11.
            val length = 64 - (value + 1).countLeadingZeroBits()
            return u(length - 1, 0).u(length, value + 1)
        }

        /**
         * Signed mapping: 1 → 1, −1 → 2 and −8 → 16, so se(−8) is written as ue(16).
         */
        fun se(value: Long) = ue(if (value > 0) 2 * value - 1 else -2 * value)

        fun bytes(): ByteArray {
            // Adds a stop bit and zero padding to the held bits. Each call appends them again.
            u(1, 1)
            while (bits.size % 8 != 0) bits += 0
            return ByteArray(bits.size / 8) { i -> (0 until 8).fold(0) { a, k -> a shl 1 or bits[i * 8 + k] }.toByte() }
        }
    }

    private fun escape(raw: ByteArray): ByteArray {
        val out = ByteArrayOutputStream()
        var zeros = 0
        for (b in raw) {
            // After two zero bytes, any byte from 0 to 3 gets a 0x03 before it and the zero run
            // restarts. So 00 00 00 becomes 00 00 03 00.
            if (zeros >= 2 && (b.toInt() and 0xFF) <= 3) out.write(3).also { zeros = 0 }
            out.write(b.toInt())
            zeros = if (b == 0.toByte()) zeros + 1 else 0
        }
        return out.toByteArray()
    }
}
