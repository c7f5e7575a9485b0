/*
 * Loads and saves the console's settings as console.json in the given folder, leaving the format
 * to StoredConsoleSettings. Neither direction throws: load falls back to defaults and save only
 * logs a warning, so callers need no error handling.
 */
package evvirel.videodelay.desktop.platform

import evvirel.videodelay.domain.ConsoleSettingsRepository
import evvirel.videodelay.domain.StoredConsoleSettings
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.Path

/** The console's own settings, persisted as console.json (see
 *  StoredConsoleSettings for the schema contract). */
class DesktopConsoleSettings(dir: Path) : ConsoleSettingsRepository {
    private val file = dir.resolve(FILE)

    /**
     * A missing file, a read error or text that fails to decode all yield StoredConsoleSettings()
     * with its defaults.
     */
    override fun load(): StoredConsoleSettings =
        runCatching { StoredConsoleSettings.decode(String(Files.readAllBytes(file), StandardCharsets.UTF_8)) }
            .getOrDefault(StoredConsoleSettings())

    override fun save(settings: StoredConsoleSettings) {
        try {
            // toAbsolutePath comes first because a bare relative path such as console.json has a
            // null parent.
            Files.createDirectories(file.toAbsolutePath().parent)
            file.atomicWrite(settings.encodeToString().toByteArray(StandardCharsets.UTF_8))
        } catch (e: Throwable) {
            Log.w("settings", "$FILE not written", e)
        }
    }

    companion object {
        const val FILE = "console.json"
    }
}
