package evvirel.videodelay.desktop.platform

import java.io.PrintWriter
import java.io.StringWriter
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.nio.file.StandardOpenOption
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

/**
 * Application log: every line goes to stderr and, once [start] has run, is appended to a log file.
 * A failure to write the file is ignored so logging never breaks the caller.
 */
object Log {
    fun i(
        tag: String,
        message: String,
    ) = write("I", tag, message, null)

    fun w(
        tag: String,
        message: String,
        error: Throwable? = null,
    ) = write("W", tag, message, error)

    fun e(
        tag: String,
        message: String,
        error: Throwable? = null,
    ) = write("E", tag, message, error)

    val path: Path?
        get() = synchronized(lock) { file }

    /** Starts a fresh log file in [dir], keeping the previous one as videodelay.1.log. */
    fun start(dir: Path = AppDirs.logs) {
        synchronized(lock) {
            runCatching {
                Files.createDirectories(dir)
                val current = dir.resolve("videodelay.log")
                // Only one previous log is kept; an older videodelay.1.log is overwritten.
                if (Files.exists(current)) Files.move(current, dir.resolve("videodelay.1.log"), StandardCopyOption.REPLACE_EXISTING)
                // Set only after the rotation succeeds; on any failure logging stays stderr-only.
                file = current
            }
        }
    }

    private fun write(
        level: String,
        tag: String,
        message: String,
        error: Throwable?,
    ) {
        val line =
            buildString {
                append(LocalDateTime.now().format(stamp)).append(' ').append(level).append(' ')
                append(tag).append(": ").append(message)
                error?.let {
                    append('\n')
                    val trace = StringWriter()
                    it.printStackTrace(PrintWriter(trace))
                    append(trace.toString().trimEnd())
                }
            } + '\n'
        // Written to stderr even when the file write is skipped or fails.
        System.err.print(line)
        synchronized(lock) {
            val target = file ?: return
            runCatching {
                // The file stops growing once it passes the size cap.
                if (Files.exists(target) && Files.size(target) > MAX_BYTES) return
                Files.write(target, line.toByteArray(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.APPEND)
            }
        }
    }

    private val lock = Any()
    private var file: Path? = null
    private val stamp = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS")
    /**
     * 4 MiB: 4 shifted left by 20 is 4 × 1,048,576 = 4,194,304 bytes.
     */
    private const val MAX_BYTES = 4L shl 20
}
