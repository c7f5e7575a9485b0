/*
 * Decodes H.264 packets with FFmpeg's software decoder and turns the newest decoded picture into
 * BGRA in memory the caller owns. A successful open must come before decode. It frees any earlier
 * codec context and seeds a new one with the parameter sets. Each decode copies the packet into a
 * reusable padded native buffer, sends it, and drains every ready frame, so only the last one
 * stays in picture along with its size and timestamp. convert maps that picture through a cached
 * swscale context, and close frees every native object once.
 */
package evvirel.videodelay.desktop.video

import evvirel.videodelay.media.ParameterSets
import java.nio.ByteBuffer
import org.bytedeco.ffmpeg.avcodec.AVCodecContext
import org.bytedeco.ffmpeg.avcodec.AVPacket
import org.bytedeco.ffmpeg.avutil.AVFrame
import org.bytedeco.ffmpeg.global.avcodec
import org.bytedeco.ffmpeg.global.avutil
import org.bytedeco.ffmpeg.global.swscale
import org.bytedeco.ffmpeg.swscale.SwsContext
import org.bytedeco.javacpp.BytePointer
import org.bytedeco.javacpp.DoublePointer
import org.bytedeco.javacpp.IntPointer
import org.bytedeco.javacpp.Pointer
import org.bytedeco.javacpp.PointerPointer

/**
 * Software H.264 decoder built on FFmpeg. Only the newest decoded picture is
 * kept, and [convert] turns it into BGRA in caller-supplied memory with swscale.
 */
@Suppress("TooManyFunctions")
class FfmpegH264Decoder : H264Decoder {
    /**
     * Stays null until open succeeds. Until then decode reports failure and flush does nothing.
     */
    private var context: AVCodecContext? = null
    private val packet: AVPacket = avcodec.av_packet_alloc()
    /**
     * Holds the newest decoded frame. received is scratch that each receive call fills before its
     * reference is moved here.
     */
    private val picture: AVFrame = avutil.av_frame_alloc()
    private val received: AVFrame = avutil.av_frame_alloc()

    /**
     * Has AV_INPUT_BUFFER_PADDING_SIZE bytes beyond inputCapacity, so zeroed padding always fits
     * after a packet of up to that length.
     */
    private var input: BytePointer = BytePointer((INITIAL_INPUT + avcodec.AV_INPUT_BUFFER_PADDING_SIZE).toLong())
    private var inputCapacity = INITIAL_INPUT

    private var scaler: SwsContext? = null
    private val destination = PointerPointer<Pointer>(4L)
    private val destinationStride = IntPointer(0, 0, 0, 0)
    private val target = Address()

    /**
     * The version integer holds the major number from bit 16 up and the minor number in bits 8 to
     * 15, which the shifts and mask pick out.
     */
    override val description: String =
        "ffmpeg ${avcodec.avcodec_version() ushr 16}." +
            "${(avcodec.avcodec_version() ushr 8) and 0xff} h264, software"

    /**
     * Reset at the start of every decode and set only when there is no context or the packet is
     * rejected. A false decode with failed still false just means no picture was ready yet.
     */
    override var failed: Boolean = false
        private set

    override var width: Int = 0
        private set
    override var height: Int = 0
        private set
    override var pictureMicroseconds: Long = 0L
        private set

    private var closed = false

    override fun open(format: ParameterSets): Boolean {
        releaseContext()
        val codec = avcodec.avcodec_find_decoder(avcodec.AV_CODEC_ID_H264) ?: return false
        val made = avcodec.avcodec_alloc_context3(codec) ?: return false

        // Low-delay mode and a single thread keep the decoder from holding frames back before
        // output.
        made.flags(made.flags() or avcodec.AV_CODEC_FLAG_LOW_DELAY)
        made.thread_count(1)

        // Handing the parameter sets to the decoder as extradata lets it
        // configure itself before its first frame.
        val extra = format.annexB()
        // The buffer is zero-filled with padding after the parameter sets, and the codec context
        // owns it from here on.
        val extradata = BytePointer(avutil.av_mallocz((extra.size + avcodec.AV_INPUT_BUFFER_PADDING_SIZE).toLong()))
        extradata.put(extra, 0, extra.size)
        made.extradata(extradata)
        made.extradata_size(extra.size)

        // On failure the new context is freed, and context stays null because releaseContext
        // already cleared it.
        if (avcodec.avcodec_open2(made, codec, null as PointerPointer<*>?) < 0) {
            avcodec.avcodec_free_context(made)
            return false
        }
        context = made
        return true
    }

    override fun decode(frame: ByteBuffer, presentationMicroseconds: Long): Boolean {
        failed = false
        val active = context ?: run {
            failed = true
            return false
        }
        val length = frame.remaining()
        // Growth example: with capacity 524288, a 600000-byte packet gives max(600000, 1048576) =
        // 1048576.
        if (length > inputCapacity) grow(length)

        input.position(0L)
        if (frame.hasArray()) {
            input.put(frame.array(), frame.arrayOffset() + frame.position(), length)
        } else {
            val staged = ByteArray(length)
            frame.duplicate().get(staged)
            input.put(staged, 0, length)
        }
        // The decoder may read past the packet end, so the padding bytes after it are zeroed on
        // every packet rather than left from an earlier, longer one.
        Pointer.memset(input.position(length.toLong()), 0, avcodec.AV_INPUT_BUFFER_PADDING_SIZE.toLong())
        input.position(0L)

        packet.data(input)
        packet.size(length)
        // Both timestamps carry the caller's time, so picture.pts() later reports the time of the
        // packet the frame came from.
        packet.pts(presentationMicroseconds)
        packet.dts(presentationMicroseconds)

        if (avcodec.avcodec_send_packet(active, packet) < 0) {
            failed = true
            return false
        }

        var yielded = false
        // Each call that returns 0 yields one frame, and the loop ends once the decoder needs more
        // input or reports an error.
        while (avcodec.avcodec_receive_frame(active, received) == 0) {
            // Only the newest frame of a burst is held; the previous one is
            // released before it is replaced.
            avutil.av_frame_unref(picture)
            avutil.av_frame_move_ref(picture, received)
            yielded = true
            width = picture.width()
            height = picture.height()
            pictureMicroseconds = picture.pts()
        }
        return yielded
    }

    override fun convert(address: Long, rowBytes: Int): Boolean {
        // A negative format means no picture is held yet, as happens before the first frame.
        if (width <= 0 || height <= 0 || picture.format() < 0) return false
        // Source and destination sizes match, so only the pixel format changes. The cached context
        // is reused while these parameters stay the same.
        val mapping = swscale.sws_getCachedContext(
            scaler,
            width,
            height,
            picture.format(),
            width,
            height,
            avutil.AV_PIX_FMT_BGRA,
            swscale.SWS_POINT,
            null,
            null,
            null as DoublePointer?,
        ) ?: return false
        scaler = mapping

        // BGRA is packed, so only plane 0 and its stride are filled in.
        target.at(address)
        destination.put(0L, target)
        destinationStride.put(0L, rowBytes)

        val rows = swscale.sws_scale(
            mapping,
            picture.data(),
            picture.linesize(),
            0,
            height,
            destination,
            destinationStride,
        )
        // sws_scale returns the number of output rows written, and success means every row was
        // written.
        return rows == height
    }

    override fun flush() {
        context?.let { avcodec.avcodec_flush_buffers(it) }
    }

    override fun close() {
        // The guard stops a second close from freeing the frames, packet and buffer again.
        if (closed) return
        closed = true
        releaseContext()
        scaler?.let { swscale.sws_freeContext(it) }
        scaler = null
        avutil.av_frame_free(picture)
        avutil.av_frame_free(received)
        avcodec.av_packet_free(packet)
        input.close()
    }

    private fun releaseContext() {
        val live = context ?: return
        context = null
        avcodec.avcodec_free_context(live)
    }

    private fun grow(length: Int) {
        input.close()
        inputCapacity = maxOf(length, inputCapacity * 2)
        input = BytePointer((inputCapacity + avcodec.AV_INPUT_BUFFER_PADDING_SIZE).toLong())
    }

    // A reusable destination pointer, so conversion does not allocate per frame.
    private class Address : Pointer() {
        /**
         * Sets the native address directly, so no new Pointer is allocated for each frame.
         */
        fun at(value: Long) {
            address = value
        }
    }

    private companion object {
        // Initial size of the packet input buffer; it grows to fit larger packets.
        const val INITIAL_INPUT = 512 * 1024
    }
}
