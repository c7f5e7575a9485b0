package evvirel.videodelay.desktop.platform

import java.nio.file.Path
import java.nio.file.Paths

/**
 * Native per-user directories for this OS: where settings and the
 * console's own UUID are kept.
 *
 *  - Windows:  %APPDATA%\VideoDelay; logs in %LOCALAPPDATA%\VideoDelay\logs
 *  - macOS:    ~/Library/Application Support/VideoDelay; logs in ~/Library/Logs
 *  - Linux:    $XDG_CONFIG_HOME/VideoDelay (~/.config)
 *
 * A `videodelay.dataDir` property overrides the root (one folder holding
 * the data and a logs/ subfolder).
 */
object AppDirs {
    private const val APP = "VideoDelay"

    val data: Path by lazy {
        // The override wins on every OS, and no app-name folder is appended beneath it.
        System.getProperty("videodelay.dataDir")?.let { return@lazy Paths.get(it) }
        val home = System.getProperty("user.home")
        when (Os.current) {
            // An unset APPDATA falls back to the usual roaming path under user.home.
            Os.windows -> Paths.get(System.getenv("APPDATA") ?: Paths.get(home, "AppData", "Roaming").toString(), APP)
            Os.macOS -> Paths.get(home, "Library", "Application Support", APP)
            // An unset XDG_CONFIG_HOME falls back to ~/.config, as the XDG spec defines.
            Os.linux -> Paths.get(System.getenv("XDG_CONFIG_HOME") ?: Paths.get(home, ".config").toString(), APP)
        }
    }

    val logs: Path by lazy {
        System.getProperty("videodelay.dataDir")?.let { return@lazy Paths.get(it, "logs") }
        val home = System.getProperty("user.home")
        when (Os.current) {
            Os.windows -> Paths.get(System.getenv("LOCALAPPDATA") ?: Paths.get(home, "AppData", "Local").toString(), APP, "logs")
            Os.macOS -> Paths.get(home, "Library", "Logs", APP)
            // On Linux logs live inside the data folder, so they move with XDG_CONFIG_HOME.
            Os.linux -> data.resolve("logs")
        }
    }
}
