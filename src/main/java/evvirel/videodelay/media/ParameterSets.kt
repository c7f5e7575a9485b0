package evvirel.videodelay.media

/** An H.264 stream's SPS and PPS, each without its start code. */
class ParameterSets(val sps: ByteArray, val pps: ByteArray) {
    /** Start code + SPS + start code + PPS. */
    fun annexB(): ByteArray = START + sps + START + pps

    private companion object {
        /**
         * The four-byte Annex B start code put before each NAL unit.
         */
        val START = byteArrayOf(0, 0, 0, 1)
    }
}
