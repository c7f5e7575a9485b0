package evvirel.videodelay.domain

import java.util.Locale

/** What a delay ring holds, as [BufferOccupancy] reads it (see `SampleStore.withIndex`). */
interface RingIndex {
    /** The presentation time of the earliest keyframe held, or null when none is. */
    val firstKeyframe: Ticks?

    /** The presentation time of the latest keyframe at or before [at], or null when none is. */
    fun keyframeAtOrBefore(at: Ticks): Ticks?
}

/**
 * Whether a ring can show a picture its delay late right now. `buffered` is how far back the
 * ring's earliest keyframe reaches from now.
 */
sealed interface Readiness {
    /** No keyframe held: nothing can be decoded yet. */
    data object empty : Readiness

    /** Keyframes are held, but none is old enough yet for [needed] (the delay). */
    data class filling(val buffered: TickSpan, val needed: TickSpan) : Readiness {
        /**
         * Locale.ROOT keeps the decimal point a '.' whatever the device's language.
         */
        override fun toString() = "filling %.1f/%.1fs".format(Locale.ROOT, buffered.seconds, needed.seconds)
    }

    /** A keyframe at or before now minus the delay is held, so decoding can start there. */
    data class ready(val buffered: TickSpan) : Readiness {
        override fun toString() = "ready %.1fs".format(Locale.ROOT, buffered.seconds)
    }
}

/** Judges a ring's [Readiness] against a delay. */
object BufferOccupancy {
    fun readiness(index: RingIndex, delay: TickSpan, now: Ticks): Readiness {
        // An empty ring is reported as such, whatever the delay.
        val first = index.firstKeyframe ?: return Readiness.empty
        // A keyframe stamped ahead of now (a clock offset still settling) has buffered nothing.
        val buffered = maxOf(TickSpan.zero, now - first)
        // For example, with a 5 s delay at now = 100 s, a keyframe at or before 95 s makes the
        // ring ready.
        return if (index.keyframeAtOrBefore(now - delay) != null) {
            Readiness.ready(buffered)
        } else {
            Readiness.filling(buffered, delay)
        }
    }
}
