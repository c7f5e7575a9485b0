package evvirel.videodelay.media

import evvirel.videodelay.domain.RingBudget
import evvirel.videodelay.domain.RingIndex
import evvirel.videodelay.domain.SampleMeta
import evvirel.videodelay.domain.TickSpan
import evvirel.videodelay.domain.Ticks
import java.nio.ByteBuffer
import kotlin.math.abs

/**
 * The ring of encoded samples of one emplacement, in arrival order, from which a
 * [DelayedPresenter] reads late.
 *
 * Bounded by a [RingBudget]: past either its bytes or its span (the time between the newest
 * sample and the oldest, either way round, so a re-based clock empties the ring of the old
 * stamps too), the oldest samples are dropped, but never the newest keyframe or anything after
 * it, so the ring always keeps a point decoding can start from.
 *
 * Samples are numbered in arrival order ([Sample.sequence]); numbers are never reused, not even
 * after [reset] or [removeAll], so a reader holding a number can tell a sample not yet arrived
 * from one dropped.
 *
 * Formats come in epochs ([beginEpoch]); a sample carries its epoch, and the format of an epoch
 * is kept while any of its samples remain (and for the current epoch, always).
 *
 * Appends come from the receive or camera thread while the presenter reads on its own: every
 * member takes the store's lock.
 */
class SampleStore<F> {
    /** [underruns]: how many samples the presenter asked for before they arrived (each once). */
    class Counters(val underruns: Long)

    /** One sample; its bytes are never written after the append, so they can be read unlocked. */
    internal class Sample(val sequence: Long, val meta: SampleMeta, val bytes: ByteArray)

    /** What [sample] finds. */
    internal sealed interface Lookup {
        class found(val sample: Sample) : Lookup
        /** Not arrived yet. */
        data object ahead : Lookup
        /** Dropped by the budget or emptied. */
        data object gone : Lookup
    }

    private val lock = Any()
    /**
     * Unbounded until the first [reset] sets a budget.
     */
    private var budget = RingBudget(Long.MAX_VALUE, TickSpan(Long.MAX_VALUE))
    private val samples = ArrayDeque<Sample>()
    private var bytes = 0L
    /** The sequence number the next append gets. */
    private var nextSequence = 0L
    /**
     * Sequence number of the newest keyframe, -1 while none has arrived since the ring was last
     * emptied; eviction stops there.
     */
    private var newestKeyframe = -1L
    private val formats = LinkedHashMap<UInt, F>()
    private var epoch = 0u
    private var underruns = 0L
    /**
     * The number last found ahead: repeated asks for it count one underrun, and asking for another
     * in between lets it count again.
     */
    private var lastMissed = -1L

    private val index = object : RingIndex {
        override val firstKeyframe: Ticks?
            get() = samples.firstOrNull { it.meta.isKeyframe }?.meta?.pts

        override fun keyframeAtOrBefore(at: Ticks): Ticks? =
            samples.lastOrNull { it.meta.isKeyframe && it.meta.pts <= at }?.meta?.pts
    }

    /** Empties the ring, bounds it by [budget] from now on and starts its counters afresh. */
    fun reset(budget: RingBudget) = synchronized(lock) {
        this.budget = budget
        underruns = 0
        // [nextSequence] is left as it is, so numbers held from before now read as gone.
        clear()
    }

    /** Empties the ring and forgets every format. */
    fun removeAll() = synchronized(lock) { clear() }

    fun counters(): Counters = synchronized(lock) { Counters(underruns) }

    /** Runs [block] on the ring as it is, with appends held off until it returns. */
    fun <R> withIndex(block: (RingIndex) -> R): R = synchronized(lock) { block(index) }

    /**
     * Copies `meta.byteCount` bytes from [unit]'s position, leaving the position where it was,
     * then drops what the budget no longer holds.
     */
    fun append(unit: ByteBuffer, meta: SampleMeta) {
        // Copied outside the lock, so a large unit does not hold up the presenter. Fewer than
        // `meta.byteCount` bytes remaining throws from the buffer read.
        val copy = ByteArray(meta.byteCount)
        // An absolute read through a duplicate: the caller goes on using its buffer's position.
        unit.duplicate().get(copy)
        synchronized(lock) {
            // Numbered under the lock, so numbers rise by one along the deque with no gap.
            val sample = Sample(nextSequence++, meta, copy)
            samples.addLast(sample)
            bytes += copy.size
            if (meta.isKeyframe) newestKeyframe = sample.sequence
            evict()
        }
    }

    /** Starts a new format epoch with [fresh] and returns its number; later appends carry it. */
    fun beginEpoch(fresh: F): UInt = synchronized(lock) {
        epoch += 1u
        formats[epoch] = fresh
        epoch
    }

    /** The format of [epoch], or null once none of its samples remain. */
    internal fun format(epoch: UInt): F? = synchronized(lock) { formats[epoch] }

    /**
     * Where decoding can start to show [at]: the latest keyframe at or before it, else (the ring
     * does not reach back that far yet) the earliest keyframe. Only keyframes numbered [from] or
     * later are considered. Null when there is none.
     */
    internal fun seekPoint(at: Ticks, from: Long): Sample? = synchronized(lock) {
        samples.lastOrNull { it.sequence >= from && it.meta.isKeyframe && it.meta.pts <= at }
            ?: samples.firstOrNull { it.sequence >= from && it.meta.isKeyframe }
    }

    /**
     * The sample numbered [sequence]. Asking for one not arrived yet counts an underrun, once
     * per sample however often it is asked for.
     */
    internal fun sample(sequence: Long): Lookup = synchronized(lock) {
        // On an empty ring, [first] is [nextSequence]: anything lower is gone, anything at or
        // above it is ahead.
        val first = samples.firstOrNull()?.sequence ?: nextSequence
        when {
            sequence < first -> Lookup.gone
            sequence >= nextSequence -> {
                if (lastMissed != sequence) underruns += 1
                lastMissed = sequence
                Lookup.ahead
            }
            else -> Lookup.found(samples[(sequence - first).toInt()])
        }
    }

    private fun clear() {
        samples.clear()
        bytes = 0
        newestKeyframe = -1
        formats.clear()
    }

    private fun evict() {
        val newest = samples.last().meta.pts
        // At least one sample always stays, so [samples.first] below has something to read.
        while (samples.size > 1) {
            val oldest = samples.first()
            if (oldest.sequence >= newestKeyframe && newestKeyframe >= 0) break
            val overBytes = bytes > budget.maxBytes
            // With a 10 s span, a newest stamp of 2 s and an oldest of 100 s differ by 98 s, so
            // the oldest goes.
            val overSpan = abs(newest.value - oldest.meta.pts.value) > budget.span.value
            if (!overBytes && !overSpan) break
            samples.removeFirst()
            bytes -= oldest.bytes.size
        }
        // Formats older than the oldest sample's epoch have no sample left; the current epoch's
        // stays even before its first sample arrives.
        val live = minOf(samples.first().meta.epoch, epoch)
        // With samples from epoch 2 on and epoch 3 current, only epoch 1's format goes.
        formats.keys.removeIf { it < live }
    }
}
