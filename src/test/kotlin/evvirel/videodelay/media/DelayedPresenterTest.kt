/*
 * Tests DelayedPresenter, which feeds samples from a SampleStore to a decoder and renders each
 * picture at its capture time plus the delay. FakeHost's clock moves only in runTo, which runs
 * posted tasks first and then due wakes in time order. FakeDecoder answers on that host after a
 * set latency and logs what was queued, rendered and discarded. Each test fills the store, starts
 * at a chosen clock, and checks those logs and the counters fed, rendered, late, droppedLate and
 * seeks.
 */
package evvirel.videodelay.media

import evvirel.videodelay.domain.RingBudget
import evvirel.videodelay.domain.SampleMeta
import evvirel.videodelay.domain.TickSpan
import evvirel.videodelay.domain.Ticks
import java.nio.ByteBuffer
import kotlin.test.Test
import kotlin.test.assertEquals

/**
 * One millisecond in ticks, which these fakes treat as nanoseconds.
 */
private const val MS = 1_000_000L

/** A host thread whose clock moves only when told, running posts and wakes in order. */
private class FakeHost : PresentationHost {
    var clock = Ticks(0)
    private val posted = ArrayDeque<Runnable>()
    private val wakes = LinkedHashMap<Runnable, Ticks>()

    override fun now() = clock
    override fun renderClock(at: Ticks) = at.value
    override fun post(task: Runnable) = posted.addLast(task)
    override fun wakeAt(at: Ticks, task: Runnable) { wakes[task] = at }
    override fun cancel(task: Runnable) { wakes.remove(task) }

    /**
     * A task may post or wake more tasks, so the loop picks again after each one and ends only
     * when nothing is due by end.
     */
    fun runTo(ms: Long) {
        val end = Ticks(ms * MS)
        while (true) {
            val task = posted.removeFirstOrNull()
                ?: wakes.entries.filter { it.value <= end }.minByOrNull { it.value }?.let { (task, at) ->
                    wakes.remove(task)
                    // A wake set for a moment already past runs without moving the clock
                    // backwards.
                    clock = maxOf(clock, at)
                    task
                }
                ?: break
            task.run()
        }
        clock = end
    }
}

/**
 * Four inputs, decoded [latency] ms after queueing on the host thread, as DelayedRenderer does:
 * configure and resume announce the inputs, flush and configure forget what is in flight.
 */
private class FakeDecoder(private val host: FakeHost) : PresentationDecoder<String> {
    lateinit var presenter: DelayedPresenter<String>
    var latency = 0L
    /**
     * The pts in ms whose decode reports failure; -1 matches no sample.
     */
    var failing = -1L
    val configured = ArrayList<String>()
    var flushes = 0
    val queued = ArrayList<Long>()
    val rendered = ArrayList<Pair<Long, Long>>()
    val discarded = ArrayList<Long>()
    /**
     * configure, flush and release bump this, and every callback checks the value it captured, so
     * in-flight work is forgotten.
     */
    private var generation = 0
    private var slot = 0
    private val outputs = HashMap<Int, Long>()
    private val inputs = Array(4) { ByteBuffer.allocate(16) }

    override fun configure(format: String): Boolean {
        configured += format
        generation++
        resume()
        return true
    }

    /**
     * Only the part before '#' must match: a decoder configured for "640x360#1" accepts
     * "640x360#2" but not "1280x720#3".
     */
    override fun accepts(format: String) = format.substringBefore('#') == configured.last().substringBefore('#')
    override fun flush() { flushes++; generation++ }
    override fun resume() {
        val ticket = generation
        host.post { if (ticket == generation) (0 until 4).forEach(presenter::inputAvailable) }
    }

    override fun input(index: Int): ByteBuffer = inputs[index].clear()
    override fun queue(index: Int, length: Int, presentationTimeUs: Long, isSync: Boolean) {
        val pts = presentationTimeUs / 1_000
        queued += pts
        val ticket = generation
        val done = Runnable {
            if (ticket != generation) return@Runnable
            // The input is handed back before the output, and a failing unit returns it without
            // output.
            presenter.inputAvailable(index)
            if (pts == failing) return@Runnable presenter.decoderFailed()
            outputs[slot] = pts
            // outputs remembers the pts of each slot for render and discard.
            presenter.outputAvailable(slot++, presentationTimeUs)
        }
        // With no latency, the result is posted at the current clock; otherwise it wakes latency
        // ms later.
        if (latency == 0L) host.post(done) else host.wakeAt(Ticks(host.clock.value + latency * MS), done)
    }

    /**
     * render receives the moment the picture should appear, so it can be called before that
     * moment.
     */
    override fun render(index: Int, renderClockNanos: Long) { rendered += outputs.remove(index)!! to renderClockNanos / MS }
    override fun discard(index: Int) { discarded += outputs.remove(index)!! }
    override fun release() { generation++ }
}

class DelayedPresenterTest {
    private val host = FakeHost()
    private val decoder = FakeDecoder(host)
    private val store = SampleStore<String>()
    /**
     * The delay is 1 s.
     */
    private val presenter = DelayedPresenter(store, decoder, host, TickSpan(1_000 * MS))
    private var epoch = 0u

    init {
        decoder.presenter = presenter
        store.reset(RingBudget(1L shl 20, TickSpan(60_000 * MS)))
        epoch = store.beginEpoch("640x360#1")
    }

    /** Samples every 100 ms from [from] to [to], a keyframe each second. */
    private fun frames(from: Long, to: Long) {
        for (ms in from..to step 100) {
            // Each sample lasts 100 ms and is 10 bytes, and a keyframe falls on every whole
            // second.
            val meta = SampleMeta(Ticks(ms * MS), TickSpan(100 * MS), 10, ms % 1_000 == 0L, epoch, null)
            store.append(ByteBuffer.wrap(ByteArray(10)), meta)
        }
    }

    private fun startAt(ms: Long) {
        host.clock = Ticks(ms * MS)
        presenter.startIfNeeded()
        host.runTo(ms)
    }

    private fun counters() = presenter.counters().run { listOf(fed, rendered, late, droppedLate, seeks) }

    /**
     * Pairs each pts with pts + delay, its expected render time.
     */
    private fun dueAfter(delay: Long, vararg pts: Long) = pts.map { it to it + delay }

    @Test
    fun `starts from the keyframe before now minus the delay and renders each picture the delay late`() {
        frames(0, 2_000)
        startAt(2_500)
        // Pre-roll up to now - delay is discarded uncounted; later samples are fed 120 ms ahead.
        assertEquals((1_000L..1_600L step 100).toList(), decoder.queued)
        assertEquals((1_000L..1_400L step 100).toList(), decoder.discarded)
        host.runTo(3_050)
        assertEquals(dueAfter(1_000, 1_500, 1_600, 1_700, 1_800, 1_900, 2_000), decoder.rendered)
        // Fed 1000 through 2000 is 11; rendered 1500 through 2000 is 6; one seek.
        assertEquals(listOf(11L, 6, 0, 0, 1), counters())
        assertEquals(listOf("640x360#1"), decoder.configured)
    }

    @Test
    fun `a picture past its moment is shown within the tolerance and discarded beyond`() {
        frames(0, 900)
        decoder.latency = 150
        startAt(0)
        host.runTo(1_200)
        decoder.latency = 200
        host.runTo(2_200)
        assertEquals((0L..300L step 100).map { it to it + 1_000 }, decoder.rendered)
        assertEquals((400L..900L step 100).toList(), decoder.discarded)
        // Fed 120 ms ahead, a 150 ms decode comes out about 30 ms late, and those pictures are
        // shown. At 200 ms a picture is about 80 ms late and is dropped. All 10 count as late, 6
        // of them dropped.
        assertEquals(listOf(10L, 4, 10, 6, 1), counters())
    }

    @Test
    fun `a sample arriving after its moment is judged from when it was fed`() {
        presenter.setDelay(TickSpan.zero)
        frames(0, 200)
        decoder.latency = 10
        startAt(300)
        // 30 and 60 ms after their moment: both would be discarded if judged from it.
        host.runTo(330)
        frames(300, 300)
        host.runTo(460)
        frames(400, 400)
        host.runTo(500)
        assertEquals(listOf(300L to 335L, 400L to 465L), decoder.rendered)
        assertEquals(listOf(0L, 100, 200), decoder.discarded)
        // Fed counts the three pre-roll samples plus 300 and 400. Both of those are late, and
        // neither is dropped.
        assertEquals(listOf(5L, 2, 2, 0, 1), counters())
    }

    @Test
    fun `a delay change flushes and feeds again from the new seek point`() {
        frames(0, 3_000)
        startAt(3_000)
        presenter.setDelay(TickSpan(500 * MS))
        host.runTo(3_050)
        assertEquals(1, decoder.flushes)
        // 2100 is rendered by 3050 because render is handed its due time of 3100. After the
        // change, the target is 2500, reached from the keyframe at 2000.
        assertEquals(dueAfter(1_000, 2_000, 2_100) + dueAfter(500, 2_500, 2_600), decoder.rendered)
        // After the flush, 2000 through 2400 are pre-roll again.
        assertEquals((2_000L..2_400L step 100).toList(), decoder.discarded)
        assertEquals(2, presenter.counters().seeks)
    }

    @Test
    fun `a decoder failure configures again and starts after what was fed`() {
        frames(0, 3_000)
        decoder.failing = 1_300
        startAt(2_000)
        host.runTo(2_950)
        assertEquals(listOf("640x360#1", "640x360#1"), decoder.configured)
        // After 1300 fails, feeding resumes at the next keyframe, 2000, and 1400 through 1900 are
        // skipped.
        assertEquals(listOf(1_000L, 1_100, 1_200, 1_300, 2_000), decoder.queued)
        assertEquals(dueAfter(1_000, 1_000, 1_100, 1_200, 2_000), decoder.rendered)
    }

    @Test
    fun `a new epoch configures the decoder only when it does not accept its format`() {
        frames(0, 900)
        epoch = store.beginEpoch("640x360#2")
        frames(1_000, 1_900)
        epoch = store.beginEpoch("1280x720#3")
        frames(2_000, 2_900)
        startAt(1_000)
        host.runTo(4_000)
        // Epoch 2 keeps 640x360, so only the 1280x720 epoch configures again.
        assertEquals(listOf("640x360#1", "1280x720#3"), decoder.configured)
        assertEquals((0L..2_900L step 100).map { it to it + 1_000 }, decoder.rendered)
    }

    @Test
    fun `samples dropped by the budget before they were fed make it seek again`() {
        // A budget of 50 holds only a few of the 10-byte samples.
        store.reset(RingBudget(50, TickSpan(60_000 * MS)))
        epoch = store.beginEpoch("640x360#1")
        frames(0, 0)
        startAt(0)
        for (ms in 100L..1_900L step 100) {
            host.runTo(ms)
            frames(ms, ms)
        }
        host.runTo(1_950)
        // 0 and 100 were fed before the budget pushed them out, and the samples after them were
        // gone by their turn. So the presenter sought again and resumed at the keyframe at 1000.
        assertEquals(dueAfter(1_000, 0, 100, 1_000), decoder.rendered)
        assertEquals(2, presenter.counters().seeks)
    }
}
