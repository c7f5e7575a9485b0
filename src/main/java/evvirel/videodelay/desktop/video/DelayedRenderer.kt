/*
 * Feeds compressed samples from a DelayedPresenter into an H.264 decoder, converts each decoded
 * picture into a surface slot, and shows that slot at the time the presenter chooses. One
 * single-thread executor, the host thread, runs every presenter call, wake and show. A second
 * executor, the decode thread, is the only thread that creates, opens, decodes, flushes and closes
 * the decoder. Each queued decode and posted callback carries a generation ticket; invalidate
 * bumps the generation so stale work drops itself and returns its slot. stop stops the presenter
 * on the host thread first and only then closes the decoder.
 */
package evvirel.videodelay.desktop.video

import evvirel.videodelay.desktop.platform.Log
import evvirel.videodelay.desktop.platform.SampleTiming
import evvirel.videodelay.domain.MediaFramingLimits
import evvirel.videodelay.domain.TickSpan
import evvirel.videodelay.domain.Ticks
import evvirel.videodelay.media.DelayedPresenter
import evvirel.videodelay.media.ParameterSets
import evvirel.videodelay.media.PresentationDecoder
import evvirel.videodelay.media.PresentationHost
import evvirel.videodelay.media.SampleStore
import evvirel.videodelay.media.SpsDimensions

import java.nio.ByteBuffer
import java.util.HashMap
import java.util.IdentityHashMap
import java.util.concurrent.Callable
import java.util.concurrent.ExecutionException
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

/**
 * Renderitzador amb presentació diferida sobre la màquina d'estats
 * [DelayedPresenter], amb un [H264Decoder] en lloc de `MediaCodec`.
 *
 * Totes les crides al presentador (i als llindars diferits) passen pel seu únic
 * `ScheduledThreadPoolExecutor`. Els fotogrames descodificats es converteixen
 * directament dins d'una ranura de [surface].
 */
internal class DelayedRenderer(
    private val surface: EmplacementSurface,
    store: SampleStore<ParameterSets>,
    delay: TickSpan,
    private val label: String,
    makeDecoder: () -> H264Decoder,
    limits: MediaFramingLimits = MediaFramingLimits.standard,
) {
    /**
     * With a single thread, presenter calls, wakes and shows never overlap; removeOnCancelPolicy
     * removes cancelled wakes and shows from the queue.
     */
    private val hostExecutor = ScheduledThreadPoolExecutor(1) { r ->
        Thread(r, "videodelay-present-$label").apply {
            isDaemon = true
            priority = Thread.MAX_PRIORITY - 1
        }
    }.apply { removeOnCancelPolicy = true }

    // El descodificador només el fa servir el seu fil: les crides queden serialitzades.
    private val decodeQueue = LinkedBlockingQueue<Runnable>()
    /**
     * The queue is held in decodeQueue so that invalidate and stop can drop decodes that have not
     * started.
     */
    private val decodeExecutor = ThreadPoolExecutor(
        1, 1, 0, TimeUnit.MILLISECONDS, decodeQueue,
    ) { r -> Thread(r, "videodelay-decode-$label").apply { isDaemon = true } }
    /** Creat al mateix fil que el fa servir (no es pot compartir entre fils). */
    private val decoder: H264Decoder = try {
        // The constructor blocks until the factory has run on the decode thread.
        decodeExecutor.submit(Callable { makeDecoder() }).get()
    } catch (failure: Throwable) {
        // On failure both threads are shut down, and the factory's own exception is rethrown
        // without its ExecutionException wrapper.
        hostExecutor.shutdownNow()
        decodeExecutor.shutdownNow()
        throw (failure as? ExecutionException)?.cause ?: failure
    }

    /** Augmenta en cada presentació invalidada; descarta d'una tacada els descodificats tard. */
    private val generation = AtomicLong()
    /**
     * Set only by stop; compareAndSet turns repeated stop calls into no-ops, and the decode wait
     * loop polls this flag.
     */
    private val stopped = AtomicBoolean(false)

    /** Bosses d'entrada, una per índex. */
    private val inputs = Array(INPUTS) { ByteBuffer.allocate(limits.maxFrameBytes.toInt()) }
    /**
     * Picture size parsed from the SPS of the last successful configure; it is null after a failed
     * configure, so accepts returns false.
     */
    private var builtSize: Pair<Int, Int>? = null
    /**
     * True from outputAvailable until render or discard, so invalidate knows which slots to hand
     * back.
     */
    private val delivered = BooleanArray(EmplacementSurface.SLOTS)
    /**
     * Pending show per slot; a newer render for the same slot replaces and cancels the older one.
     */
    private val shows = HashMap<Int, ScheduledFuture<*>>()
    /** El `ScheduledFuture` de cada llindar diferit a l'espera. */
    private val wakes = IdentityHashMap<Runnable, ScheduledFuture<*>>()

    /**
     * Counts decoded pictures that found no free slot on their first claim; written only by the
     * decode thread.
     */
    @Volatile var waits: Long = 0L
        private set

    @Volatile var decodeErrors: Long = 0L
        private set
    
    val decoderName: String get() = decoder.description

    private val host = object : PresentationHost {
        override fun now() = SampleTiming.now()
        // render subtracts System.nanoTime from this value, so tick values are used as nanoTime
        // nanoseconds.
        override fun renderClock(at: Ticks): Long = at.value

        override fun post(task: Runnable) {
            // After shutdown, posts are dropped, and a rejection that races shutdown is swallowed.
            if (!hostExecutor.isShutdown) runCatching { hostExecutor.execute(task) }
        }

        override fun wakeAt(at: Ticks, task: Runnable) {
            // Each Runnable has at most one pending wake: rescheduling it cancels the earlier one.
            // A time already past gives a delay of 0.
            synchronized(wakes) { wakes.remove(task)?.cancel(false) }
            val delta = at.value - System.nanoTime()
            val future = runCatching {
                hostExecutor.schedule(task, delta.coerceAtLeast(0), TimeUnit.NANOSECONDS)
            }.getOrNull() ?: return
            synchronized(wakes) { wakes[task] = future }
        }

        override fun cancel(task: Runnable) {
            synchronized(wakes) { wakes.remove(task)?.cancel(false) }
        }
    }

    private val presentationDecoder = object : PresentationDecoder<ParameterSets> {
        override fun configure(format: ParameterSets): Boolean {
            // Old output is discarded before the decoder is reopened for the new format.
            invalidate()
            // L'obertura es fa al fil del descodificador, que és l'únic que el toca.
            val built = runCatching {
                // Blocks until open runs on the decode thread; an exception there counts as not
                // built.
                decodeExecutor.submit(Callable { decoder.open(format) }).get()
            }.getOrDefault(false)
            builtSize = if (built) SpsDimensions.parse(format.sps) else null
            // After a successful open, all INPUTS buffers are offered to the presenter again.
            if (built) announceInputs()
            return built
        }

        override fun accepts(format: ParameterSets): Boolean {
            val size = SpsDimensions.parse(format.sps) ?: return false
            // Accepts only the size already built; an SPS that cannot be parsed is refused.
            return builtSize != null && size == builtSize
        }

        override fun flush() {
            invalidate()
            // Runs after invalidate has emptied the queue, so the flush follows only a decode that
            // is already running.
            runCatching { decodeExecutor.execute { decoder.flush() } }
        }

        override fun resume() = announceInputs()

        override fun input(index: Int): ByteBuffer? {
            // An index outside 0 until INPUTS gives null; clear resets position and limit for the
            // presenter to write.
            val buffer = inputs.getOrNull(index) ?: return null
            buffer.clear()
            return buffer
        }

        override fun queue(index: Int, length: Int, presentationTimeUs: Long, isSync: Boolean) {
            // The ticket is taken at queue time, so a decode queued before a later invalidate will
            // skip itself.
            val ticket = generation.get()
            runCatching { decodeExecutor.execute { decodeOne(index, length, presentationTimeUs, ticket) } }
        }

        override fun render(index: Int, renderClockNanos: Long) {
            // Once scheduled, the slot belongs to the pending show; invalidate discards it only if
            // that show can still be cancelled.
            delivered[index] = false
            val delta = renderClockNanos - System.nanoTime()
            val future = runCatching {
                // For example, a render clock 5 ms past nanoTime shows the slot after 5 ms; a past
                // clock shows it at once.
                hostExecutor.schedule({
                    shows.remove(index)
                    surface.show(index)
                }, delta.coerceAtLeast(0), TimeUnit.NANOSECONDS)
            }.getOrNull() ?: return
            shows.put(index, future)?.cancel(false)
        }

        override fun discard(index: Int) {
            delivered[index] = false
            surface.discard(index)
        }

        // Release only invalidates; the decoder stays open until stop.
        override fun release() = invalidate()
    }

    private val presenter =
        DelayedPresenter(store, presentationDecoder, host, delay)

    val isPresenting: Boolean get() = presenter.isPresenting

    /**
     * setDelay runs on the host thread; the members below call the presenter on the caller's
     * thread.
     */
    fun setDelay(delay: TickSpan) = host.post { presenter.setDelay(delay) }

    fun startIfNeeded() = presenter.startIfNeeded()

    fun counters(): DelayedPresenter.Counters = presenter.counters()

    /** Observador opcional de les alliberacions del presentador. */
    fun observeReleases(observer: DelayedPresenter.ReleaseObserver?) =
        presenter.setObserver(observer)

    fun stop() {
        if (!stopped.compareAndSet(false, true)) return
        // I el presentador queda sense tasques pendents abans que es mati el descodificador.
        val finished = runCatching { hostExecutor.submit { presenter.stop() }.get(3, TimeUnit.SECONDS) }
        if (finished.isFailure) {
            Log.w(TAG, "$label: the presentation thread did not stop in time", finished.exceptionOrNull())
        }
        // Interrupts the host thread and drops queued wakes and shows.
        hostExecutor.shutdownNow()
        // Pending decodes are dropped, so close is the next task the decode thread runs.
        decodeQueue.clear()
        // I per a l'últim: el descodificador s'ha de tancar al fil que el fa servir.
        runCatching { decodeExecutor.submit { decoder.close() }.get(3, TimeUnit.SECONDS) }
        decodeExecutor.shutdownNow()
    }

    /** Invalida descodificacions/cotilles amb efectes visibles que encara estiguin pendents. */
    private fun invalidate() {
        // Every ticket taken before this point is now stale.
        generation.incrementAndGet()
        decodeQueue.clear()
        // Only shows cancelled before they ran give their slot back; a show that has already run
        // has displayed its slot.
        for ((index, future) in shows) if (future.cancel(false)) surface.discard(index)
        shows.clear()
        for (index in delivered.indices) {
            if (delivered[index]) surface.discard(index)
            delivered[index] = false
        }
    }

    private fun announceInputs() {
        val ticket = generation.get()
        host.post {
            // Skips the announce if another invalidate ran after it was posted.
            if (generation.get() != ticket) return@post
            for (index in 0 until INPUTS) presenter.inputAvailable(index)
        }
    }

    private fun decodeOne(index: Int, length: Int, presentationMicros: Long, ticket: Long) {
        if (generation.get() != ticket) return
        // duplicate gives this decode its own position and limit over the same bytes, covering 0
        // until length.
        val bytes = inputs[index].duplicate().apply {
            position(0)
            limit(length)
        }
        // An exception in decode is treated like a frame that was not fed.
        val fed = runCatching { decoder.decode(bytes, presentationMicros) }.getOrDefault(false)
        // Not fed and not failed means the decoder produced no picture yet; only decoder.failed
        // counts as an error.
        val failed = !fed && decoder.failed
        // The input buffer goes back to the presenter whatever the outcome, before the slot wait
        // below.
        host.post {
            if (generation.get() != ticket) return@post
            presenter.inputAvailable(index)
        }
        if (failed) {
            decodeErrors += 1
            host.post { if (generation.get() == ticket) presenter.decoderFailed() }
            return
        }
        if (!fed) return
        // Si no hi ha cap ranura lliure, s'espera que el presentador n'alliberi una.
        var slot = surface.claim(decoder.width, decoder.height)
        if (slot < 0) waits += 1
        // Polls every 2 ms and gives up once the work is stale or the renderer has stopped.
        while (slot < 0) {
            if (generation.get() != ticket || stopped.get()) return
            Thread.sleep(2)
            slot = surface.claim(decoder.width, decoder.height)
        }
        // Converts the picture straight into the slot's memory at its row stride.
        if (generation.get() != ticket || !decoder.convert(surface.address(slot), surface.rowBytes(slot))) {
            // Si la generació ha canviat o la conversió falla, la ranura torna.
            surface.discard(slot)
            return
        }
        val pts = decoder.pictureMicroseconds
        // Microseconds to nanosecond ticks, for example 33_366 µs becomes 33_366_000.
        surface.written(slot, Ticks(pts * 1000L))
        host.post {
            // Checked again on the host thread, since an invalidate or stop may have run since the
            // conversion.
            if (generation.get() == ticket && !stopped.get()) {
                delivered[slot] = true
                presenter.outputAvailable(slot, pts)
            } else {
                surface.discard(slot)
            }
        }
    }

    private companion object {
        const val TAG = "renderer"
        /**
         * Number of input buffers, each sized to limits.maxFrameBytes.
         */
        const val INPUTS = 4
    }
}
