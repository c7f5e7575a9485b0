package evvirel.videodelay.media

import evvirel.videodelay.domain.AssembledFrame
import evvirel.videodelay.domain.EmplacementID
import evvirel.videodelay.domain.MediaDatagramHeader
import evvirel.videodelay.domain.Ticks
import java.nio.ByteBuffer

/** SKELETON (issue 5). */
class FrameReassembly(private val deliver: (EmplacementID, AssembledFrame, ByteBuffer) -> Unit) {
    class Health(val bitsPerSecond: Long, val framesLost: Long, val datagramsLost: Long, val datagramsRefused: Long, val lastFrame: Ticks?)

    fun record(emplacement: EmplacementID, header: MediaDatagramHeader, plaintext: ByteArray, now: Ticks): Unit = TODO("issue 5")
    fun refused(emplacement: EmplacementID, now: Ticks): Unit = TODO("issue 5")
    fun close(emplacement: EmplacementID): Unit = TODO("issue 5")
    fun health(emplacement: EmplacementID, now: Ticks): Health = TODO("issue 5")
}
