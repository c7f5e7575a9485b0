package evvirel.videodelay.desktop.composition

import evvirel.videodelay.desktop.platform.Os
import java.io.InputStreamReader
import java.nio.charset.StandardCharsets
import java.util.Properties

/**
 * The strings this platform adds, read from the `/strings` properties files on the classpath.
 * A language without its own file gets the English one.
 */
object PlatformWords {

    /** The desktop bundle for [language], with the Windows bundle layered on so it wins. */
    fun words(language: String, os: Os = Os.current): Map<String, String> {
        // Only the primary subtag picks the file: "pt-BR" reads the "pt" bundle.
        val code = language.substringBefore('-').lowercase()
        val desktop = bundle("strings_desktop", code)
        // Map plus is right-biased, so a key in both bundles takes the Windows value.
        return if (os == Os.windows) desktop + bundle("strings_windows", code) else desktop
    }

    private fun bundle(file: String, code: String): Map<String, String> {
        val stream = PlatformWords::class.java
            .getResourceAsStream("/strings/${file}_$code.properties")
            ?: PlatformWords::class.java.getResourceAsStream("/strings/${file}_en.properties")
            ?: return emptyMap()
        val properties = Properties()
        // Reading through a UTF-8 reader matters: Properties.load on a raw stream decodes
        // ISO-8859-1, which would garble non-Latin text.
        stream.use { InputStreamReader(it, StandardCharsets.UTF_8).use(properties::load) }
        return properties.stringPropertyNames().associateWith { properties.getProperty(it) }
    }
}
