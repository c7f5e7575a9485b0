package evvirel.videodelay.desktop.camera

/**
 * Makes a local camera's key pictures joinable on their own: the stream's SPS/PPS are
 * remembered from the last unit that carried a complete pair and put in front of key pictures
 * that lack them.
 */
class ParameterSetKeeper {
    private var sets: ByteArray? = null

    /** A unit carrying both an SPS (NAL type 7) and a PPS (NAL type 8) replaces the remembered
     * sets and passes unchanged. Otherwise a keyframe gets the remembered sets in front of it,
     * when there are any. */
    fun complete(unit: ByteArray, isKeyframe: Boolean): ByteArray {
        val nals = AnnexBUnits.split(unit)
        val parameterSets = nals.filter { it.type == 7 || it.type == 8 }
        if (parameterSets.any { it.type == 7 } &&
            parameterSets.any { it.type == 8 }
        ) {
            // The concatenation is recomputed each time, so a changed header replaces the old one.
            sets = parameterSets.fold(byteArrayOf()) { acc, parameterSet -> acc + unit.copyOfRange(parameterSet.start, parameterSet.end) }
            return unit
        }
        val kept = sets
        // A keyframe arriving before any sets are known passes unchanged; non-key pictures are
        // never prefixed.
        return if (isKeyframe && kept != null) kept + unit else unit
    }

    /** Seeds the parameter sets from the codec's extradata, unless sets are already known.
     * Taken only when the extradata holds both an SPS and a PPS. */
    fun seed(extradata: ByteArray) {
        // Sets already learned from the stream win over extradata; empty extradata is ignored.
        if (extradata.isEmpty() || sets != null) return
        val nals = AnnexBUnits.split(extradata)
        if (nals.any { it.type == 7 } &&
            nals.any { it.type == 8 }
        ) {
            // Unlike complete, the whole extradata is stored, including any other units it
            // carries.
            sets = extradata.copyOf()
        }
    }
}
