package evvirel.videodelay.domain

/**
 * One probe round, all in microseconds: [t0] the console sent the probe, [t1] the sensor received it, [t2] the sensor
 * sent its ack, [t3] the console received the ack. t0 and t3 are on the console's clock, t1 and t2 on the sensor's.
 */
data class ClockProbe(val t0: Long, val t1: Long, val t2: Long, val t3: Long) {
    /** The time on the wire, both ways, without the sensor's own turnaround: (t3 − t0) − (t2 − t1). */
    val roundTrip: Long get() = (t3 - t0) - (t2 - t1)

    /** Sensor clock minus console clock, assuming the two legs took equally long. */
    val offset: Long get() = ((t1 - t0) + (t2 - t3)) / 2
}

/**
 * Estimates a sensor's clock offset from its recent probe rounds.
 *
 * The round with the smallest round trip bounds the offset's error most tightly (by half that round trip), so the
 * estimate is taken from it alone. Only the last [WINDOW] rounds are kept, so a best round ages out and the estimate
 * follows a clock that drifts.
 *
 * [add] declines (returns false) a round that cannot be real (a negative round trip) and a round that leaves the
 * estimate as it was; the latter is still kept, so it can take over when the best ages out.
 */
class ClockOffsetEstimator {
    private val recent = ArrayDeque<ClockProbe>()

    /** The estimate from the best recent round, or null before the first. */
    var estimate: ClockEstimate? = null
        private set

    /** Takes one round; true when the estimate changed because of it. */
    fun add(sample: ClockProbe): Boolean {
        // A negative round trip means the timestamps cannot be consistent, so the round is not
        // kept.
        if (sample.roundTrip < 0) return false
        recent.addLast(sample)
        // Keeps the last 8 rounds; the oldest goes first.
        if (recent.size > WINDOW) recent.removeFirst()
        // On a tie, the earlier round wins.
        val best = recent.minBy { it.roundTrip }
        // Example: t0 = 0, t1 = 1100, t2 = 1200, t3 = 400 gives a round trip of 300 µs and an
        // offset of 950 µs. The halving truncates toward zero.
        val next = ClockEstimate(offsetMicroseconds = best.offset)
        // The same offset from a different round still counts as no change.
        if (next == estimate) return false
        estimate = next
        return true
    }

    companion object {
        /** How many recent rounds are weighed. */
        const val WINDOW = 8

        /**
         * A link 3 s old is probed every 0.5 s; at 12 s old, every 5 s.
         */
        private val youth = TickSpan.seconds(10.0)
        private val early = TickSpan.seconds(0.5)
        private val settled = TickSpan.seconds(5.0)

        /** How long to wait between probes on a link [age] old: often while it is young, then seldom. */
        fun probeInterval(age: TickSpan): TickSpan = if (age < youth) early else settled
    }
}
