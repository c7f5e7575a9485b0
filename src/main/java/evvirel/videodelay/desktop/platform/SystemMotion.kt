package evvirel.videodelay.desktop.platform

import com.sun.jna.Native
import com.sun.jna.ptr.IntByReference
import com.sun.jna.win32.StdCallLibrary
import java.util.concurrent.TimeUnit

/**
 * Reads the OS "reduce motion" accessibility setting. Windows uses
 * `SystemParametersInfoW(SPI_GETCLIENTAREAANIMATION)` through JNA in [Windows];
 * macOS reads the `reduceMotion` default via the `defaults` CLI. Returns `false`
 * (don't suppress) when there is no such setting or the query fails.
 */
internal object SystemMotion {

    fun reduced(): Boolean = when (Os.current) {
        Os.windows -> Windows.animationsOff()
        Os.macOS -> macReduceMotion()
        Os.linux -> false
    }

    private fun macReduceMotion(): Boolean = runCatching {
        val process = ProcessBuilder("defaults", "read", "com.apple.universalaccess", "reduceMotion")
            .redirectErrorStream(true)
            .start()
        // Bounded wait so a hung defaults process can't block the caller; on timeout the child is
        // killed and the setting reads as not reduced.
        if (!process.waitFor(2, TimeUnit.SECONDS)) {
            process.destroyForcibly()
            return@runCatching false
        }
        // Only an exact "1" counts; an unset key makes defaults print an error, merged into stdout
        // by redirectErrorStream, which compares unequal and yields false.
        process.inputStream.bufferedReader().readText().trim() == "1"
    }.getOrDefault(false)

    private object Windows {

        // Loaded once on first use; a load failure is logged and leaves null, so every later call
        // reports animations on.
        private val user32: User32? by lazy {
            runCatching { Native.load("user32", User32::class.java) }
                .onFailure { Log.w(TAG, "user32 unavailable", it) }
                .getOrNull()
        }

        fun animationsOff(): Boolean = runCatching {
            // Pre-set to 1 so a failed call reads as animations enabled; reduced only
            // when the call succeeds and reports 0.
            val enabled = IntByReference(1)
            // A null library makes the safe call yield null, which is not true, so ok is false.
            val ok = user32?.SystemParametersInfoW(SPI_GETCLIENTAREAANIMATION, 0, enabled, 0) == true
            ok && enabled.value == 0
        }.getOrDefault(false)

        interface User32 : StdCallLibrary {
            fun SystemParametersInfoW(action: Int, param: Int, value: IntByReference, winIni: Int): Boolean
        }
    }

    private const val TAG = "motion"
    private const val SPI_GETCLIENTAREAANIMATION = 0x1042
}
