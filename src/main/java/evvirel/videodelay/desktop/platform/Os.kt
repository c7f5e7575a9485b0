package evvirel.videodelay.desktop.platform

import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.nio.file.StandardOpenOption

/**
 * The desktop OS, detected once from the os.name property; anything not Windows or macOS counts
 * as Linux.
 */
enum class Os {
    windows,
    macOS,
    linux,
    ;

    companion object {
        /**
         * Read once at class load; a missing os.name becomes empty and counts as Linux.
         */
        val current: Os =
            System.getProperty("os.name").orEmpty().lowercase().let { name ->
                when {
                    name.startsWith("windows") -> windows
                    name.startsWith("mac") || name.startsWith("darwin") -> macOS
                    else -> linux
                }
            }
    }
}

/**
 * Writes [bytes] to [target] through a synced temp file in the same directory that is then moved
 * over the target, so the target is never left partly written.
 */
internal fun atomicWrite(
    target: Path,
    bytes: ByteArray,
) {
    val dir = target.toAbsolutePath().parent
    Files.createDirectories(dir)
    // The temp file is in the target's own directory, because a move between file systems cannot
    // be atomic.
    val temp = Files.createTempFile(dir, ".${target.fileName}", ".tmp")
    try {
        FileChannel.open(temp, StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING).use { channel ->
            val payload = ByteBuffer.wrap(bytes)
            while (payload.hasRemaining()) channel.write(payload)
            // Forces data to disk before the move, so a crash cannot leave the target naming an
            // unwritten file.
            channel.force(true)
        }
        try {
            Files.move(temp, target, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
        } catch (e: AtomicMoveNotSupportedException) {
            // Not atomic, but the temp file is already complete when it is moved.
            Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING)
        }
    } finally {
        // A no-op after a successful move; after a failure it removes the partial temp file.
        Files.deleteIfExists(temp)
    }
}

@JvmName("atomicWriteTo")
internal fun Path.atomicWrite(bytes: ByteArray) = atomicWrite(this, bytes)
