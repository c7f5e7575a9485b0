package evvirel.videodelay.domain

import kotlin.math.abs

/**
 * The clock offset actually applied to a sensor's stamps, moved onto each new target gradually so
 * presentation times never step back or forward by a visible amount when the estimate is refined.
 *
 * - The first call takes its target at once: there is nothing on screen yet to keep smooth.
 * - Later, the applied offset moves toward the target by at most [RATE] of the time elapsed since
 *   the previous call (50 ms per second), so the picture runs at most 5 % fast or slow meanwhile.
 * - A target further than [JUMP] from the applied offset is taken at once: that is a re-based
 *   clock (unrelated device clocks differ by hours, and the first estimate replaces the zero used
 *   before any), which no slew could follow.
 *
 * All values are microseconds. Not thread-safe: the caller holds its feed's lock.
 */
class OffsetSlew {
    private var applied: Long? = null
    /**
     * Read only after a first call has set applied; the first call ignores it.
     */
    private var last = 0L

    /** The offset to apply at [now], moved from the previous one toward [offset]. */
    fun applied(offset: Long, now: Long): Long {
        val current = applied
        // A gap of exactly JUMP is still slewed; only a larger one is taken at once.
        val next = if (current == null || abs(offset - current) > JUMP) {
            offset
        } else {
            // A clock read out of order gives no elapsed time rather than a backward step.
            val step = ((now - last).coerceAtLeast(0) * RATE).toLong()
            current + (offset - current).coerceIn(-step, step)
        }
        applied = next
        // Updated on every call, jumps included, so the next step counts from here.
        last = now
        return next
    }

    private companion object {
        /** The largest share of elapsed time the applied offset moves by. */
        const val RATE = 0.05

        /** A move larger than this, in microseconds (one second), is taken in one step. */
        const val JUMP = 1_000_000L
    }
}
