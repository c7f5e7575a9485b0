package evvirel.videodelay.media

import evvirel.videodelay.domain.RingBudget
import evvirel.videodelay.domain.SampleMeta
import java.nio.ByteBuffer

/** SKELETON (issue 4). */
class SampleStore<F> {
    class Counters(val underruns: Long)

    fun reset(budget: RingBudget): Unit = TODO("issue 4")
    fun removeAll(): Unit = TODO("issue 4")
    fun counters(): Counters = TODO("issue 4")
    fun <R> withIndex(block: (Any) -> R): R = TODO("issue 4")
    fun append(unit: ByteBuffer, meta: SampleMeta): Unit = TODO("issue 4")
    fun beginEpoch(fresh: F): UInt = TODO("issue 4")
}
