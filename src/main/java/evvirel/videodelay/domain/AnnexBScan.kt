package evvirel.videodelay.domain

/**
 * Finds the NAL units of one Annex B access unit, in place.
 *
 * One instance is kept per feed and reused for every unit: [scan] fills its tables without
 * allocating (they only grow when a unit holds more NAL units than any before), and the results
 * stay valid until the next [scan]. A NAL unit is addressed by its index in the unit; [offset] and
 * [byteCount] give its payload (the header byte first, the start code left out) in the scanned
 * array.
 */
class AnnexBScan {
    /** The first slice (NAL types 1 to 5), or null when the unit has none. */
    var firstVCLIndex: Int? = null
        private set

    /** The first sequence parameter set (NAL type 7), or null. */
    var spsIndex: Int? = null
        private set

    /** The first picture parameter set (NAL type 8), or null. */
    var ppsIndex: Int? = null
        private set

    private var count = 0

    /**
     * Parallel tables: entry n of each describes NAL unit n.
     */
    private var offsets = IntArray(INITIAL)
    private var lengths = IntArray(INITIAL)

    /**
     * Scans `data[base until base + byteCount]` for NAL units behind 3- or 4-byte start codes.
     * Bytes before the first start code are skipped. False when no NAL unit was found.
     */
    fun scan(data: ByteArray, base: Int, byteCount: Int): Boolean {
        // Everything from the previous unit is forgotten first, even when this scan finds nothing.
        count = 0
        firstVCLIndex = null
        spsIndex = null
        ppsIndex = null

        val end = base + byteCount
        var payload = -1
        var i = base
        // Three bytes are needed to test for a start code.
        while (i + 2 < end) {
            // A start code is 00 00 01; the zero before it in a 4-byte code is left to the
            // previous unit's trailing zeros, which are stripped in [add]. A third byte above 1
            // rules out a start code at any of the three positions, so those are skipped at once.
            if ((data[i + 2].toInt() and 0xFF) > 1) {
                i += 3
                continue
            }
            if (data[i] == ZERO && data[i + 1] == ZERO && data[i + 2] == ONE) {
                // A new start code ends the NAL unit before it.
                if (payload >= 0) add(data, payload, i)
                payload = i + 3
                i += 3
            } else {
                i++
            }
        }
        // The last NAL unit runs to the end of the range.
        if (payload >= 0) add(data, payload, end)
        return count > 0
    }

    /** Where NAL unit [index]'s payload starts in the scanned array. */
    fun offset(index: Int): Int = offsets[index]

    /** How long NAL unit [index]'s payload is, trailing zero bytes left out. */
    fun byteCount(index: Int): Int = lengths[index]

    /**
     * A 64-bit FNV-1a hash of the SPS and PPS payloads of the unit last scanned, whose array is
     * [data], or null when the unit does not carry both. Equal parameter sets give equal
     * fingerprints, so a feed can tell a repeated pair from a new one without copying it.
     */
    fun parameterSetFingerprint(data: ByteArray, base: Int, byteCount: Int): ULong? {
        // Both sets must be present; either missing gives null.
        val sps = spsIndex ?: return null
        val pps = ppsIndex ?: return null
        var hash = FNV_OFFSET
        hash = mix(hash, data, offsets[sps], lengths[sps])
        // The lengths go in too, so moving a byte from the SPS to the PPS changes the hash.
        hash = (hash xor lengths[sps].toULong()) * FNV_PRIME
        hash = mix(hash, data, offsets[pps], lengths[pps])
        return hash
    }

    private fun add(data: ByteArray, payload: Int, limit: Int) {
        // A NAL unit never ends in a zero byte (its RBSP ends with a stop bit), so trailing zeros
        // belong to the next start code or to trailing_zero_8bits.
        var end = limit
        // A payload made only of zeros is not counted as a NAL unit.
        while (end > payload && data[end - 1] == ZERO) end--
        if (end <= payload) return
        // The tables double when full, for example from 16 entries to 32, and keep their earlier
        // entries.
        if (count == offsets.size) {
            offsets = offsets.copyOf(count * 2)
            lengths = lengths.copyOf(count * 2)
        }
        offsets[count] = payload
        lengths[count] = end - payload
        // The NAL unit type is the low five bits of the header byte.
        when (data[payload].toInt() and 0x1F) {
            in 1..5 -> if (firstVCLIndex == null) firstVCLIndex = count
            7 -> if (spsIndex == null) spsIndex = count
            8 -> if (ppsIndex == null) ppsIndex = count
        }
        count++
    }

    private fun mix(start: ULong, data: ByteArray, from: Int, length: Int): ULong {
        var hash = start
        // Without the mask a negative byte would sign-extend; 0x80 would hash as
        // 0xFFFFFFFFFFFFFF80.
        for (k in from until from + length) hash = (hash xor (data[k].toULong() and 0xFFu)) * FNV_PRIME
        return hash
    }

    private companion object {
        const val INITIAL = 16
        const val ZERO: Byte = 0
        const val ONE: Byte = 1
        /**
         * The standard 64-bit FNV offset basis and prime.
         */
        const val FNV_OFFSET: ULong = 0xcbf29ce484222325uL
        const val FNV_PRIME: ULong = 0x100000001b3uL
    }
}
