package evvirel.videodelay.domain

/** What a camera is asked to capture and encode. */
data class CaptureProfile(
    val width: Long,
    val height: Long,
    val framesPerSecond: Long,
    /** Bits per second. */
    val bitrate: Long,
    val keyframeInterval: TickSpan,
) {
    companion object {
        /**
         * Sensor profiles are capped at this size and rate, lowered to what their caps allow.
         */
        val standard = CaptureProfile(1280, 720, 30, 4_000_000, TickSpan.seconds(2.0))
    }
}

/** The capture a sensor is told to run, carried by its WELCOME. */
data class StartSpec(val profile: CaptureProfile)
