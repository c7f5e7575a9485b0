/*
 * Tests AnnexBScan. It splits an H.264 Annex B byte range into NAL units and records the indexes
 * of the SPS, the PPS and the first slice. It also fingerprints the parameter sets. Each unit is
 * reached by index through offset and byteCount into the caller's array, and each scan replaces
 * the previous results. EncodedUnits supplies a real key unit and a following slice at a given
 * picture size.
 */
package evvirel.videodelay.domain

import evvirel.videodelay.media.EncodedUnits
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue

class AnnexBScanTest {
    private val scan = AnnexBScan()

    /**
     * The NAL type is the low five bits of the header byte: 7 is the SPS, 8 the PPS, 5 an IDR
     * slice and 1 a non-IDR slice.
     */
    private fun type(data: ByteArray, index: Int?) = data[scan.offset(index!!)].toInt() and 0x1F

    @Test
    fun `finds the parameter sets and the slice of the encoder's units, in place`() {
        val (key, slice) = EncodedUnits.of(640, 360)
        // Foreign bytes around the unit, a start code among them, must stay out of the scan.
        val data = byteArrayOf(9, 0, 0, 1, 0x67) + key + byteArrayOf(0, 0, 1, 0x65, 1)
        // Scanning starts at offset 5, so the leading 9, the start code and the 0x67 before the
        // unit are skipped.
        assertTrue(scan.scan(data, 5, key.size))
        assertEquals(listOf(7, 8, 5), listOf(type(data, scan.spsIndex), type(data, scan.ppsIndex), type(data, scan.firstVCLIndex)))
        val vcl = scan.firstVCLIndex!!
        // The slice ends exactly at the range end, so the start code that follows is not counted.
        assertEquals(5 + key.size, scan.offset(vcl) + scan.byteCount(vcl))
        val fingerprint = assertNotNull(scan.parameterSetFingerprint(data, 5, key.size))

        // The same sets elsewhere give the same fingerprint; another size's sets another one.
        scan.scan(key, 0, key.size)
        // The fingerprint depends on the bytes of the sets, not on where they lie in the array.
        assertEquals(fingerprint, scan.parameterSetFingerprint(key, 0, key.size))
        val other = EncodedUnits.of(320, 240)[0]
        scan.scan(other, 0, other.size)
        assertNotEquals(fingerprint, scan.parameterSetFingerprint(other, 0, other.size))

        assertTrue(scan.scan(slice, 0, slice.size))
        assertEquals(1, type(slice, scan.firstVCLIndex))
        assertNull(scan.spsIndex)
        // A slice alone carries no parameter sets, so it has no fingerprint.
        assertNull(scan.parameterSetFingerprint(slice, 0, slice.size))
    }

    @Test
    fun `three and four byte start codes, trailing zeros, and no start code`() {
        val data = byteArrayOf(0, 0, 0, 1, 0x67, 1, 2, 0, 0, 0, 1, 0x68, 3, 0, 0, 1, 0x41, 4, 0, 0)
        assertTrue(scan.scan(data, 0, data.size))
        // A four-byte code puts the first unit at 4. The zero at 7 belongs to the next four-byte
        // code, so unit 0 is 3 bytes, and the two trailing zeros are dropped from the last unit.
        assertEquals(listOf(4 to 3, 11 to 2, 16 to 2), (0..2).map { scan.offset(it) to scan.byteCount(it) })
        assertEquals(listOf(0, 1, 2), listOf(scan.spsIndex, scan.ppsIndex, scan.firstVCLIndex))

        // No start code means no units, and the earlier indexes are cleared.
        assertFalse(scan.scan(byteArrayOf(0x65, 1, 2, 0, 0), 0, 5))
        assertNull(scan.firstVCLIndex)
        // A start code with nothing behind it is no NAL unit either.
        assertFalse(scan.scan(byteArrayOf(0, 0, 1, 0, 0, 1), 0, 6))
    }
}
