package evvirel.videodelay.media

/**
 * Reads the picture size from an H.264 sequence parameter set (ITU-T H.264 §7.3.2.1.1): the
 * coded size in macroblocks, less the frame cropping, whose units depend on the chroma format and
 * on whether frames are coded as fields.
 */
object SpsDimensions {
    /**
     * Width and height of the pictures [sps] describes, or null when it is not a well-formed SPS.
     * [sps] is the NAL unit from its header byte on, with or without its emulation-prevention
     * bytes (a 00 00 03 is read as 00 00 either way; an SPS's own fields never hold that pattern).
     */
    fun parse(sps: ByteArray): Pair<Int, Int>? {
        // The low five bits of the NAL header are its type; 7 is a sequence parameter set.
        if (sps.isEmpty() || sps[0].toInt() and 0x1F != SPS_TYPE) return null
        return try {
            read(Bits(sps))
        } catch (_: IndexOutOfBoundsException) {
            // The SPS ended before its last field.
            null
        }
    }

    private fun read(bits: Bits): Pair<Int, Int>? {
        bits.skip(8) // NAL header
        val profile = bits.u(8)
        bits.skip(16) // constraint flags, level_idc
        bits.ue() // seq_parameter_set_id

        var chromaFormat = 1
        var separatePlanes = false
        if (profile in HIGH_PROFILES) {
            chromaFormat = bits.ue()
            // chroma_format_idc has no meaning above 3.
            if (chromaFormat > 3) return null
            if (chromaFormat == 3) separatePlanes = bits.u(1) == 1
            bits.ue() // bit_depth_luma_minus8
            bits.ue() // bit_depth_chroma_minus8
            bits.skip(1) // qpprime_y_zero_transform_bypass_flag
            if (bits.u(1) == 1) {
                // Scaling matrices: only read past, their values do not bear on the size.
                val lists = if (chromaFormat == 3) 12 else 8
                for (i in 0 until lists) {
                    if (bits.u(1) == 1) skipScalingList(bits, if (i < 6) 16 else 64)
                }
            }
        }

        bits.ue() // log2_max_frame_num_minus4
        when (bits.ue()) { // pic_order_cnt_type
            0 -> bits.ue() // log2_max_pic_order_cnt_lsb_minus4
            1 -> {
                bits.skip(1) // delta_pic_order_always_zero_flag
                bits.se() // offset_for_non_ref_pic
                bits.se() // offset_for_top_to_bottom_field
                repeat(bits.ue()) { bits.se() } // offset_for_ref_frame
            }
            2 -> Unit
            else -> return null
        }
        bits.ue() // max_num_ref_frames
        bits.skip(1) // gaps_in_frame_num_value_allowed_flag
        // Sizes are coded less one: 1920 wide is 120 macroblocks, coded as 119.
        val widthInMacroblocks = bits.ue() + 1
        val heightInMapUnits = bits.ue() + 1
        val frameMacroblocksOnly = bits.u(1) == 1
        if (!frameMacroblocksOnly) bits.skip(1) // mb_adaptive_frame_field_flag
        bits.skip(1) // direct_8x8_inference_flag

        // Field coding stacks two map units per frame macroblock row.
        val fieldFactor = if (frameMacroblocksOnly) 1 else 2
        var width = widthInMacroblocks * 16
        // 1080p in frames only: 68 map units give 1088 rows; a 4:2:0 bottom crop of 4 takes 8
        // rows, leaving 1080.
        var height = heightInMapUnits * 16 * fieldFactor
        if (bits.u(1) == 1) { // frame_cropping_flag
            val left = bits.ue()
            val right = bits.ue()
            val top = bits.ue()
            val bottom = bits.ue()
            // Crop offsets count chroma samples: 4:2:0 crops two luma columns and rows per unit,
            // 4:2:2 two columns and one row, 4:4:4 and monochrome (or separate planes) one each;
            // field coding doubles the rows.
            val chromaArray = if (separatePlanes) 0 else chromaFormat
            val unitX = if (chromaArray == 1 || chromaArray == 2) 2 else 1
            val unitY = (if (chromaArray == 1) 2 else 1) * fieldFactor
            width -= (left + right) * unitX
            height -= (top + bottom) * unitY
        }
        // A crop that leaves no picture makes the SPS unusable.
        return if (width > 0 && height > 0) width to height else null
    }

    private fun skipScalingList(bits: Bits, size: Int) {
        var last = 8
        var next = 8
        for (j in 0 until size) {
            // Deltas add modulo 256; once next is 0 the rest of the list repeats the last value
            // and no more bits are read.
            if (next != 0) next = (last + bits.se() + 256) % 256
            if (next != 0) last = next
        }
    }

    /** A big-endian bit reader that drops emulation-prevention bytes as it goes. */
    private class Bits(private val data: ByteArray) {
        private var byte = 0
        private var bit = 0
        private var zeros = 0
        private var current = 0

        init {
            load()
        }

        fun u(count: Int): Int {
            var value = 0
            repeat(count) { value = (value shl 1) or next() }
            return value
        }

        fun skip(count: Int) = repeat(count) { next() }

        /** An unsigned exp-Golomb value. */
        fun ue(): Int {
            var leading = 0
            while (next() == 0) {
                // 32 leading zeros or more would not fit the fields read here.
                if (++leading > 31) throw IndexOutOfBoundsException("exp-Golomb code too long")
            }
            // Two to the number of leading zeros, less one, plus that many suffix bits: 00111 is 3
            // + 3 = 6.
            return ((1L shl leading) - 1 + u(leading)).toInt()
        }

        /** A signed exp-Golomb value: 1, −1, 2, −2… for codes 1, 2, 3, 4… */
        fun se(): Int {
            val code = ue()
            // Code 3 gives 2, code 4 gives -2.
            return if (code and 1 == 1) (code + 1) / 2 else -(code / 2)
        }

        private fun next(): Int {
            if (bit == 8) {
                byte++
                bit = 0
                load()
            }
            // Bits are taken most significant first.
            return (current shr (7 - bit++)) and 1
        }

        private fun load() {
            // Running out here is caught by [parse] and read as a short SPS.
            if (byte >= data.size) throw IndexOutOfBoundsException("past the end of the SPS")
            var value = data[byte].toInt() and 0xFF
            // 00 00 03 is 00 00 escaped: the 03 is skipped.
            if (zeros >= 2 && value == 3) {
                zeros = 0
                byte++
                if (byte >= data.size) throw IndexOutOfBoundsException("past the end of the SPS")
                value = data[byte].toInt() and 0xFF
            }
            // Counts the 00 bytes in a row just read; reset after an escape, so only a 03 right
            // after two zeros is dropped.
            zeros = if (value == 0) zeros + 1 else 0
            current = value
        }
    }

    private const val SPS_TYPE = 7

    /** The profiles whose SPS carries chroma format, bit depths and scaling matrices. */
    private val HIGH_PROFILES = setOf(100, 110, 122, 244, 44, 83, 86, 118, 128, 138, 139, 134, 135)
}
