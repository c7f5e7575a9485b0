package evvirel.videodelay.media

import evvirel.videodelay.domain.TickSpan
import evvirel.videodelay.domain.Ticks
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Plays a [SampleStore] back [delay] late through a [PresentationDecoder], driving it the way one
 * drives an asynchronous MediaCodec.
 *
 * - It starts on the first keyframe ([startIfNeeded]) and seeks: from the latest keyframe at or
 *   before now − delay (or, while the ring does not reach back that far, the earliest keyframe) it
 *   feeds samples in order into the inputs the decoder frees. Samples before now − delay at the
 *   seek are pre-roll, fed at once and only decoded to reach the seek point; later samples are fed
 *   once they fall due within [LOOKAHEAD], so only a few pictures wait for their moment (the
 *   surface behind the decoder has six slots and its decode thread blocks when none is free).
 * - Each decoded picture is rendered at its pts + delay on the host's clock; one already more than
 *   [TOLERANCE] past that is discarded, and counted unless it was pre-roll. A sample fed only after
 *   its moment (it arrived late: the delay is shorter than the way from the camera, or the clock
 *   offset is still settling) could not have been shown earlier, so its picture is judged from
 *   when it was fed instead, and shown at once.
 * - The decoder is configured with the seek point's format, and again when a sample of another
 *   epoch comes whose format it does not [PresentationDecoder.accepts].
 * - A delay change re-seeks (flush, then feed from the seek point of the new delay), as does
 *   finding the next sample dropped by the ring's budget. A decoder failure configures afresh and
 *   re-seeks, but only to keyframes after what was already fed, so one broken sample is not fed
 *   again and again.
 *
 * Everything but [startIfNeeded], [counters], [isPresenting] and [setObserver] runs on the host's
 * thread, through [PresentationHost.post] and [PresentationHost.wakeAt]; those four may be called
 * from any thread.
 */
class DelayedPresenter<F>(
    private val store: SampleStore<F>,
    private val decoder: PresentationDecoder<F>,
    private val host: PresentationHost,
    private var delay: TickSpan,
) {
    /**
     * [fed] samples queued; [rendered] pictures sent to render; [late] pictures that came out past
     * their moment, of which [droppedLate] were discarded as too late (pre-roll not included);
     * [seeks] times the presenter started reading again from a keyframe, the first start included.
     */
    class Counters(val fed: Long, val rendered: Long, val late: Long, val droppedLate: Long, val seeks: Long)

    /** Told of each decoder output index the presenter rendered or discarded. */
    fun interface ReleaseObserver { fun released(index: Int) }

    /**
     * Atomic because startIfNeeded sets it from any thread while the host thread reads it.
     */
    private val started = AtomicBoolean(false)
    @Volatile private var stopped = false
    @Volatile private var observer: ReleaseObserver? = null

    /** The epoch the decoder is configured for, or null when it must be configured first. */
    @Volatile private var epoch: UInt? = null

    // Host thread only.
    private val freeInputs = ArrayDeque<Int>()
    /** The sequence number of the next sample to feed, or -1 when a seek is due. */
    private var next = -1L
    /** A seek considers only keyframes numbered this or later (see [decoderFailed]). */
    private var seekFrom = 0L
    /** Pictures before this are pre-roll. */
    private var prerollUntil = Ticks(Long.MIN_VALUE)
    /** When each sample fed after its moment was fed, by its pts in microseconds. */
    private val overdue = HashMap<Long, Ticks>()

    // Written on the host thread only, read anywhere.
    @Volatile private var fed = 0L
    @Volatile private var rendered = 0L
    @Volatile private var late = 0L
    @Volatile private var droppedLate = 0L
    @Volatile private var seeks = 0L

    /** The one task every wake runs, so a new wake replaces the pending one. */
    private val pump = Runnable { pump() }

    /** True while the decoder is configured for a stream and the presenter has not stopped. */
    val isPresenting: Boolean get() = !stopped && epoch != null

    /** Takes [delay] from now on, re-seeking a running presentation. Host thread. */
    fun setDelay(delay: TickSpan) {
        // The same delay again changes nothing and does not re-seek.
        if (delay == this.delay) return
        this.delay = delay
        // Before the start the delay is only stored; the first seek uses it.
        if (stopped || !started.get()) return
        // -1 makes the pump seek for the new delay before it feeds anything.
        next = -1
        pump()
    }

    /**
     * Called on each keyframe appended: starts the presentation on the first, and lets a running
     * one look at the ring again (one waiting for a keyframe to start from, or one whose next
     * sample the budget dropped while it waited). Any thread.
     */
    fun startIfNeeded() {
        if (stopped) return
        // Set before posting, so the pump that runs finds it started.
        started.set(true)
        host.post(pump)
    }

    fun counters(): Counters = Counters(fed, rendered, late, droppedLate, seeks)

    fun setObserver(observer: ReleaseObserver?) {
        this.observer = observer
    }

    /** Ends the presentation for good and releases the decoder. Host thread. */
    fun stop() {
        stopped = true
        // A pending wake is cancelled so that no pump runs against the released decoder.
        host.cancel(pump)
        freeInputs.clear()
        epoch = null
        decoder.release()
    }

    /** The decoder's input [index] is free. Host thread. */
    fun inputAvailable(index: Int) {
        if (stopped) return
        // An index announced twice is held once.
        if (index !in freeInputs) freeInputs.addLast(index)
        pump()
    }

    /** The decoder broke on something fed: configure afresh and re-seek. Host thread. */
    fun decoderFailed() {
        if (stopped || !started.get()) return
        // The broken sample is among those fed; starting again before it would only meet it again.
        if (next >= 0) seekFrom = next
        // Forgetting the epoch makes the seek configure afresh rather than flush.
        epoch = null
        next = -1
        pump()
    }

    /** The decoder's output [index] holds the picture stamped [presentationMicroseconds]. Host thread. */
    fun outputAvailable(index: Int, presentationMicroseconds: Long) {
        if (stopped) return
        // Microseconds to nanoseconds: 1_000_000 µs is Ticks(1_000_000_000).
        val pts = Ticks(presentationMicroseconds * 1_000)
        val moment = pts + delay
        // A sample fed after its moment is judged from when it was fed, not from pts + delay.
        val due = overdue.remove(presentationMicroseconds) ?: moment
        // Pictures come out in presentation order: marks still held for earlier samples belong to
        // samples that gave no picture.
        if (overdue.isNotEmpty()) overdue.keys.removeIf { it < presentationMicroseconds }
        val now = host.now()
        val preroll = pts < prerollUntil
        // Example: delay 3 s, pts 10 s, now 13.05 s. That is 50 ms past, over the 40 ms TOLERANCE,
        // so the picture is discarded.
        if (now - due > TOLERANCE) {
            decoder.discard(index)
            if (!preroll) {
                late++
                droppedLate++
            }
        } else {
            // Within tolerance but past its moment: shown, and counted late.
            if (now > moment && !preroll) late++
            decoder.render(index, host.renderClock(due))
            rendered++
        }
        // The observer hears of every output index, rendered or discarded.
        observer?.released(index)
    }

    /** Feeds what is due into the free inputs, then waits for the next due moment. */
    private fun pump() {
        if (stopped || !started.get()) return
        // With no keyframe to seek to, the pump waits for the next startIfNeeded.
        if (next < 0 && !seek()) return
        while (freeInputs.isNotEmpty()) {
            val sample = when (val found = store.sample(next)) {
                is SampleStore.Lookup.found -> found.sample
                // Only keyframes announce themselves (startIfNeeded), so the others are polled for.
                SampleStore.Lookup.ahead -> {
                    host.wakeAt(host.now() + POLL, pump)
                    return
                }
                // Dropped by the budget before it was fed: there is no going on from here.
                SampleStore.Lookup.gone -> if (seek()) continue else return
            }
            val meta = sample.meta
            val due = meta.pts + delay
            val now = host.now()
            // Pre-roll is fed at once. Others wait until due − 120 ms, so a sample due in 500 ms
            // waits 380 ms.
            if (meta.pts >= prerollUntil && due - now > LOOKAHEAD) {
                host.wakeAt(due - LOOKAHEAD, pump)
                return
            }
            // A new epoch is taken at the moment its first sample is fed, so the pictures of the
            // old one already waiting are not thrown away early by a configure.
            if (meta.epoch != epoch && !adopt(meta.epoch)) return

            val index = freeInputs.removeFirst()
            // With no buffer behind the index, it is dropped and the next free one is tried; next
            // is not advanced.
            val input = decoder.input(index) ?: continue
            // Advanced before the size check, so a sample too large for the input is passed over.
            next++
            // A sample the input cannot hold is skipped; the decoder meets the gap as a loss.
            if (input.remaining() < sample.bytes.size) {
                // The unused index goes back to the front for the next sample.
                freeInputs.addFirst(index)
                continue
            }
            input.put(sample.bytes)
            // Keyed by pts in microseconds, the stamp outputAvailable receives. Pre-roll is never
            // marked.
            if (meta.pts >= prerollUntil && due < now) overdue[meta.pts.value / 1_000] = now
            // Nanoseconds are truncated to microseconds: 1_234_567_890 ns becomes 1_234_567.
            decoder.queue(index, sample.bytes.size, meta.pts.value / 1_000, meta.isKeyframe)
            fed++
        }
    }

    /**
     * Points [next] at where decoding starts for now − delay and readies the decoder for it:
     * flushed if it takes that format as it is, configured otherwise. False when the ring has no
     * keyframe to start from yet (the next keyframe's [startIfNeeded] tries again) or the decoder
     * cannot be configured.
     */
    private fun seek(): Boolean {
        // A seek changes what is due, so any pending wake is void.
        host.cancel(pump)
        next = -1
        val target = host.now() - delay
        // seekFrom keeps a re-seek after a failure from reaching back to keyframes already fed.
        val point = store.seekPoint(target, seekFrom) ?: return false
        val format = store.format(point.meta.epoch) ?: return false
        val current = epoch
        // The same epoch, or a format the decoder accepts, needs only a flush, not a configure.
        if (current != null && (current == point.meta.epoch || decoder.accepts(format))) {
            decoder.flush()
            // The flush takes back every input, so held indices are dropped and overdue marks no
            // longer apply.
            freeInputs.clear()
            overdue.clear()
            epoch = point.meta.epoch
            decoder.resume()
        } else if (!configure(format, point.meta.epoch)) {
            return false
        }
        seeks++
        seekFrom = 0
        // Pictures before the target are decoded only to reach it, and are discarded uncounted if
        // late.
        prerollUntil = target
        next = point.sequence
        return true
    }

    /** Moves onto the samples of [fresh]; false while the decoder is being configured for it. */
    private fun adopt(fresh: UInt): Boolean {
        val format = store.format(fresh)
        // With the epoch's format unknown, the next pump seeks again.
        if (format == null) {
            next = -1
            return false
        }
        if (epoch != null && decoder.accepts(format)) {
            epoch = fresh
            return true
        }
        // Configuring announces the inputs again; feeding goes on with them.
        if (!configure(format, fresh)) next = -1
        return false
    }

    private fun configure(format: F, fresh: UInt): Boolean {
        // A configure invalidates held inputs and overdue marks.
        freeInputs.clear()
        overdue.clear()
        val built = decoder.configure(format)
        // On failure the epoch stays null, so the next seek configures again.
        epoch = if (built) fresh else null
        return built
    }

    /**
     * In nanoseconds: 120 ms lookahead, 40 ms tolerance, 5 ms poll.
     */
    private companion object {
        /** How far ahead of its moment a sample is fed. */
        val LOOKAHEAD = TickSpan(120_000_000)

        /** How far past its moment a picture may still be shown. */
        val TOLERANCE = TickSpan(40_000_000)

        /** How often a sample not arrived yet is looked for. */
        val POLL = TickSpan(5_000_000)
    }
}
