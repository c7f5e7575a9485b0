/*
 * Checks SampleStore's ring of timed samples: trimming by byte budget and time span, formats kept
 * per epoch, counting of lookups for missing samples, and readiness against a delay. Ticks are
 * nanoseconds here, as the readiness strings show. So ms() scales milliseconds by a million, and
 * each helper sample lasts 100 ms and weighs 10 bytes.
 */
package evvirel.videodelay.media

import evvirel.videodelay.domain.BufferOccupancy
import evvirel.videodelay.domain.Readiness
import evvirel.videodelay.domain.RingBudget
import evvirel.videodelay.domain.SampleMeta
import evvirel.videodelay.domain.TickSpan
import evvirel.videodelay.domain.Ticks
import java.nio.ByteBuffer
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertNull

class SampleStoreTest {
    private val store = SampleStore<String>()

    private fun ms(value: Long) = Ticks(value * 1_000_000)

    private fun append(at: Long, key: Boolean = false, epoch: UInt = 1u) =
        store.append(ByteBuffer.wrap(ByteArray(10)), SampleMeta(ms(at), TickSpan(100_000_000), 10, key, epoch, null))

    /** The presentation times held, oldest first. */
    private fun held(): List<Long> = (0L..20L).mapNotNull { (store.sample(it) as? SampleStore.Lookup.found)?.sample?.meta?.pts?.value?.div(1_000_000) }

    @Test
    fun `bytes and span bound the ring, which keeps its newest keyframe, and appends leave the position`() {
        store.reset(RingBudget(maxBytes = 30, span = TickSpan(1_000_000_000)))
        // The buffer sits at position 1 with a declared size of 10. The stored bytes are therefore
        // 1 to 10, read from the position, and the buffer is left at position 1.
        val unit = ByteBuffer.wrap(ByteArray(12) { it.toByte() }).position(1)
        store.append(unit, SampleMeta(ms(0), TickSpan.zero, 10, true, 1u, null))
        assertEquals(1, unit.position())
        assertContentEquals(ByteArray(10) { (it + 1).toByte() }, (store.sample(0) as SampleStore.Lookup.found).sample.bytes)

        append(100); append(200); append(300)
        // Forty bytes exceed the 30-byte budget, yet all four stay, since the only keyframe is the
        // oldest sample.
        assertEquals(listOf(0L, 100, 200, 300), held())
        append(400, key = true)
        // With a newer keyframe at 400, the oldest samples go until 30 bytes remain. Samples 200
        // and 300 stay although they come before it.
        assertEquals(listOf(200L, 300, 400), held())
        // Index 1 held pts 100 and now reads as gone.
        assertIs<SampleStore.Lookup.gone>(store.sample(1))
        append(1500)
        // At 1500, samples 200 and 300 lie over a second back and go. Sample 400, the newest
        // keyframe, stays.
        assertEquals(listOf(400L, 1500), held())
        // A clock re-based hours back is as far from the ring as hours ahead.
        append(-18_000_000, key = true)
        assertEquals(listOf(-18_000_000L), held())
    }

    @Test
    fun `an epoch's format stays while its samples do`() {
        store.reset(RingBudget(maxBytes = 10, span = TickSpan(Long.MAX_VALUE)))
        assertEquals(1u, store.beginEpoch("a"))
        append(0, key = true)
        assertEquals(2u, store.beginEpoch("b"))
        assertEquals("a", store.format(1u))
        // Epoch 2's format is readable before any of its samples arrive.
        assertEquals("b", store.format(2u))
        append(100, key = true, epoch = 2u)
        // The 10-byte budget drops the only epoch-1 sample, and its format goes with it.
        assertNull(store.format(1u))
        store.removeAll()
        // Emptying the ring forgets even the newest epoch's format.
        assertNull(store.format(2u))
    }

    @Test
    fun `underruns count each missing sample once, readiness follows the delay`() {
        store.reset(RingBudget(1_000, TickSpan(Long.MAX_VALUE)))
        val delay = TickSpan(1_000_000_000)
        assertEquals(Readiness.empty, store.withIndex { BufferOccupancy.readiness(it, delay, ms(0)) })
        append(500, key = true)
        // Index 1 is not appended yet, and asking for it twice counts as one underrun.
        store.sample(1); store.sample(1)
        append(600)
        // Index 1 now exists, so the miss on index 2 is the second underrun.
        store.sample(2)
        assertEquals(2, store.counters().underruns)
        // Both figures match the time since the oldest sample at 500 ms. At 1000 ms that is 0.5 s
        // of the 1 s delay. At 1600 ms it is 1.1 s, which meets the delay.
        assertEquals("filling 0.5/1.0s", store.withIndex { BufferOccupancy.readiness(it, delay, ms(1000)) }.toString())
        assertEquals("ready 1.1s", store.withIndex { BufferOccupancy.readiness(it, delay, ms(1600)) }.toString())
    }
}
