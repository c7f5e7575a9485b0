package evvirel.videodelay.domain

/** How much a delay ring may hold: at most [maxBytes] of samples, and at most [span] of time. */
data class RingBudget(val maxBytes: Long, val span: TickSpan) {
    /**
     * Example: 8,000,000 bit/s over 10 s gives 1,000,000 B/s × 10 × 1.5 = 15,000,000 bytes.
     * Anything below 4 MiB is raised to 4 MiB.
     */
    companion object {
        /** Room for [span] of [profile]'s stream, with half as much again for bursts. */
        fun covering(span: TickSpan, profile: CaptureProfile): RingBudget =
            RingBudget((profile.bitrate / 8 * span.seconds * 1.5).toLong().coerceAtLeast(4L shl 20), span)
    }
}
