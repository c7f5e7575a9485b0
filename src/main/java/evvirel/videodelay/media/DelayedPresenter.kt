package evvirel.videodelay.media

import evvirel.videodelay.domain.TickSpan

/** SKELETON (issue 4). */
class DelayedPresenter<F>(
    private val store: SampleStore<F>,
    private val decoder: PresentationDecoder<F>,
    private val host: PresentationHost,
    private var delay: TickSpan,
) {
    class Counters(val fed: Long, val rendered: Long, val late: Long, val droppedLate: Long, val seeks: Long)
    fun interface ReleaseObserver { fun released(index: Int) }

    val isPresenting: Boolean get() = TODO("issue 4")
    fun setDelay(delay: TickSpan): Unit = TODO("issue 4")
    fun startIfNeeded(): Unit = TODO("issue 4")
    fun counters(): Counters = TODO("issue 4")
    fun setObserver(observer: ReleaseObserver?): Unit = TODO("issue 4")
    fun stop(): Unit = TODO("issue 4")
    fun inputAvailable(index: Int): Unit = TODO("issue 4")
    fun decoderFailed(): Unit = TODO("issue 4")
    fun outputAvailable(index: Int, presentationMicroseconds: Long): Unit = TODO("issue 4")
}
