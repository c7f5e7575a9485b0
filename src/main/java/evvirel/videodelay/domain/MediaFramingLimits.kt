package evvirel.videodelay.domain

/** The sizes the media path is built for. */
data class MediaFramingLimits(
    /** The largest encoded frame (access unit) the console takes. */
    val maxFrameBytes: Long,
) {
    companion object {
        /**
         * 2 shl 20 = 2,097,152 bytes (2 MiB).
         */
        val standard = MediaFramingLimits(maxFrameBytes = 2L shl 20)
    }
}
