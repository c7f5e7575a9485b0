package evvirel.videodelay.desktop.video

import evvirel.videodelay.domain.Ticks

/**
 * Orientation of a feed, kept as a timeline of rotation changes. Each change is
 * stamped with the presentation time of the first frame that arrived after it,
 * so the rotation a frame should be shown with can be looked up from that
 * frame's own timestamp instead of being taken from the latest report.
 */
class FeedOrientation {
    private val lock = Any()
    private var current = 0
    private val marks = ArrayDeque<Mark>()

    private class Mark(val at: Ticks, val rotation: Int)

    /** The most recently reported rotation, in degrees. */
    val reported: Int get() = synchronized(lock) { current }

    /** Records a rotation reported by the source, normalised into 0 until 360 degrees. */
    fun report(degrees: Long) = synchronized(lock) { current = normalised(degrees) }

    /**
     * Marks the arrival of a frame. [pts] is the frame's presentation time on
     * the feed clock. A new mark is recorded only when the current rotation
     * differs from the last mark, and the oldest marks are dropped once more
     * than [CAPACITY] are held.
     */
    fun arrived(pts: Ticks) = synchronized(lock) {
        val last = marks.lastOrNull()
        // Consecutive frames at the same rotation add nothing, so the deque holds change points
        // only.
        if (last == null || last.rotation != current) {
            marks.addLast(Mark(pts, current))
            // Dropping the oldest marks only loses history for frames older than the kept window;
            // those fall back to the earliest remaining mark.
            while (marks.size > CAPACITY) marks.removeFirst()
        }
    }

    /**
     * The rotation to show a frame at [shown] with: the last mark at or before
     * it, or the earliest mark when [shown] precedes them all. With no timing
     * information or no marks the current value is used.
     */
    fun rotation(shown: Ticks?): Int = synchronized(lock) {
        if (shown == null || marks.isEmpty()) return current
        // Marks are appended in arrival order, so the last one at or before [shown] is the
        // rotation in force when that frame arrived.
        val mark = marks.lastOrNull { it.at <= shown }
        mark?.rotation ?: marks.first().rotation
    }

    companion object {
        private const val CAPACITY = 32

        /**
         * Kotlin's % keeps the sign of the dividend, so adding 360 and reducing again maps
         * negatives into range: -90 gives -90 + 360 = 270, and 450 gives 90.
         */
        fun normalised(degrees: Long): Int =
            (((degrees % 360) + 360) % 360).toInt()
    }
}
