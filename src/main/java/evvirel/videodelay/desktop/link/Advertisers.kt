package evvirel.videodelay.desktop.link

import evvirel.videodelay.desktop.platform.Log
import evvirel.videodelay.desktop.platform.Os

/**
 * The advertising stack a platform gets, and how to choose it.
 *
 * A selection is logged once, so the log says which stack is running.
 */
object Advertisers {

    private const val TAG = "mdns"

    /** What [select] decided, named for the log. */
    enum class Stack {
        /** Windows' own DNS-SD API, jmDNS behind it. */
        windows,
        /** jmDNS, alone (non-Windows hosts, and Windows when forced or when the API is gone). */
        jmdns,
        /** Nothing advertises (`VIDEODELAY_MDNS=off`). */
        off,
    }

    /**
     * The forced stack, if one was asked for: the `videodelay.mdns` system property, else the
     * `VIDEODELAY_MDNS` environment variable, trimmed and lower-cased. Blank counts as not forced.
     */
    fun forced(): String? = (System.getProperty("videodelay.mdns") ?: System.getenv("VIDEODELAY_MDNS"))
        ?.trim()
        ?.lowercase()
        ?.ifEmpty { null }

    /** Which stack [select] will build, without building it. */
    fun choose(os: Os, forced: String?, windowsApiAvailable: () -> Boolean): Stack = when {
        // Order matters: "off" and "jmdns" win on every OS, and the API probe runs only on Windows
        // when nothing is forced.
        forced == "off" -> Stack.off
        forced == "jmdns" -> Stack.jmdns
        os != Os.windows -> Stack.jmdns
        // Any other forced value, "windows" included, is treated as not forced and falls through
        // to the normal Windows choice.
        windowsApiAvailable() -> Stack.windows
        else -> Stack.jmdns
    }

    /** Builds the advertising stack this receiver should run, and says which it is. */
    fun select(
        os: Os = Os.current,
        forced: String? = forced(),
        windowsApiAvailable: () -> Boolean = { WindowsDnsApi.isAvailable },
        windows: () -> ServiceAdvertising,
        jmdns: () -> ServiceAdvertising,
        silent: () -> ServiceAdvertising = ::SilentAdvertising,
    ): ServiceAdvertising {
        val stack = choose(os, forced, windowsApiAvailable)
        // Empty when nothing was forced, so the log lines read "mDNS: off" or "mDNS: jmDNS" with
        // no suffix.
        val why = forced?.let { " (forced: $it)" }.orEmpty()
        return when (stack) {
            Stack.off -> silent().also { Log.i(TAG, "mDNS: off$why") }
            // jmDNS is built lazily, only if the Windows API fails.
            Stack.windows -> FallbackAdvertising(windows(), jmdns).also {
                Log.i(TAG, "mDNS: Windows DNS-SD API$why, jmDNS behind it")
            }
            Stack.jmdns -> {
                // On Windows, jmDNS not forced as "jmdns" means the API probe failed, which is
                // worth a warning; forced or non-Windows cases are expected.
                if (os == Os.windows && forced != "jmdns") {
                    Log.w(TAG, "mDNS: the Windows DNS-SD API is missing (Windows 10 before 1903?); using jmDNS")
                } else {
                    Log.i(TAG, "mDNS: jmDNS$why")
                }
                // Built after logging, so the chosen stack is on record even if building it
                // throws.
                jmdns()
            }
        }
    }
}
