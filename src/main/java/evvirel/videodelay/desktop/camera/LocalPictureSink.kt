package evvirel.videodelay.desktop.camera

import evvirel.videodelay.domain.EmplacementID

/**
 * Where a local camera's encoded pictures go.
 */
fun interface LocalPictureSink {
    /** Receives one encoded picture for the emplacement. */
    fun append(emplacement: EmplacementID, unit: ByteArray, ptsMicroseconds: Long, isKeyframe: Boolean)
}
