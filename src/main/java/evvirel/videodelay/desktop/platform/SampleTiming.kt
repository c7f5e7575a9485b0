package evvirel.videodelay.desktop.platform

import evvirel.videodelay.domain.Ticks

/**
 * Monotonic sample clock based on System.nanoTime, so it is unaffected by wall-clock changes.
 */
object SampleTiming {
    fun now(): Ticks = Ticks(System.nanoTime())

    /** The same monotonic time in whole microseconds. */
    fun nowMicroseconds(): Long = Math.floorDiv(System.nanoTime(), 1_000)
}
