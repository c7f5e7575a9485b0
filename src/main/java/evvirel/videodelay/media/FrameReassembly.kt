package evvirel.videodelay.media

import evvirel.videodelay.domain.AssembledFrame
import evvirel.videodelay.domain.EmplacementID
import evvirel.videodelay.domain.MediaDatagramHeader
import evvirel.videodelay.domain.TickSpan
import evvirel.videodelay.domain.Ticks
import java.nio.ByteBuffer

/**
 * Joins each emplacement's media fragments back into frames (one Annex B access unit each) and keeps the figures of
 * its stream.
 *
 * Frames are handed to [deliver] in frame-number order, each as soon as its last fragment lands: when a frame completes,
 * every earlier frame not yet delivered is given up and counted lost, and its late fragments are ignored. A gap in the
 * datagram sequence counts the datagrams missing (a datagram arriving after a later one is not uncounted). Frame and
 * sequence numbers wrap, and are compared as such.
 *
 * Thread-safe: the receive thread records while the link reads [health]; [deliver] is called outside the lock, on the
 * recording thread.
 */
class FrameReassembly(private val deliver: (EmplacementID, AssembledFrame, ByteBuffer) -> Unit) {
    /** One emplacement's media figures: the rate over the last second, losses and refusals over the last minute. */
    class Health(val bitsPerSecond: Long, val framesLost: Long, val datagramsLost: Long, val datagramsRefused: Long, val lastFrame: Ticks?)

    /** Counts stamped with their time, summed over the last [span]. */
    private class Tally(private val span: TickSpan) {
        /**
         * The two deques run in step, oldest first; [sum] drops from the front only, so stamps
         * must be added in non-decreasing time.
         */
        private val times = ArrayDeque<Ticks>()
        private val counts = ArrayDeque<Long>()
        private var total = 0L

        fun add(now: Ticks, count: Long) {
            times.addLast(now)
            counts.addLast(count)
            total += count
        }

        fun sum(now: Ticks): Long {
            // An entry exactly [span] old drops out: with a one-second span, bytes stamped at 0 s
            // are no longer counted by a sum at 1 s.
            while (times.isNotEmpty() && now - times.first() >= span) {
                times.removeFirst()
                total -= counts.removeFirst()
            }
            return total
        }
    }

    /** A frame whose fragments are still coming, described by the header of the first one to land. */
    private class Partial(val header: MediaDatagramHeader) {
        val fragments = arrayOfNulls<ByteArray>(header.fragmentCount)
        var received = 0
        var byteCount = 0
    }

    private class Stream {
        val partials = HashMap<UInt, Partial>()
        var lastDelivered: UInt? = null
        var lastSequence: UInt? = null
        var lastFrame: Ticks? = null
        val bytes = Tally(second)
        val framesLost = Tally(minute)
        val datagramsLost = Tally(minute)
        val refused = Tally(minute)
    }

    private val streams = HashMap<EmplacementID, Stream>()

    /** Takes one authentic fragment of [emplacement]'s stream, received at [now]. */
    fun record(emplacement: EmplacementID, header: MediaDatagramHeader, plaintext: ByteArray, now: Ticks) {
        // Only the bookkeeping holds the lock; [deliver] runs after it is released, so a slow
        // consumer never holds up [health] or other records.
        val complete = synchronized(streams) {
            val stream = streams.getOrPut(emplacement) { Stream() }
            stream.bytes.add(now, plaintext.size.toLong())
            stream.sequenced(header.sequence, now)
            stream.joined(header, plaintext, now)
        } ?: return
        // The array is new for each frame, so wrapping it shares it with no one else here.
        deliver(emplacement, complete.first, ByteBuffer.wrap(complete.second))
    }

    /** Counts one refused datagram (no key, or a failed tag). */
    fun refused(emplacement: EmplacementID, now: Ticks) {
        synchronized(streams) { streams.getOrPut(emplacement) { Stream() }.refused.add(now, 1) }
    }

    /** Forgets [emplacement]'s partial frames and figures. */
    fun close(emplacement: EmplacementID) {
        synchronized(streams) { streams.remove(emplacement) }
    }

    fun health(emplacement: EmplacementID, now: Ticks): Health = synchronized(streams) {
        // An emplacement never heard from, or closed, reads as all zeros with no last frame.
        val stream = streams[emplacement] ?: return Health(0, 0, 0, 0, null)
        Health(
            bitsPerSecond = stream.bytes.sum(now) * 8,
            framesLost = stream.framesLost.sum(now),
            datagramsLost = stream.datagramsLost.sum(now),
            datagramsRefused = stream.refused.sum(now),
            lastFrame = stream.lastFrame,
        )
    }

    private fun Stream.sequenced(sequence: UInt, now: Ticks) {
        val last = lastSequence
        // The wrapped difference as a signed step: last 0xFFFFFFFF and now 1 gives 2, one datagram
        // lost. A repeat or an older datagram gives 0 or less, counts nothing and leaves
        // [lastSequence] alone.
        val step = if (last == null) 1 else (sequence - last).toInt()
        if (step > 1) datagramsLost.add(now, step - 1L)
        if (step > 0) lastSequence = sequence
    }

    /** Files the fragment; returns the frame and its bytes when this fragment completed it. */
    private fun Stream.joined(header: MediaDatagramHeader, plaintext: ByteArray, now: Ticks): Pair<AssembledFrame, ByteArray>? {
        val number = header.frameNumber
        val index = header.fragmentIndex
        // An index past the count is dropped before any partial frame is made for it.
        if (index >= header.fragmentCount) return null
        // A fragment of a frame delivered or given up comes too late.
        lastDelivered?.let { if ((number - it).toInt() <= 0) return null }
        val partial = partials.getOrPut(number) { Partial(header) }
        // A fragment whose count disagrees with the first header, or a repeated index, is dropped
        // uncounted, so [received] counts distinct fragments only.
        if (partial.fragments.size != header.fragmentCount || partial.fragments[index] != null) return null
        partial.fragments[index] = plaintext
        partial.received += 1
        partial.byteCount += plaintext.size
        if (partial.received < partial.fragments.size) {
            // A stream where nothing ever completes must not pile up partial frames: the oldest goes, and is counted
            // lost with the others once a later frame completes.
            if (partials.size > MAX_PARTIALS) partials.remove(partials.keys.minBy { (it - number).toInt() })
            return null
        }

        // Every frame between the last delivered and this one is lost, whether partly seen or not at all.
        val last = lastDelivered
        // With frame 10 last delivered, completing 13 loses 2 (11 and 12). Before any delivery,
        // only older partial frames actually seen are counted.
        val skipped = if (last != null) (number - last).toLong() - 1 else partials.keys.count { (it - number).toInt() < 0 }.toLong()
        if (skipped > 0) framesLost.add(now, skipped)
        // This frame's partial and every older one go; later ones keep filling.
        partials.keys.removeAll { (it - number).toInt() <= 0 }
        lastDelivered = number
        lastFrame = now

        // Every slot is filled here: [received] reached the count, and repeated indices were
        // refused.
        val unit = ByteArray(partial.byteCount)
        var at = 0
        for (fragment in partial.fragments) {
            fragment!!.copyInto(unit, at)
            at += fragment.size
        }
        val first = partial.header
        // Flags and sensor time come from the first fragment to land, which need not be index 0.
        return AssembledFrame(first.isKeyframe, first.carriesParameterSets, first.sensorMicroseconds) to unit
    }

    private companion object {
        val second = TickSpan.seconds(1.0)
        val minute = TickSpan.seconds(60.0)

        /** Frames in progress at once; a healthy stream has one or two. */
        const val MAX_PARTIALS = 64
    }
}
