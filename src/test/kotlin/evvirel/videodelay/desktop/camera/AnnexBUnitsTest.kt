/*
 * Checks the splitting of an H.264 Annex B byte stream into units at their start codes and the
 * keyframe test, then ParameterSetKeeper, which learns the latest SPS and PPS and puts them in
 * front of key pictures that lack them.
 */
package evvirel.videodelay.desktop.camera

import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

/**
 * Each Int is cut to its low byte, so values above 127 such as 0xAA can be written as they read.
 */
internal fun bytes(vararg v: Int) = ByteArray(v.size) { v[it].toByte() }

class AnnexBUnitsTest {
    @Test
    fun `units start at their start code, a four-byte one from its leading zero`() {
        // Traced: the first unit starts at 1, the first zero of the four-byte code 0,0,0,1, has
        // its header at 5 and ends at 7 where the next code starts; the second starts at 7 with a
        // three-byte code; the third ends at 18, and the trailing 0,0,1 with nothing after it
        // yields no unit. The last value of each is the header's low five bits: 0x67 gives 7, 0x68
        // gives 8, 0x65 gives 5.
        val stream = bytes(9, 0, 0, 0, 1, 0x67, 0xAA, 0, 0, 1, 0x68, 0xBB, 0, 0, 0, 1, 0x65, 0xCC, 0, 0, 1)
        assertEquals(
            listOf(AnnexBUnits.Unit(1, 5, 7, 7), AnnexBUnits.Unit(7, 10, 12, 8), AnnexBUnits.Unit(12, 16, 18, 5)),
            AnnexBUnits.split(stream),
        )
        // The stream holds a type 5 unit, so it counts as a keyframe; a lone type 1 slice does
        // not.
        assertTrue(AnnexBUnits.isKeyframe(stream))
        assertFalse(AnnexBUnits.isKeyframe(bytes(0, 0, 1, 0x41, 0x9A)))
    }
}

class ParameterSetKeeperTest {
    private val sps = bytes(0, 0, 0, 1, 0x67, 1)
    private val pps = bytes(0, 0, 1, 0x68, 2)
    private val idr = bytes(0, 0, 0, 1, 0x65, 3)
    private val slice = bytes(0, 0, 0, 1, 0x41, 4)

    @Test
    fun `key pictures get the last complete SPS and PPS in front`() {
        val keeper = ParameterSetKeeper()
        // Until both sets are known, key pictures pass through unchanged; an SPS alone, as in the
        // next two lines, is not enough.
        assertContentEquals(idr, keeper.complete(idr, isKeyframe = true))
        assertContentEquals(sps + idr, keeper.complete(sps + idr, isKeyframe = true))
        assertContentEquals(idr, keeper.complete(idr, isKeyframe = true))
        val first = sps + pps + idr
        assertContentEquals(first, keeper.complete(first, isKeyframe = true))
        // After SPS and PPS have come through together, a bare IDR gets both in front, while
        // non-key pictures are never extended.
        assertContentEquals(sps + pps + idr, keeper.complete(idr, isKeyframe = true))
        assertContentEquals(slice, keeper.complete(slice, isKeyframe = false))
        val sps2 = bytes(0, 0, 0, 1, 0x67, 9)
        // A newer SPS replaces the one learned before.
        keeper.complete(sps2 + pps + idr, isKeyframe = true)
        assertContentEquals(sps2 + pps + idr, keeper.complete(idr, isKeyframe = true))
    }

    @Test
    fun `seed takes extradata with both sets and yields to sets already learned`() {
        val keeper = ParameterSetKeeper()
        // A seed with only an SPS teaches nothing, so the IDR after it stays bare.
        keeper.seed(sps)
        assertContentEquals(idr, keeper.complete(idr, isKeyframe = true))
        val extradata = sps + pps + bytes(0, 0, 1, 6, 5)
        // Extradata with both sets is kept whole, its trailing unit of another type included, and
        // prefixed as it is.
        keeper.seed(extradata)
        assertContentEquals(extradata + idr, keeper.complete(idr, isKeyframe = true))
        val learned = ParameterSetKeeper()
        val sps2 = bytes(0, 0, 0, 1, 0x67, 9)
        // Sets seen in the stream, even in a non-key picture, are learned, and a later seed does
        // not replace them.
        learned.complete(sps2 + pps, isKeyframe = false)
        learned.seed(extradata)
        assertContentEquals(sps2 + pps + idr, learned.complete(idr, isKeyframe = true))
    }
}
