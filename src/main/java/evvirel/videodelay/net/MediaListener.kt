package evvirel.videodelay.net

import evvirel.videodelay.domain.EmplacementID
import evvirel.videodelay.domain.KeyMaterial
import evvirel.videodelay.domain.MediaDatagramHeader
import java.net.InetAddress
import javax.crypto.SecretKey

/** SKELETON (issue 5). */
class MediaListener private constructor() {
    interface Sink {
        fun record(emplacement: EmplacementID, header: MediaDatagramHeader, extendedSequence: ULong, plaintext: ByteArray)
        fun refused(emplacement: EmplacementID)
        fun bound(emplacement: EmplacementID, from: InetAddress)
    }

    val port: Int get() = TODO("issue 5")
    fun setKey(key: SecretKey?, emplacement: EmplacementID): Unit = TODO("issue 5")
    fun close(): Unit = TODO("issue 5")

    companion object {
        fun open(sink: Sink, error: (Throwable) -> Unit, bind: InetAddress?): MediaListener = TODO("issue 5")
    }
}

/** SKELETON (issue 5). */
object PSKDerivation {
    fun freshMediaSalt(): ByteArray = TODO("issue 5")
    fun mediaKey(material: KeyMaterial, salt: ByteArray, emplacement: EmplacementID): SecretKey? = TODO("issue 5")
}

/** SKELETON (issue 5). */
object LinkTls {
    fun prewarm(): String? = TODO("issue 5")
}
