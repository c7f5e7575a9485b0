package evvirel.videodelay.desktop.platform

import com.sun.jna.Native
import com.sun.jna.win32.StdCallLibrary
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * Holds the display and the system awake while requested.
 *
 * The state is asked of the OS for the lifetime of the request, never by simulating input: on
 * Windows through SetThreadExecutionState, on macOS through a caffeinate process tied to this
 * process's pid. Linux is not handled.
 *
 * Windows sets the state on the thread that calls it, so the call is marshalled to a single owned
 * thread: acquired and released from wherever could change the state, one thread.
 */
class DisplaySleepGuard {
    /**
     * Adds a claim when [held] is true and drops one when false. The display is held awake while at
     * least one claim remains; the first claim acquires and the last one released lets go.
     */
    fun setHeld(held: Boolean) {
        // Every claim change and its hold or release is queued under the lock, so the single
        // thread sees them in the order the counts changed.
        synchronized(lock) {
            if (shutDown) return
            val before = claims
            // Clamped at zero: an unmatched release is ignored rather than leaving a debt that a
            // later hold would only pay off.
            claims = maxOf(0, claims + if (held) 1 else -1)
            // Only the 0 to 1 and 1 to 0 transitions reach the OS; claims in between change the
            // count alone.
            if (before == 0 && claims > 0) thread.execute { hold() }
            if (before > 0 && claims == 0) thread.execute { release() }
        }
    }

    /**
     * Reports whether the OS accepted the hold, not whether claims are outstanding; it stays false
     * on Linux or after a refused call.
     */
    val holding: Boolean
        get() = held

    fun shutdown() {
        synchronized(lock) {
            if (shutDown) return
            shutDown = true
            claims = 0
            // Queued after any pending hold(), so a hold that is still waiting runs first and is
            // then released.
            thread.execute { release() }
        }
        thread.shutdown()
        // Bounded wait, so shutdown cannot hang on a stuck caffeinate; an interruption is
        // swallowed.
        runCatching { thread.awaitTermination(2, TimeUnit.SECONDS) }
    }

    private fun hold() {
        when (Os.current) {
            Os.windows -> {
                val prior = Windows.set(ES_CONTINUOUS or ES_DISPLAY_REQUIRED or ES_SYSTEM_REQUIRED)
                // A zero return means the call failed, so held stays false and release() later
                // skips.
                if (prior == 0) return Log.w(TAG, "SetThreadExecutionState refused")
            }

            Os.macOS -> {
                caffeinate =
                    runCatching {
                        ProcessBuilder(
                            "/usr/bin/caffeinate",
                            "-d",
                            "-i",
                            "-w",
                            ProcessHandle.current().pid().toString(),
                        ).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start()
                    }.onFailure {
                        Log.w(TAG, "caffeinate would not start", it)
                    }.getOrNull() ?: return
            }

            Os.linux -> return
        }
        held = true
        Log.i(TAG, "display and system held awake")
    }

    private fun release() {
        // Skips the OS call when hold() never succeeded, which also makes a repeated release
        // harmless.
        if (!held) return
        when (Os.current) {
            Os.windows -> Windows.set(ES_CONTINUOUS)
            Os.macOS -> caffeinate?.let {
                it.destroy()
                // Waits at most one second for caffeinate to exit; release goes on either way.
                runCatching { it.waitFor(1, TimeUnit.SECONDS) }
            }

            Os.linux -> Unit
        }
        caffeinate = null
        held = false
        Log.i(TAG, "display and system released")
    }

    // kernel32 is loaded lazily and is null when it cannot be loaded; every failure reads as 0.
    private object Windows {
        private val kernel32 by lazy {
            runCatching { Native.load("kernel32", Kernel32::class.java) }
                .onFailure { Log.w(TAG, "kernel32 unavailable", it) }
                .getOrNull()
        }

        /**
         * Any exception or missing library gives 0, the same value as a refused call.
         */
        fun set(flags: Int): Int = runCatching { kernel32?.SetThreadExecutionState(flags) ?: 0 }.getOrDefault(0)

        interface Kernel32 : StdCallLibrary {
            fun SetThreadExecutionState(flags: Int): Int
        }
    }

    private val lock = Any()

    // Number of outstanding hold requests.
    private var claims = 0

    // A single thread owns every state change: Windows anchors the state to the thread, and two
    // hold()s racing each other must not leave a caffeinate process behind the one that stays.
    private val thread: ExecutorService =
        Executors.newSingleThreadExecutor {
            Thread(it, "videodelay-keep-awake").apply {
                // Daemon, so a pending hold or release never keeps the JVM alive.
                isDaemon = true
            }
        }
    private var shutDown = false

    // Read across threads.
    @Volatile private var held = false

    private var caffeinate: Process? = null

    private companion object {
        const val TAG = "keepAwake"

        // SYSTEM too, not only DISPLAY, so the machine is not suspended while held. With CONTINUOUS
        // the state lasts until it is cleared again by setting CONTINUOUS alone.
        const val ES_SYSTEM_REQUIRED = 0x0000_0001
        const val ES_DISPLAY_REQUIRED = 0x0000_0002
        /**
         * 0x80000000 does not fit in Int, so it is narrowed to the same bit pattern,
         * Int.MIN_VALUE.
         */
        const val ES_CONTINUOUS = 0x8000_0000.toInt()
    }
}
