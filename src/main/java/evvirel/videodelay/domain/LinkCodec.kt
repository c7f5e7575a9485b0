package evvirel.videodelay.domain

/** SKELETON (issue 5). */
object LinkCodec {
    fun encode(message: LinkMessage): ByteArray = TODO("issue 5")
    fun decode(bytes: ByteArray): LinkMessage = TODO("issue 5")
}
