package evvirel.videodelay.desktop.platform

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
