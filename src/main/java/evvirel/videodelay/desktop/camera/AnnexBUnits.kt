package evvirel.videodelay.desktop.camera

/**
 * Splits an Annex B byte stream into its NAL units at the start codes.
 */
object AnnexBUnits {
    data class Unit(val start: Int, val payload: Int, val end: Int, val type: Int)

    fun split(bytes: ByteArray): List<Unit> {
        val starts = ArrayList<Pair<Int, Int>>()
        var i = 0
        while (i + 2 < bytes.size) {
            if (bytes[i] == 0.toByte() && bytes[i + 1] == 0.toByte() && bytes[i + 2] == 1.toByte()) {
                // A four-byte start code 00 00 00 01 begins one byte earlier, so "start" covers
                // the leading zero.
                val from = if (i > 0 && bytes[i - 1] == 0.toByte()) i - 1 else i
                starts.add(from to i + 3)
                i += 3
            } else {
                i++
            }
        }
        return starts.mapIndexedNotNull { k, (from, payload) ->
            val end = if (k + 1 < starts.size) starts[k + 1].first else bytes.size
            // A start code with no bytes after it yields no unit; type is the low five bits of the
            // header byte.
            if (payload >= end) null else Unit(from, payload, end, bytes[payload].toInt() and 0x1F)
        }
    }

    /**
     * Type 5 is an IDR slice, so any IDR unit marks the whole buffer as a keyframe.
     */
    fun isKeyframe(bytes: ByteArray): Boolean = split(bytes).any { it.type == 5 }
}
