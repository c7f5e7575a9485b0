package evvirel.videodelay.desktop.video

import evvirel.videodelay.desktop.platform.Log
import evvirel.videodelay.desktop.platform.SampleTiming
import evvirel.videodelay.domain.AnnexBScan
import evvirel.videodelay.domain.AssembledFrame
import evvirel.videodelay.domain.BufferOccupancy
import evvirel.videodelay.domain.CaptureProfile
import evvirel.videodelay.domain.ClockEstimate
import evvirel.videodelay.domain.ConsoleRingsPort
import evvirel.videodelay.domain.EmplacementID
import evvirel.videodelay.domain.OffsetSlew
import evvirel.videodelay.domain.Readiness
import evvirel.videodelay.domain.RingBudget
import evvirel.videodelay.domain.SampleMeta
import evvirel.videodelay.domain.SessionState
import evvirel.videodelay.domain.TickSpan
import evvirel.videodelay.domain.Ticks
import evvirel.videodelay.media.ParameterSets
import evvirel.videodelay.media.SampleStore

import java.nio.ByteBuffer

/**
 * The emplacement rings: receive into them, decode from them, show upright.
 *
 * All work for a ring happens under that ring's own lock, shared with the
 * receive thread that calls [append].
 */
class ConsoleRings(
    /**
     * Builds the decoder for a ring, so the caller owns which backing is used and
     * decoders are never shared across the surfaces.
     */
    private val makeDecoder: () -> H264Decoder,
    private val clock: () -> Ticks = SampleTiming::now,
    private val microseconds: () -> Long = SampleTiming::nowMicroseconds
) : ConsoleRingsPort {

    private class Feed(
        val id: EmplacementID,
    ) {
        val store = SampleStore<ParameterSets>()
        val orientation = FeedOrientation()
        val surface = EmplacementSurface(orientation)

        /** Installed by [open] and cleared by [close] and [shutdown]. */
        @Volatile var renderer: DelayedRenderer? = null

        /** Read by the render thread while [setDelay] writes it. */
        @Volatile var delay: TickSpan = SessionState.defaultDelay

        val scan = AnnexBScan()
        // 30 fps until [open] is told the real rate; the fields below are read and
        // written with the feed's lock held.
        var framesPerSecond = 30L
        var fingerprint: ULong? = null
        var epoch = 0u
        var hasFormat = false
        var slew = OffsetSlew()
        var offsetTarget: Long? = null
        var framesUnreadable = 0L
        var worstLagMicroseconds = 0L
        var isOpen = false
        var scratch = ByteArray(0)
    }

    private val feeds = EmplacementID.allCases.associateWith { Feed(it) }

    fun surface(emplacement: EmplacementID): EmplacementSurface = feeds.getValue(emplacement).surface

    // ─── Lifecycle ──────────────────────────────────────────────────────────────

    /** Arms a fresh, empty ring and decoder for one emplacement. */
    override fun open(emplacement: EmplacementID, budget: RingBudget, profile: CaptureProfile) {
        val feed = feeds.getValue(emplacement)

        // The decoder stops before the store is rebuilt.
        feed.renderer?.stop()
        feed.renderer = null
        // A new stream starts on a dark surface, not on the last picture of the one before, and
        // upright until its own source reports a rotation.
        feed.surface.clear()
        feed.surface.setRotation(0)

        synchronized(feed) {
            feed.isOpen = false
            feed.store.reset(budget)
            feed.fingerprint = null
            feed.hasFormat = false
            feed.epoch = 0u
            feed.slew = OffsetSlew()
            // Clamped nonzero: the frame duration division in [append] cannot fault on a bad report.
            feed.framesPerSecond = maxOf(1L, profile.framesPerSecond)
        }

        val renderer: DelayedRenderer
        try {
            renderer = DelayedRenderer(
                surface = feed.surface,
                store = feed.store,
                delay = feed.delay,
                label = emplacement.rawValue.toString(),
                makeDecoder = makeDecoder
            )
        } catch (failure: Throwable) {
            Log.e(TAG, "${emplacement.rawValue}: no decoder, the ring stays closed", failure)
            return
        }
        feed.renderer = renderer
        // The ring is marked open only after the renderer exists; if building it throws, isOpen
        // stays false and append drops everything.
        synchronized(feed) { feed.isOpen = true }
        Log.i(TAG, "${emplacement.rawValue}: ring open, ${renderer.decoderName}")
    }

    override fun close(emplacement: EmplacementID) {
        val feed = feeds.getValue(emplacement)

        // Stopped before the store is emptied, so the renderer does not read units being removed.
        feed.renderer?.stop()
        feed.renderer = null

        synchronized(feed) {
            feed.isOpen = false
            feed.fingerprint = null
            feed.hasFormat = false
            // The fingerprint is cleared along with the samples, so the next open's first
            // parameter sets are installed as a new epoch even if they match.
            feed.store.removeAll()
        }
    }

    /** Forgets the format so the next parameter sets start a new epoch. */
    override fun reset(emplacement: EmplacementID) {
        val feed = feeds.getValue(emplacement)
        // Only the fingerprint is cleared; hasFormat stays true, so frames keep being appended
        // under the old epoch until new parameter sets arrive.
        synchronized(feed) { feed.fingerprint = null }
    }

    /** Sets [emplacement]'s delay on the feed and on its renderer. */
    override fun setDelay(delay: TickSpan, emplacement: EmplacementID) {
        val feed = feeds.getValue(emplacement)
        // Kept on the feed as well, so a renderer built later by open starts with this delay.
        feed.delay = delay
        feed.renderer?.setDelay(delay)
    }

    /**
     * Sets what [emplacement]'s sensor stamps are shifted by.
     * The move onto it is made over coming frames rather than in one step (see
     * [OffsetSlew]); only the target is set here.
     */
    override fun setClockOffset(estimate: ClockEstimate, emplacement: EmplacementID) {
        val feed = feeds.getValue(emplacement)
        synchronized(feed) { feed.offsetTarget = estimate.offsetMicroseconds }
    }

    /** Turns [emplacement]'s picture by [degrees]. */
    override fun setRotation(degrees: Long, emplacement: EmplacementID) {
        feeds.getValue(emplacement).surface.setRotation(degrees)
    }

    // ─── Observation ────────────────────────────────────────────────────────────

    fun counters(emplacement: EmplacementID): String {
        val feed = feeds.getValue(emplacement)
        val unreadable = synchronized(feed) { feed.framesUnreadable }
        val store = feed.store.counters()
        // Read once: another thread may clear it.
        val renderer = feed.renderer
        val presented = renderer?.counters()
        return buildString {
            append("underruns=${store.underruns} unreadable=$unreadable shown=${feed.surface.shown}")
            if (presented != null) {
                append(" fed=${presented.fed} rendered=${presented.rendered} late=${presented.late} ")
                append("dropped=${presented.droppedLate} seeks=${presented.seeks}")
            }
        }
    }

    /**
     * The worst amount by which a frame arrived after its moment, since the last
     * read, in milliseconds, or 0 when nothing has arrived. Reading it clears it,
     * so the next reading only reflects what has arrived since.
     */
    fun takeArrivalLag(emplacement: EmplacementID): Long {
        val feed = feeds.getValue(emplacement)
        return synchronized(feed) {
            val microseconds = feed.worstLagMicroseconds
            feed.worstLagMicroseconds = 0
            // Integer division truncates: 1,999 µs reads as 1 ms. A negative lag, a frame stamped
            // ahead of now, never raises the stored worst above 0.
            microseconds / 1_000
        }
    }

    /** The ring's readiness at its current delay, right now. */
    fun snapshot(emplacement: EmplacementID): Readiness {
        val feed = feeds.getValue(emplacement)
        val delay = feed.delay
        // Occupancy is judged against the delay read once here, so a concurrent setDelay cannot
        // change it partway.
        return feed.store.withIndex { index -> BufferOccupancy.readiness(index, delay, clock()) }
    }

    /** Stops every ring's decoder. */
    fun shutdown() {
        for (feed in feeds.values) {
            // The rings stay open; later appends still reach the stores but no renderer starts
            // until open runs again.
            feed.renderer?.stop()
            feed.renderer = null
        }
    }

    // ─── Receive side ───────────────────────────────────────────────────────────

    /**
     * Appends one received access unit, or doesn't, if its ring is closed or it
     * arrives before the ring has a format.
     */
    fun append(emplacement: EmplacementID, frame: AssembledFrame, bytes: ByteBuffer) {
        val feed = feeds.getValue(emplacement)
        val byteCount = bytes.remaining()
        var renderer: DelayedRenderer? = null

        synchronized(feed) {
            // The ring may have been closed while this thread waited on the lock.
            if (!feed.isOpen) return
            if (!scanAndInstall(feed, frame.carriesParameterSets, bytes, byteCount)) {
                feed.framesUnreadable += 1
                // Logs the first nine unreadable frames and then every hundredth, so a broken
                // stream does not flood the log.
                if (feed.framesUnreadable < 10 || feed.framesUnreadable % 100 == 0L) {
                    Log.w(
                        TAG,
                        "unreadable frame on ${emplacement.rawValue}, keyframe " +
                            "${frame.isKeyframe}, ${feed.framesUnreadable} this session"
                    )
                }
                return
            }

            val offset = feed.offsetTarget ?: 0L
            val now = microseconds()
            val applied = feed.slew.applied(offset, now)
            // The stamp is moved onto the local clock by the slewed offset, not the raw target, so
            // a new clock estimate shifts presentation times gradually. With no estimate yet the
            // offset is zero.
            val ptsMicroseconds = frame.sensorMicroseconds - applied
            // Lag is now minus the frame's moment in microseconds; a frame stamped 40,000 µs ago
            // with nothing worse recorded makes this 40,000, read back as 40 ms.
            feed.worstLagMicroseconds = maxOf(
                feed.worstLagMicroseconds,
                now - ptsMicroseconds
            )

            val meta = SampleMeta(
                pts = Ticks(ptsMicroseconds * 1_000),
                duration = TickSpan(1_000_000_000 / feed.framesPerSecond),
                byteCount = byteCount,
                isKeyframe = frame.isKeyframe,
                epoch = feed.epoch,
                toneHz = null
            )
            // The renderer is captured under the lock and started after it is released, so
            // starting never runs while the receive thread holds the feed.
            renderer = feed.renderer
            feed.orientation.arrived(meta.pts)
            feed.store.append(unit = bytes, meta = meta)
        }
        // Only a keyframe starts the renderer, since decoding cannot begin on a frame that depends
        // on earlier ones.
        if (frame.isKeyframe) renderer?.startIfNeeded()
    }

    /**
     * Appends one locally produced access unit, the local counterpart of [append].
     * Keyframes are scanned for parameter sets.
     */
    fun appendLocal(
        emplacement: EmplacementID,
        unit: ByteArray,
        ptsMicroseconds: Long,
        isKeyframe: Boolean
    ) {
        val feed = feeds.getValue(emplacement)
        val bytes = ByteBuffer.wrap(unit)
        var renderer: DelayedRenderer? = null

        synchronized(feed) {
            // Closed rings drop the unit, the same as in append.
            if (!feed.isOpen) return
            // Only keyframes are scanned for parameter sets here; other units still need the
            // format installed earlier.
            if (!scanAndInstall(feed, isKeyframe, bytes, unit.size)) {
                feed.framesUnreadable += 1
                return
            }

            feed.worstLagMicroseconds =
                maxOf(feed.worstLagMicroseconds, microseconds() - ptsMicroseconds)

            val meta = SampleMeta(
                pts = Ticks(ptsMicroseconds * 1_000),
                duration = TickSpan(1_000_000_000 / feed.framesPerSecond),
                byteCount = unit.size,
                isKeyframe = isKeyframe,
                epoch = feed.epoch,
                toneHz = null
            )
            renderer = feed.renderer
            feed.orientation.arrived(meta.pts)
            feed.store.append(unit = bytes, meta = meta)
        }
        if (isKeyframe) renderer?.startIfNeeded()
    }

    /**
     * True when the unit can be decoded, which needs the parameter sets to have
     * arrived on a unit that carries them. Scans the ByteBuffer in place where it
     * can; copies the parameter-set NALs only when the fingerprint actually moves,
     * since this runs on every frame of the stream.
     */
    private fun scanAndInstall(
        feed: Feed,
        carriesParameterSets: Boolean,
        bytes: ByteBuffer,
        byteCount: Int,
    ): Boolean {
        // An empty unit is unreadable before any scan: there is nothing to find a slice or
        // parameter sets in.
        if (byteCount <= 0) return false

        // The in-place scan needs an array; a buffer without one is copied into the
        // feed's reused scratch buffer.
        val data: ByteArray
        val base: Int
        if (bytes.hasArray()) {
            data = bytes.array()
            base = bytes.arrayOffset() + bytes.position()
        } else {
            // The scratch buffer only grows, so after the largest unit so far no further
            // allocation happens; duplicate() reads without moving the caller's position, which
            // the store append still relies on.
            if (feed.scratch.size < byteCount) feed.scratch = ByteArray(byteCount)
            bytes.duplicate().get(feed.scratch, 0, byteCount)
            data = feed.scratch
            base = 0
        }
        if (!feed.scan.scan(data, base, byteCount)) return false
        if (feed.scan.firstVCLIndex == null) return false

        if (carriesParameterSets) {
            val next = feed.scan.parameterSetFingerprint(data, base, byteCount)
            val sps = feed.scan.spsIndex
            val pps = feed.scan.ppsIndex
            // Parameter sets identical to the installed ones keep the current epoch, so a keyframe
            // repeating its SPS and PPS does not force the decoder to reconfigure.
            if (next != null && next != feed.fingerprint && sps != null && pps != null) {
                val fresh = ParameterSets(
                    sps = data.copyOfRange(
                        feed.scan.offset(sps),
                        feed.scan.offset(sps) + feed.scan.byteCount(sps)
                    ),
                    pps = data.copyOfRange(
                        feed.scan.offset(pps),
                        feed.scan.offset(pps) + feed.scan.byteCount(pps)
                    )
                )
                feed.fingerprint = next
                feed.epoch = feed.store.beginEpoch(fresh)
                feed.hasFormat = true
                Log.i(TAG, "${feed.id.rawValue}: format epoch ${feed.epoch}")
            }
        }

        // A unit with a slice but no format yet is refused, so the ring never holds frames the
        // decoder has no parameter sets for.
        return feed.hasFormat
    }

    private companion object {
        const val TAG = "rings"
    }
}
