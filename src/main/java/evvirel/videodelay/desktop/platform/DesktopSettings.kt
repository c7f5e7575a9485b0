/*
 * Reads the console's language choice from settings.json once, at construction, and publishes it
 * as a read-only StateFlow. Later changes to the file are not picked up by the same instance.
 */
package evvirel.videodelay.desktop.platform

import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

/**
 * The console's own persisted settings (its language choice), kept in
 * settings.json.
 */
class DesktopSettings(dir: Path) {
    private val file: Path = dir.resolve(FILE)
    /**
     * This must stay below file, because property initializers run in order and read() uses file.
     */
    private val _language = MutableStateFlow<String?>(read()?.get("language")?.jsonPrimitive?.contentOrNull)

    /** The explicit language, or null when none is stored. */
    val language: StateFlow<String?> = _language.asStateFlow()

    /**
     * A missing or unreadable file, malformed JSON, or a top-level value that is not an object all
     * give null, so language then starts as null.
     */
    private fun read(): JsonObject? = runCatching {
        Json.parseToJsonElement(String(Files.readAllBytes(file), StandardCharsets.UTF_8)) as? JsonObject
    }.getOrNull()

    companion object {
        const val FILE = "settings.json"
    }
}
