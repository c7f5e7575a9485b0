package evvirel.videodelay.desktop.camera

import evvirel.videodelay.desktop.platform.Os
import evvirel.videodelay.domain.CaptureProfile
import org.bytedeco.ffmpeg.global.avutil

/** Which ffmpeg encoders to try per platform, and with what options. */
object EncoderChoice {
    /** Encoders that are never used. */
    val forbidden: Set<String> = setOf("libx264", "libx264rgb")

    /** An encoder name and the options to open it with. */
    data class Candidate(val encoder: String, val options: Map<String, String>) {
        override fun toString(): String =
            if (options.isEmpty()) encoder else "$encoder$options"
    }

    // Live settings for h264_mf: conferencing scenario with constant bit rate.
    private val liveMf = mapOf(
        "scenario" to "video_conference",
        "rate_control" to "cbr",
    )

    // Live settings for OpenH264: no skipped frames, bit-rate rate control.
    private val liveOpenH264 = mapOf(
        "allow_skip_frames" to "0",
        "rc_mode" to "bitrate",
    )

    /** The order per platform: hardware before software. */
    fun candidates(os: Os): List<Candidate> = when (os) {
        Os.macOS -> listOf(
            Candidate("h264_videotoolbox", mapOf("realtime" to "1", "allow_sw" to "1")),
            Candidate("libopenh264", liveOpenH264),
        )
        // Hardware h264_mf is tried first, then h264_mf without the hardware flag, then OpenH264.
        Os.windows -> listOf(
            Candidate("h264_mf", mapOf("hw_encoding" to "1") + liveMf),
            Candidate("h264_mf", liveMf),
            Candidate("libopenh264", liveOpenH264),
        )
        Os.linux -> listOf(Candidate("libopenh264", liveOpenH264))
    }

    /** The input pixel format (AVPixelFormat) for the encoder: 0 is yuv420p, 23 is nv12. */
    fun pixelFormat(encoder: String): Int =
        if (encoder == "libopenh264") {
            // OpenH264 takes yuv420p; every other encoder here gets nv12.
            avutil.AV_PIX_FMT_YUV420P
        } else {
            avutil.AV_PIX_FMT_NV12
        }

    // Keeps the source aspect and scales down only when the source is taller than the
    // profile; both sides come out even.
    fun encodedSize(width: Int, height: Int, profile: CaptureProfile): Pair<Int, Int> =
        if (width > 0 && height > 0) {
            // A profile height below 2 is raised to 2 so the scaled size never reaches zero.
            val maxHeight = profile.height.toInt().coerceAtLeast(2)
            if (height <= maxHeight) {
                // A source no taller than the profile is never scaled up, only made even.
                even(width) to even(height)
            } else {
                // Width scales with height, e.g. 1920x1080 into a 720 profile gives 1280x720; the
                // Long product keeps width times height from overflowing.
                even((width.toLong() * maxHeight / height).toInt()) to even(maxHeight)
            }
        } else {
            // Without a source size, the profile's size rounded down to even.
            even(profile.width.toInt()) to even(profile.height.toInt())
        }

    /**
     * Clearing the low bit rounds down to even, e.g. 1281 becomes 1280; the floor of 2 keeps both
     * sides positive.
     */
    private fun even(value: Int): Int = (value and 1.inv()).coerceAtLeast(2)
}
