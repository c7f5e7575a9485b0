/*
 * Drives FrameReassembly through a local fragment helper that numbers datagrams from one running
 * sequence, then checks the frames it delivers and the per-emplacement health figures it keeps.
 * Every frame's sensor time is its frame number times 33_333, so dividing delivered times by
 * 33_333 recovers which frames got through.
 */
package evvirel.videodelay.media

import evvirel.videodelay.domain.AssembledFrame
import evvirel.videodelay.domain.EmplacementID
import evvirel.videodelay.domain.MediaDatagramHeader
import evvirel.videodelay.domain.TickSpan
import evvirel.videodelay.domain.Ticks
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertNull

class FrameReassemblyTest {
    /**
     * Filled by the delivery callback, which asserts every frame comes from emplacement one and
     * copies out the buffer's remaining bytes.
     */
    private val delivered = ArrayList<Pair<AssembledFrame, ByteArray>>()
    private val reassembly = FrameReassembly { emplacement, frame, bytes ->
        assertEquals(EmplacementID.one, emplacement)
        delivered += frame to ByteArray(bytes.remaining()).also(bytes::get)
    }
    private val start = Ticks(1_000_000_000)
    private var sequence = 0u

    /** Records fragment [index] of [count] of [frame], its bytes [index] repeated [size] times; [skip] datagrams are lost before it. */
    private fun fragment(frame: UInt, index: Int, count: Int, at: Ticks = start, skip: Int = 0, size: Int = 100) {
        // A skip only advances the counter, so the reassembly sees a gap in the sequence where the
        // lost datagrams would have been.
        sequence += skip.toUInt()
        // Only frame 0 is flagged as a keyframe carrying parameter sets.
        val header = MediaDatagramHeader(EmplacementID.one, sequence++, frame, index, count, frame == 0u, frame == 0u, frame.toLong() * 33_333)
        reassembly.record(EmplacementID.one, header, ByteArray(size) { index.toByte() }, at)
    }

    @Test
    fun `fragments join in index order, and a frame missing one is lost when a later frame completes`() {
        // Index 1 arriving first still lands second in the joined bytes: 100 zeros, then 100 ones.
        fragment(0u, 1, 2)
        fragment(0u, 0, 2)
        fragment(0u, 0, 2) // a duplicate changes nothing
        assertEquals(1, delivered.size)
        val (frame, bytes) = delivered[0]
        assertEquals(AssembledFrame(isKeyframe = true, carriesParameterSets = true, sensorMicroseconds = 0), frame)
        assertContentEquals(ByteArray(100) { 0 } + ByteArray(100) { 1 }, bytes)

        // Frame 1 loses its middle fragment, frame 2 is never seen, frame 3 arrives whole.
        fragment(1u, 0, 3)
        // Frame 0 used sequences 0 to 2 and frame 1's first fragment used 3. This fragment takes 5
        // after skipping 4, and frame 3 takes 8 after skipping 6 and 7. Frame 2 is never sent.
        fragment(1u, 2, 3, skip = 1)
        fragment(3u, 0, 1, skip = 2)
        // Sequence 9: frame 1 is not delivered, but these bytes still reach the rate.
        fragment(1u, 1, 3) // too late: frame 1 was given up
        assertEquals(listOf(0L, 3L), delivered.map { it.first.sensorMicroseconds / 33_333 })
        reassembly.refused(EmplacementID.one, start)

        val health = reassembly.health(EmplacementID.one, start)
        // Frames 1 and 2 are lost. Sequences 4, 6 and 7 are the three missing datagrams, and the
        // one refusal is the refused call above.
        assertEquals(2, health.framesLost)
        assertEquals(3, health.datagramsLost)
        assertEquals(1, health.datagramsRefused)
        // Seven recorded datagrams of 100 bytes each, the duplicate and the late one included,
        // make 5600 bits.
        assertEquals(7 * 100 * 8L, health.bitsPerSecond) // every authentic byte counts, late ones too
        assertEquals(start, health.lastFrame)
    }

    @Test
    fun `the rate covers the last second, the losses the last minute, and close forgets all`() {
        fragment(0u, 0, 1, size = 1000)
        fragment(2u, 0, 1, at = start + TickSpan.seconds(30.0), size = 10)
        // At 30.5 s only frame 2's 10 bytes lie within the last second, giving 10 × 8 = 80 bits.
        // The 1000 bytes at the start have aged out.
        val later = reassembly.health(EmplacementID.one, start + TickSpan.seconds(30.5))
        assertEquals(80, later.bitsPerSecond)
        // Frame 1, skipped between 0 and 2, is the one loss. At 95 s that loss, recorded at 30 s,
        // is 65 s old and outside the minute.
        assertEquals(1, later.framesLost)
        assertEquals(0, reassembly.health(EmplacementID.one, start + TickSpan.seconds(95.0)).framesLost)

        reassembly.close(EmplacementID.one)
        val closed = reassembly.health(EmplacementID.one, start)
        assertEquals(0, closed.bitsPerSecond + closed.framesLost + closed.datagramsLost)
        assertNull(closed.lastFrame)

        // Numbering starts afresh after a close; frame and sequence numbers wrap.
        sequence = UInt.MAX_VALUE
        // Sequence UInt.MAX_VALUE goes out here, and the counter then wraps to 0. The next call
        // skips 0, so frame 1 is sent as sequence 1.
        fragment(UInt.MAX_VALUE, 0, 1)
        fragment(1u, 0, 1, skip = 1)
        assertEquals(listOf(0L, 2L, UInt.MAX_VALUE.toLong(), 1L), delivered.map { it.first.sensorMicroseconds / 33_333 })
        val wrapped = reassembly.health(EmplacementID.one, start)
        // Across the wrap, only frame 0 and sequence 0 are missing, and each is counted once
        // rather than as a gap of billions.
        assertEquals(1, wrapped.framesLost)
        assertEquals(1, wrapped.datagramsLost)
    }
}
