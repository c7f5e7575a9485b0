package evvirel.videodelay.desktop

import java.util.Properties

/**
 * The shipped version, read from the bundled `videodelay-version.properties` resource.
 */
internal object AppVersion {
    /**
     * A missing or unreadable resource leaves the properties empty, so every lookup falls back
     * instead of failing startup.
     */
    private val properties: Properties by lazy {
        Properties().apply {
            runCatching {
                AppVersion::class.java.getResourceAsStream("/videodelay-version.properties")
                    ?.use { load(it) }
            }
        }
    }

    /**
     * Without a resource or a "version" entry this reads "dev".
     */
    val version: String
        get() = properties.getProperty("version") ?: "dev"

    /**
     * True when the resource sets `debugHooks=true` and the app is not running
     * from a jpackage bundle.
     */
    val debugHooks: Boolean
        get() = properties.getProperty("debugHooks") == "true" &&
            System.getProperty("jpackage.app-path") == null
}
