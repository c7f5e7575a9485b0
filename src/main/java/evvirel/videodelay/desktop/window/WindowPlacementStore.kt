package evvirel.videodelay.desktop.window

import evvirel.videodelay.desktop.platform.Log
import evvirel.videodelay.desktop.platform.atomicWrite
import java.io.ByteArrayOutputStream
import java.nio.file.Files
import java.nio.file.Path
import java.util.Properties

/**
 * Reads and writes [WindowPlacement] as `window.properties` (JVM `java.util.Properties`
 * format).
 */
class WindowPlacementStore(
    dir: Path,
) {
    private val file: Path = dir.resolve(FILE)

    /**
     * A missing or unreadable file yields the default [WindowPlacement]. Garbled
     * numbers fall back to the defaults individually; dimensions are clamped to
     * [MIN_WIDTH]/[MIN_HEIGHT] up to 10000.
     */
    fun load(): WindowPlacement {
        val props = Properties()
        val read =
            runCatching {
                Files.newInputStream(file).use(props::load)
            }
        // Any read failure, including a missing file, discards the file and returns all defaults
        // rather than partial values.
        if (read.isFailure) return WindowPlacement()
        val defaults = WindowPlacement()
        // Each key falls back on its own, so one garbled width still keeps a valid x, y and
        // height.
        return WindowPlacement(
            x = props.loadInt("x"),
            y = props.loadInt("y"),
            width = props.loadInt("width")?.coerceIn(MIN_WIDTH, 10000) ?: defaults.width,
            height = props.loadInt("height")?.coerceIn(MIN_HEIGHT, 10000) ?: defaults.height,
            maximized = props.getProperty("maximized") == "true",
            fullscreen = props.getProperty("fullscreen") == "true",
        )
    }

    /** Writes the placement atomically; failures are logged, not thrown. */
    fun save(placement: WindowPlacement) {
        val props = Properties()
        // Null coordinates are omitted, so load reads them back as null and the OS places the
        // window.
        placement.x?.let { props.setProperty("x", it.toString()) }
        placement.y?.let { props.setProperty("y", it.toString()) }
        props.setProperty("width", placement.width.toString())
        props.setProperty("height", placement.height.toString())
        props.setProperty("maximized", placement.maximized.toString())
        props.setProperty("fullscreen", placement.fullscreen.toString())
        // Directory creation, serialization and write share one catch, so a failure at any step is
        // logged and the old file stays in place.
        runCatching {
            Files.createDirectories(file.parent)
            // Properties are serialized to memory first so the whole file is handed to atomicWrite
            // in one piece.
            val out = ByteArrayOutputStream().also { props.store(it, "Video Delay window") }
            file.atomicWrite(out.toByteArray())
        }.onFailure { Log.w("window", "could not save $file", it) }
    }

    /** Integer value of [key]; null for missing or garbled values. */
    private fun Properties.loadInt(key: String): Int? = getProperty(key)?.toIntOrNull()

    companion object {
        const val FILE = "window.properties"

        // Lower bounds for restored window sizes.
        const val MIN_WIDTH = 900
        // Saved sizes below these are raised on load, for example a width of 400 becomes 900.
        const val MIN_HEIGHT = 600
    }
}
