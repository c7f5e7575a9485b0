/*
 * Captures one camera on its own thread. The thread opens the device's FFmpeg input format, trying
 * the profile's size and rate before falling back, then decodes the best video stream. Each
 * decoded frame goes with a clock timestamp to an H264CameraEncoder, whose pictures reach the
 * sink. stop only raises a volatile flag, which the open attempts, the read and decode loops, the
 * encoder callback and report all check, and awaitStopped joins the thread for a bounded time.
 * When run ends, its packet, frame, decoder, encoder and input are released in a finally.
 */
package evvirel.videodelay.desktop.camera

import evvirel.videodelay.desktop.platform.Log
import evvirel.videodelay.domain.CaptureProfile
import org.bytedeco.ffmpeg.avcodec.AVCodec
import org.bytedeco.ffmpeg.avcodec.AVCodecContext
import org.bytedeco.ffmpeg.avformat.AVFormatContext
import org.bytedeco.ffmpeg.avformat.AVInputFormat
import org.bytedeco.ffmpeg.avutil.AVDictionary
import org.bytedeco.ffmpeg.global.avcodec
import org.bytedeco.ffmpeg.global.avformat
import org.bytedeco.ffmpeg.global.avutil

/**
 * A camera, read through the FFmpeg input device that belongs to this
 * operating system, decoded and handed to the H.264 encoder.
 */
internal class FfmpegCameraSource(
    private val device: CameraDevice,
    private val profile: CaptureProfile,
    private val sink: CameraSink,
    private val clock: () -> Long,
) : CameraSource {

    /**
     * stop writes this flag on the caller's thread and the camera thread reads it, hence volatile;
     * nothing here resets it.
     */
    @Volatile private var stopping = false
    private var thread: Thread? = null

    override fun start() {
        thread = Thread({ run() }, "videodelay-camera").apply {
            // As a daemon, a capture that is never stopped does not keep the JVM alive.
            isDaemon = true
            start()
        }
    }

    override fun stop() {
        // There is no interrupt: the thread sees the flag only between reads and frames, so a
        // blocking av_read_frame delays its exit.
        stopping = true
    }

    override fun awaitStopped(millis: Long) {
        // A thread that was never started returns at once, and an interruption of the join is
        // swallowed by runCatching.
        runCatching { thread?.join(millis) }
    }

    private fun run() {
        FfmpegDevices.register()

        val input = avformat.av_find_input_format(device.format)
        if (input == null) {
            report("no ${device.format} input in this FFmpeg")
            return
        }

        // open also returns null when stop arrives between attempts; report then stays silent.
        val formatContext = open(input) ?: run {
            report("${device.format} refused ${device.url}")
            return
        }

        // Once stopping is set, encoded pictures are dropped, so the sink gets nothing after stop.
        val encoder: H264CameraEncoder = H264CameraEncoder(profile) { data, pts, key ->
            if (!stopping) sink.picture(data, pts, key)
        }

        val packet = avcodec.av_packet_alloc()
        val decoded = avutil.av_frame_alloc()
        var decoder: AVCodecContext? = null
        try {
            // Every early return from here on still passes through the outer finally; report
            // returns Unit, which is what lets `return report(...)` compile.
            if (avformat.avformat_find_stream_info(formatContext, null as AVDictionary?) < 0) return report("no stream information")

            val stream = avformat.av_find_best_stream(formatContext, avutil.AVMEDIA_TYPE_VIDEO, -1, -1, null as AVCodec?, 0)
            if (stream < 0) return report("no video stream")

            val parameters = formatContext.streams(stream).codecpar()
            val codec = avcodec.avcodec_find_decoder(parameters.codec_id())
            if (codec == null) return report("no decoder for codec ${parameters.codec_id()}")

            decoder = avcodec.avcodec_alloc_context3(codec)
            avcodec.avcodec_parameters_to_context(decoder, parameters)
            if (avcodec.avcodec_open2(decoder, codec, null as AVDictionary?) < 0) {
                return report("the device's ${codec.name().string} would not decode")
            }
            Log.i(TAG, "${device.name}: ${parameters.width()}x${parameters.height()} ${codec.name().string}")

            // EAGAIN means nothing is ready yet: wait briefly and read again.
            val again = avutil.AVERROR_EAGAIN()
            while (!stopping) {
                val read = avformat.av_read_frame(formatContext, packet)
                if (read == again) {
                    Thread.sleep(2)
                    continue
                }
                // Any negative result other than EAGAIN, end of input included, ends the capture
                // as a reported failure.
                if (read < 0) return report("read error $read")

                // Every picture from this packet carries the time it was read.
                val pts = clock()
                try {
                    // The continue still runs the inner finally, so packets from other streams are
                    // unreferenced too; a packet the decoder rejects is skipped without ending
                    // capture.
                    if (packet.stream_index() != stream) continue
                    if (avcodec.avcodec_send_packet(decoder, packet) < 0) continue

                    // One packet can yield zero or more frames; the loop drains them until receive
                    // returns anything but 0.
                    while (avcodec.avcodec_receive_frame(decoder, decoded) == 0) {
                        if (stopping) return
                        if (!encoder.encode(decoded, pts)) {
                            report("no H.264 encoder")
                            return
                        }
                        // Unreferencing frees the frame's buffers so the same AVFrame can take the
                        // next decoded picture.
                        avutil.av_frame_unref(decoded)
                    }
                } finally {
                    avcodec.av_packet_unref(packet)
                }
            }
        } finally {
            avutil.av_frame_free(decoded)
            avcodec.av_packet_free(packet)
            decoder?.let { avcodec.avcodec_free_context(it) }
            encoder.close()
            avformat.avformat_close_input(formatContext)
        }
    }

    private fun open(input: AVInputFormat): AVFormatContext? {
        /**
         * Size and rate first, then only the rate, then whatever the device
         * offers by itself.
         */
        val size = "${profile.width}x${profile.height}"
        val rate = "${profile.framesPerSecond}"
        // A profile of 1280x720 at 30 gives {video_size=1280x720, framerate=30}, then
        // {framerate=30}, then {} with no options of its own.
        val modes: List<Map<String, String>> = listOf(
            mapOf("video_size" to size, "framerate" to rate),
            mapOf("framerate" to rate),
            emptyMap(),
        )

        // The first mode that opens wins; `return null` inside the lambda returns from open
        // itself, which abandons the remaining modes once stopping is set.
        return modes.firstNotNullOfOrNull { wanted ->
            if (stopping) return null

            val context = avformat.avformat_alloc_context()
            val options = AVDictionary(null).also { dictionary ->
                wanted.forEach { (key, value) -> avutil.av_dict_set(dictionary, key, value, 0) }

                // A larger real-time buffer for the capture.
                avutil.av_dict_set(dictionary, "rtbufsize", "16M", 0)
            }

            val status = avformat.avformat_open_input(context, device.url, input, options)
            // The options are freed right after the attempt, whether it succeeded or failed.
            avutil.av_dict_free(options)

            if (status >= 0) context
            else {
                Log.w(TAG, "${device.name}: $wanted refused ($status)")
                null
            }
        }
    }

    private fun report(reason: String) {
        // A failure that follows a stop, such as a read broken by closing, is not passed to the
        // sink.
        if (stopping) return
        Log.w(TAG, "${device.name}: $reason")
        sink.failed(reason)
    }

    private companion object {
        const val TAG = "camera"
    }
}
