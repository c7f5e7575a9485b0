package evvirel.videodelay.desktop.camera

import evvirel.videodelay.domain.EmplacementID
import evvirel.videodelay.domain.TickSpan
import evvirel.videodelay.domain.Ticks

/**
 * The state of one camera run, shared between threads.
 *
 * Access is serialised by the instance monitor (`@Volatile` alone would not give that).
 */
internal class CameraRun(
    val emplacement: EmplacementID,
    startedAt: Ticks,
) {
    /** The grab behind this run, once it exists. */
    @Volatile var source: CameraSource? = null

    private var forwarding = true
    private var started = false
    private var failed = false

    private var lastPicture: Ticks? = null
    private var isSilent = false

    private var bytes = 0L
    private var since = startedAt

    /** Whether the first picture has arrived. */
    val hasStarted: Boolean
        get() = synchronized(this) { started }

    /** Whether this run may still reach its viewer. */
    val isForwarding: Boolean
        get() = synchronized(this) { forwarding }

    /** Returns true exactly once, when the first picture arrives. */
    fun picture(now: Ticks, size: Int): Boolean = synchronized(this) {
        // Once the run stopped forwarding, a late arrival is dropped and must not
        // keep counting toward throughput.
        if (!forwarding) return false
        lastPicture = now
        bytes += size
        if (started) return false
        started = true
        true
    }

    /** Retires the run. False when it was already retiring, so the failure is reported once. */
    fun fail(): Boolean = synchronized(this) {
        // A halted run is already retiring, so failing it afterwards reports nothing.
        if (!forwarding || failed) return false
        failed = true
        forwarding = false
        true
    }

    /** Stops frames reaching the viewer, then asks the source to stop. */
    fun halt() {
        // Forwarding is cleared before stop so frames arriving while the source winds down are
        // dropped.
        synchronized(this) { forwarding = false }
        source?.stop()
    }

    /** Reports a change between silence and pictures, once per change. */
    fun checkSilence(now: Ticks): Silence? = synchronized(this) {
        val last = lastPicture
        if (!forwarding || last == null) return null
        // Strictly more than two seconds; exactly two still counts as pictures.
        val quiet = now - last > SILENCE
        // Only a change is reported, so a steady state gives null on every later check.
        if (quiet == isSilent) return null
        isSilent = quiet
        // The fall carries the last picture's time, when the silence began.
        return if (quiet) Silence.fell(last) else Silence.resumed
    }

    /** What [checkSilence] reports: the picture going quiet, and the picture coming back. */
    sealed interface Silence {
        data class fell(val since: Ticks) : Silence
        data object resumed : Silence
    }

    /** Bits per second since the last reading. */
    fun takeBitsPerSecond(now: Ticks): Long = synchronized(this) {
        val seconds = (now - since).seconds
        // Zero elapsed time gives 0 instead of dividing by zero; e.g. 250000 bytes over 2 s gives
        // 1000000 bits per second.
        val rate = if (seconds > 0) (bytes * 8 / seconds).toLong() else 0L
        // The counters restart so each reading covers only the span since the previous one.
        bytes = 0
        since = now
        rate
    }

    companion object {
        // Two seconds without a picture counts as silence.
        val SILENCE = TickSpan.seconds(2.0)
    }
}
