package evvirel.videodelay.media

import evvirel.videodelay.domain.Ticks
import java.nio.ByteBuffer

/** The thread and clock a [DelayedPresenter] runs on. Every call of the presenter comes through [post] or [wakeAt]. */
interface PresentationHost {
    /**
     * The clock that [wakeAt] deadlines are measured on.
     */
    fun now(): Ticks
    /** The clock value a picture due at [at] is rendered against. */
    fun renderClock(at: Ticks): Long
    fun post(task: Runnable)
    /** Runs [task] at [at]; a task has at most one pending wake, and a past deadline runs at once. */
    fun wakeAt(at: Ticks, task: Runnable)
    fun cancel(task: Runnable)
}

/**
 * A decoder driven the way an asynchronous MediaCodec is: the presenter is told of free inputs
 * (`inputAvailable`) and of decoded outputs (`outputAvailable`), fills inputs with [input] and [queue],
 * and renders or discards each output.
 */
interface PresentationDecoder<F> {
    /** (Re)builds the decoder for [format]; false if it cannot. */
    fun configure(format: F): Boolean
    /** Whether [format] can be fed without configuring again. */
    fun accepts(format: F): Boolean
    fun flush()
    /** Announces the inputs again after a [flush]. */
    fun resume()
    fun input(index: Int): ByteBuffer?
    fun queue(index: Int, length: Int, presentationTimeUs: Long, isSync: Boolean)
    /**
     * Shows output [index] against a render-clock time such as [PresentationHost.renderClock]
     * gives.
     */
    fun render(index: Int, renderClockNanos: Long)
    /**
     * Frees output [index] without showing it.
     */
    fun discard(index: Int)
    fun release()
}
