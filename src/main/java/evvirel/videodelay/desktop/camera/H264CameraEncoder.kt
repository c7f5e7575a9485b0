/*
 * Turns decoded camera frames into H.264 packets. On the first frame, or when the input size or
 * pixel format changes, encode opens the first candidate encoder libavcodec accepts. Each frame is
 * then scaled with swscale into one reused frame, sent to the encoder, and every ready packet is
 * drained to the output callback after passing through a ParameterSetKeeper seeded from the
 * encoder's extradata. The encoder context, scaler and converted buffer are built together in open
 * and freed together in release; close also frees the frame and packet, after which encode returns
 * false.
 */
package evvirel.videodelay.desktop.camera

import evvirel.videodelay.desktop.platform.Log
import evvirel.videodelay.desktop.platform.Os
import evvirel.videodelay.domain.CaptureProfile
import org.bytedeco.ffmpeg.avcodec.AVCodecContext
import org.bytedeco.ffmpeg.avcodec.AVPacket
import org.bytedeco.ffmpeg.avutil.AVDictionary
import org.bytedeco.ffmpeg.avutil.AVFrame
import org.bytedeco.ffmpeg.global.avcodec
import org.bytedeco.ffmpeg.global.avutil
import org.bytedeco.ffmpeg.global.swscale
import org.bytedeco.ffmpeg.swscale.SwsContext
import org.bytedeco.javacpp.DoublePointer

/**
 * Recompresses camera frames to H.264 through libavcodec, refusing any encoder on the forbidden list.
 */
internal class H264CameraEncoder(
    private val profile: CaptureProfile,
    private val candidates: List<EncoderChoice.Candidate> = EncoderChoice.candidates(Os.current),
    private val output: (bytes: ByteArray, ptsMicros: Long, key: Boolean) -> Unit,
) : AutoCloseable {

    /**
     * Set only by a successful open, together with scaler, and cleared together with it in
     * release.
     */
    private var context: AVCodecContext? = null
    private var scaler: SwsContext? = null
    private val converted: AVFrame = avutil.av_frame_alloc()
    private val packet: AVPacket = avcodec.av_packet_alloc()
    private val keeper = ParameterSetKeeper()
    /**
     * Size and pixel format of the source frames the open encoder was built for; any change
     * reopens it.
     */
    private var inputWidth = 0
    private var inputHeight = 0
    private var inputFormat = -1
    private var closed = false

    /** The encoder that actually opened, once one has. */
    var name: String? = null
        private set

    init {
        // Runs before any frame is encoded, so a forbidden entry fails construction with
        // IllegalArgumentException.
        require(candidates.none { it.encoder in EncoderChoice.forbidden }) { "a GPL encoder on the list" }
    }

    /** @return false once closed or when no encoder could be opened for the frame. */
    fun encode(picture: AVFrame, ptsMicroseconds: Long): Boolean {
        if (closed) return false
        // A missing context also covers the case where an earlier open failed, so every frame
        // retries opening.
        if (context == null || picture.width() != inputWidth ||
            picture.height() != inputHeight || picture.format() != inputFormat
        ) {
            if (!open(picture.width(), picture.height(), picture.format())) return false
        }
        val ctx = context ?: return false

        // The encoder may still hold the previous buffer; a frame that cannot get a writable one
        // is dropped, but true is returned because the encoder stays open.
        if (avutil.av_frame_make_writable(converted) < 0) return true
        val rows = swscale.sws_scale(
            scaler,
            picture.data(),
            picture.linesize(),
            0,
            picture.height(),
            converted.data(),
            converted.linesize(),
        )
        if (rows <= 0) return true // a bad frame is dropped, never fatal
        // The pts stays in microseconds because open sets the time base to 1/1_000_000.
        converted.pts(ptsMicroseconds)

        // A rejected frame is dropped, and draining runs only after a successful send.
        if (avcodec.avcodec_send_frame(ctx, converted) < 0) return true
        drain(ctx)
        return true
    }

    private fun drain(ctx: AVCodecContext) {
        // A return of 0 means a packet is ready; any other code, such as one asking for more
        // input, ends the loop.
        while (avcodec.avcodec_receive_packet(ctx, packet) == 0) {
            val size = packet.size()
            if (size > 0) {
                val bytes = ByteArray(size)
                packet.data().position(0).get(bytes)
                // The packet is treated as key if either libavcodec flags it or a scan of its
                // Annex B units finds a keyframe.
                val key = packet.flags() and avcodec.AV_PKT_FLAG_KEY != 0 || AnnexBUnits.isKeyframe(bytes)
                output(keeper.complete(bytes, key), packet.pts(), key)
            }
            // Unreferencing frees the payload so the same packet can be reused on the next
            // receive.
            avcodec.av_packet_unref(packet)
        }
    }

    private fun open(width: Int, height: Int, format: Int): Boolean {
        // The old encoder, scaler and buffer are dropped first, so a failed open leaves no
        // encoder.
        release()
        val (targetWidth, targetHeight) = EncoderChoice.encodedSize(width, height, profile)
        // A zero rate is raised to at least 1 fps.
        val fps = profile.framesPerSecond.toInt().coerceAtLeast(1)

        // Each candidate is tried once with its options and once without.
        val attempts = candidates.flatMap { listOf(it, EncoderChoice.Candidate(it.encoder, emptyMap())) }.distinct()
        // Attempts run in list order, and the first encoder that opens wins.
        for (candidate in attempts) {
            val codec = avcodec.avcodec_find_encoder_by_name(candidate.encoder) ?: continue
            val ctx = avcodec.avcodec_alloc_context3(codec) ?: continue
            val pixelFormat = EncoderChoice.pixelFormat(candidate.encoder)
            ctx.width(targetWidth)
            ctx.height(targetHeight)
            ctx.pix_fmt(pixelFormat)
            ctx.time_base(avutil.av_make_q(1, 1_000_000))
            ctx.framerate(avutil.av_make_q(fps, 1))
            ctx.bit_rate(profile.bitrate)
            ctx.rc_max_rate(profile.bitrate)
            // For example, 30 fps with a keyframe interval of 2 seconds gives a group of 60
            // frames; the minimum is 1.
            ctx.gop_size((fps * profile.keyframeInterval.seconds).toInt().coerceAtLeast(1))
            // With no B-frames, packets come out in presentation order and need no reordering
            // delay.
            ctx.max_b_frames(0)
            // Ask the encoder not to hold frames back.
            ctx.flags(ctx.flags() or avcodec.AV_CODEC_FLAG_LOW_DELAY)

            val dictionary = AVDictionary(null)
            for ((key, value) in candidate.options) avutil.av_dict_set(dictionary, key, value, 0)
            // The dictionary is freed after the open whether or not the open succeeded.
            val opened = avcodec.avcodec_open2(ctx, codec, dictionary)
            avutil.av_dict_free(dictionary)
            if (opened < 0) {
                Log.w(TAG, "$candidate refused ${targetWidth}x$targetHeight@$fps ($opened)")
                avcodec.avcodec_free_context(ctx)
                continue
            }

            // Seed the parameter sets from the encoder's extradata.
            if (ctx.extradata_size() > 0) {
                val bytes = ByteArray(ctx.extradata_size())
                ctx.extradata().position(0).get(bytes)
                keeper.seed(bytes)
            }

            converted.format(pixelFormat)
            converted.width(targetWidth)
            converted.height(targetHeight)
            // Buffer or scaler failures return false at once instead of trying the next candidate.
            if (avutil.av_frame_get_buffer(converted, 0) < 0) {
                avcodec.avcodec_free_context(ctx)
                return false
            }

            // Maps the source size and format to the target size and the encoder's pixel format,
            // using bilinear filtering.
            scaler = swscale.sws_getContext(
                width,
                height,
                format,
                targetWidth,
                targetHeight,
                pixelFormat,
                swscale.SWS_BILINEAR,
                null,
                null,
                null as DoublePointer?,
            )
            if (scaler == null) {
                avcodec.avcodec_free_context(ctx)
                return false
            }

            // State is committed only after the context, buffer and scaler all exist.
            context = ctx
            name = candidate.toString()
            inputWidth = width
            inputHeight = height
            inputFormat = format
            Log.i(TAG, "$candidate, ${width}x$height in, ${targetWidth}x$targetHeight@$fps out, ${profile.bitrate / 1000} kb/s")
            return true
        }
        Log.e(TAG, "no H.264 encoder opened among $candidates")
        return false
    }

    private fun release() {
        context?.let { avcodec.avcodec_free_context(it) }
        context = null
        scaler?.let { swscale.sws_freeContext(it) }
        scaler = null
        // Freeing the buffer lets the next open allocate one sized for the new target.
        avutil.av_frame_unref(converted)
        name = null
    }

    override fun close() {
        // Repeated calls do nothing, so the frame and packet are freed only once.
        if (closed) return
        closed = true
        release()
        avutil.av_frame_free(converted)
        avcodec.av_packet_free(packet)
    }

    private companion object {
        const val TAG = "camera-encoder"
    }
}
