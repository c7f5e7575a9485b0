package evvirel.videodelay.domain

/** SKELETON (issue 4): finds the NAL units of one Annex B unit. */
class AnnexBScan {
    var firstVCLIndex: Int? = null
        private set
    var spsIndex: Int? = null
        private set
    var ppsIndex: Int? = null
        private set

    fun scan(data: ByteArray, base: Int, byteCount: Int): Boolean = TODO("issue 4")
    fun parameterSetFingerprint(data: ByteArray, base: Int, byteCount: Int): ULong? = TODO("issue 4")
    fun offset(index: Int): Int = TODO("issue 4")
    fun byteCount(index: Int): Int = TODO("issue 4")
}
