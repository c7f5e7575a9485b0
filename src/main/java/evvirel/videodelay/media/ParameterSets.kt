package evvirel.videodelay.media

/** An H.264 stream's SPS and PPS, each without its start code. */
class ParameterSets(val sps: ByteArray, val pps: ByteArray) {
    /** Start code + SPS + start code + PPS. */
    fun annexB(): ByteArray = START + sps + START + pps

    override fun equals(other: Any?): Boolean =
        other is ParameterSets && sps.contentEquals(other.sps) && pps.contentEquals(other.pps)

    override fun hashCode(): Int = sps.contentHashCode() * 31 + pps.contentHashCode()

    private companion object {
        val START = byteArrayOf(0, 0, 0, 1)
    }
}
