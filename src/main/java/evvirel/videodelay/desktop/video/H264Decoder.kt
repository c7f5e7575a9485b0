package evvirel.videodelay.desktop.video

import evvirel.videodelay.media.ParameterSets
import java.nio.ByteBuffer

/**
 * Decoder for a single feed's H.264. After a successful [decode] the latest
 * picture can be written into caller-supplied memory with [convert].
 */
interface H264Decoder : AutoCloseable {
    val description: String

    fun open(format: ParameterSets): Boolean
    fun decode(frame: ByteBuffer, presentationMicroseconds: Long): Boolean
    /**
     * Set by decode when the packet was rejected or the decoder is not open, as opposed to the
     * packet simply yielding no picture.
     */
    val failed: Boolean

    val width: Int
    val height: Int
    val pictureMicroseconds: Long

    /**
     * Writes the latest picture as BGRA rows of rowBytes each at address, which must hold height
     * such rows.
     */
    fun convert(address: Long, rowBytes: Int): Boolean

    fun flush()
    override fun close()
}
