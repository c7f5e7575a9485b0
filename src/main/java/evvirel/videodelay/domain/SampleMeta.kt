package evvirel.videodelay.domain

/** What the ring knows of one encoded sample. */
data class SampleMeta(
    /** When the sample was filmed, on the console's monotonic clock. */
    val pts: Ticks,
    val duration: TickSpan,
    val byteCount: Int,
    val isKeyframe: Boolean,
    /** The format epoch the sample belongs to (see `SampleStore.beginEpoch`). */
    val epoch: UInt,
    val toneHz: Double?,
)
