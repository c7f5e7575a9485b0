/*
 * Wraps nanosecond counts as Ticks for instants and TickSpan for durations: subtracting one
 * instant from another gives a span, and adding a span moves an instant.
 */
package evvirel.videodelay.domain

import kotlin.math.roundToLong

/** A monotonic instant, in nanoseconds (see `SampleTiming.now()`). */
@JvmInline
value class Ticks(val value: Long) : Comparable<Ticks> {
    /**
     * All arithmetic is plain Long and wraps silently on overflow.
     */
    operator fun minus(other: Ticks): TickSpan = TickSpan(value - other.value)
    operator fun plus(span: TickSpan): Ticks = Ticks(value + span.value)
    operator fun minus(span: TickSpan): Ticks = Ticks(value - span.value)
    override fun compareTo(other: Ticks): Int = value.compareTo(other.value)
}

/** A duration, in nanoseconds. */
@JvmInline
value class TickSpan(val value: Long) : Comparable<TickSpan> {
    /** The span in seconds, fractional. */
    val seconds: Double get() = value / NANOS_PER_SECOND

    operator fun plus(other: TickSpan): TickSpan = TickSpan(value + other.value)
    operator fun minus(other: TickSpan): TickSpan = TickSpan(value - other.value)
    override fun compareTo(other: TickSpan): Int = value.compareTo(other.value)

    companion object {
        private const val NANOS_PER_SECOND = 1e9
        val zero = TickSpan(0)

        // Rounds to the nearest nanosecond, so 0.5 gives 500_000_000 and 1.5e-9 gives 2.
        fun seconds(seconds: Double): TickSpan = TickSpan((seconds * NANOS_PER_SECOND).roundToLong())
    }
}
