package evvirel.videodelay.domain

/** SKELETON (issue 5): one probe round, all in microseconds. */
data class ClockProbe(val t0: Long, val t1: Long, val t2: Long, val t3: Long)

/** SKELETON (issue 5). */
class ClockOffsetEstimator {
    val estimate: ClockEstimate? get() = TODO("issue 5")
    fun add(sample: ClockProbe): Boolean = TODO("issue 5")

    companion object {
        fun probeInterval(age: TickSpan): TickSpan = TODO("issue 5")
    }
}
