package evvirel.videodelay.media

/** SKELETON (issue 4). */
object SpsDimensions {
    fun parse(sps: ByteArray): Pair<Int, Int>? = TODO("issue 4")
}
