package evvirel.videodelay.ui.localization

import java.util.Locale

/** The system's languages, as the platform reports them. */
interface SystemLocales {
    /**
     * In order of preference. [Languages.resolve] takes only the first, and an empty list falls
     * back to English.
     */
    fun preferred(): List<Locale>
    fun isRightToLeft(locale: Locale): Boolean
}

/**
 * The screen's language: the explicit choice, else the system's first locale. Its words come from
 * [words] (the platform's bundle for a language tag, English for a language it has none of).
 */
class Languages(private val system: SystemLocales, private val words: (String) -> Map<String, String>) {
    /** The language tag to show: [choice] when set, else the system's preferred one. */
    fun resolve(choice: String?): String =
        choice?.takeIf { it.isNotBlank() } ?: system.preferred().firstOrNull()?.toLanguageTag() ?: ENGLISH

    /** Every word of [tag]. */
    fun strings(tag: String): Map<String, String> = words(tag)

    /**
     * The platform decides the direction from the tag's Locale; DesktopContainerTest expects "ar"
     * to read right to left.
     */
    fun isRightToLeft(tag: String): Boolean = system.isRightToLeft(Locale.forLanguageTag(tag))

    private companion object {
        // The last resort of resolve, reached only with no usable choice and no system locale.
        const val ENGLISH = "en"
    }
}
