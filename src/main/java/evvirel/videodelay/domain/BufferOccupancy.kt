package evvirel.videodelay.domain

/** SKELETON (issue 4). */
sealed interface Readiness

/** SKELETON (issue 4). */
object BufferOccupancy {
    fun readiness(index: Any, delay: TickSpan, now: Ticks): Readiness = TODO("issue 4")
}
