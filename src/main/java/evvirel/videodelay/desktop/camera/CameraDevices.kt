package evvirel.videodelay.desktop.camera

import java.security.MessageDigest
import kotlin.uuid.Uuid

/** Deterministic UUID derived from an opaque key string (SHA-256 v5-style wrap). */
fun cameraIdentifier(key: String): Uuid {
    val digest = MessageDigest.getInstance("SHA-256")
        .digest("videodelay/camera $key".toByteArray())
    val bytes = digest.copyOf(16)
    // Sets the version nibble to 5 so the result reads as a name-based UUID.
    bytes[6] = ((bytes[6].toInt() and 0x0F) or 0x50).toByte()
    // Sets the RFC 4122 variant bits 10 in the top of byte 8.
    bytes[8] = ((bytes[8].toInt() and 0x3F) or 0x80).toByte()
    return Uuid.fromByteArray(bytes)
}
