package evvirel.videodelay.domain

import java.nio.ByteBuffer

/**
 * The clear header of one media datagram: [SIZE] bytes, big-endian, in this order:
 *
 * | bytes | field |
 * | --- | --- |
 * | 0 | emplacement (its rawValue, 1…4) |
 * | 1 | flags: bit 0 keyframe, bit 1 carries parameter sets |
 * | 2–5 | sequence, one per datagram, wrapping |
 * | 6–9 | frame number, one per frame, wrapping |
 * | 10–11 | fragment index |
 * | 12–13 | fragment count |
 * | 14–21 | sensor microseconds (the frame's capture time on the sensor's clock) |
 *
 * The AES-GCM payload follows, with these bytes as its associated data.
 */
data class MediaDatagramHeader(
    val emplacement: EmplacementID,
    val sequence: UInt,
    val frameNumber: UInt,
    val fragmentIndex: Int,
    val fragmentCount: Int,
    val isKeyframe: Boolean,
    val carriesParameterSets: Boolean,
    val sensorMicroseconds: Long,
) {
    /**
     * The UInts go out as their bits: 4294967295u becomes FF FF FF FF. Fragment index and count
     * must fit 0…65535, since only 16 bits are kept.
     */
    fun encode(): ByteArray = ByteBuffer.allocate(SIZE)
        .put(emplacement.rawValue.toByte())
        .put(((if (isKeyframe) KEYFRAME else 0) or (if (carriesParameterSets) PARAMETER_SETS else 0)).toByte())
        .putInt(sequence.toInt())
        .putInt(frameNumber.toInt())
        .putShort(fragmentIndex.toShort())
        .putShort(fragmentCount.toShort())
        .putLong(sensorMicroseconds)
        .array()

    companion object {
        // 1 + 1 + 4 + 4 + 2 + 2 + 8 = 22 bytes.
        const val SIZE = 22
        private const val KEYFRAME = 1
        private const val PARAMETER_SETS = 2

        /** The header at the start of [bytes] (at least [SIZE] long), or null if it names no emplacement. */
        fun decode(bytes: ByteArray): MediaDatagramHeader? {
            // wrap throws IndexOutOfBoundsException when bytes is shorter than SIZE.
            val buffer = ByteBuffer.wrap(bytes, 0, SIZE)
            // A byte of 0x80 or more becomes a negative Int and names no emplacement, so it gives
            // null too.
            val emplacement = EmplacementID.of(buffer.get().toInt()) ?: return null
            // Flag bits other than 0 and 1 are ignored.
            val flags = buffer.get().toInt()
            return MediaDatagramHeader(
                emplacement = emplacement,
                sequence = buffer.getInt().toUInt(),
                frameNumber = buffer.getInt().toUInt(),
                fragmentIndex = buffer.getShort().toInt() and 0xFFFF,
                fragmentCount = buffer.getShort().toInt() and 0xFFFF,
                isKeyframe = flags and KEYFRAME != 0,
                carriesParameterSets = flags and PARAMETER_SETS != 0,
                sensorMicroseconds = buffer.getLong(),
            )
        }
    }
}

/** A whole frame joined from its fragments: one Annex B access unit, described by its first fragment's header. */
data class AssembledFrame(
    val isKeyframe: Boolean,
    val carriesParameterSets: Boolean,
    val sensorMicroseconds: Long,
)
