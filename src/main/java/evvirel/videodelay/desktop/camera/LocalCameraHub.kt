package evvirel.videodelay.desktop.camera

import evvirel.videodelay.desktop.platform.Log
import evvirel.videodelay.domain.CaptureProfile
import evvirel.videodelay.domain.ConsoleEvent
import evvirel.videodelay.domain.EmplacementID
import evvirel.videodelay.domain.LinkHealth
import evvirel.videodelay.domain.LocalCamera
import evvirel.videodelay.domain.LocalCamerasPort
import evvirel.videodelay.domain.Ticks
import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.uuid.Uuid

/**
 * Desktop's controller adapter for the player's local cameras.
 *
 * **`onEvent` sequencing.** `onEvent` stores the handler and ends with [rescan], so the first
 * scan's `camerasChanged` reaches the handler just registered.
 */
class LocalCameraHub(
    /** Lists the attached cameras. */
    private val catalog: CameraCatalog,

    /** The factory for each run's source. */
    private val makeSource: (CameraDevice, CaptureProfile, CameraSink) -> CameraSource,

    private val pictures: LocalPictureSink,

    /** The monotonic clock. */
    private val clock: () -> Ticks,

    /** Where [catalog] scans run. */
    private val background: Executor,

    /** Whether Windows' privacy settings deny the camera to desktop apps — read before every
     * start. */
    private val privacyDenied: () -> Boolean = { false },

    /** Re-scans every N ticks. */
    private val rescanSeconds: Int = 3,
) : LocalCamerasPort {

    private val lock = Any()
    private var handler: ((ConsoleEvent) -> Unit)? = null
    private var devices: Map<Uuid, CameraDevice> = emptyMap()
    private var listed: List<LocalCamera>? = null
    private val running = HashMap<Uuid, CameraRun>()
    private val scanning = AtomicBoolean(false)
    private var ticks = 0

    override fun onEvent(handler: (ConsoleEvent) -> Unit) {
        synchronized(lock) { this.handler = handler }
        rescan()
    }

    override fun start(camera: Uuid, emplacement: EmplacementID, profile: CaptureProfile) {
        // The old run is taken out under the lock but halted outside it, so a slow halt never
        // blocks other callers.
        synchronized(lock) { running.remove(camera) }?.let { superseded ->
            superseded.halt()
            // Give the superseded source a bounded moment to stop before the emplacement is
            // reused.
            superseded.source?.awaitStopped(STOP_WAIT_MILLIS)

        }
        val device = synchronized(lock) { devices[camera] }
        // Privacy is checked on every start: the user may turn the camera off for desktop apps
        // at any time. The log line explains why the tile stays black.
        if (device == null || privacyDenied()) {
            device?.let { Log.w(TAG, "${it.name}: the camera is off for desktop apps in Windows' privacy settings") }
            // No run was started: the tile has to leave the starting state.
            emit(ConsoleEvent.cameraFailed(emplacement))
            return
        }
        // The run records its start time from the monotonic clock; it is registered only after its
        // source exists.
        val run = CameraRun(emplacement, clock())
        val sink = object : CameraSink {
            override fun picture(unit: ByteArray, ptsMicroseconds: Long, isKeyframe: Boolean) {
                // A run that no longer forwards passes nothing on, however late a frame lands.
                if (!run.isForwarding) return
                pictures.append(emplacement, unit, ptsMicroseconds, isKeyframe)
                // Only the picture that flips the run to started returns true, so cameraStarted is
                // emitted once per run.
                if (run.picture(clock(), unit.size)) emit(ConsoleEvent.cameraStarted(emplacement))
            }

            override fun failed(reason: String) {
                // The run's failure latch lets only the first failure through; repeats from the
                // same source are dropped.
                if (!run.fail()) return
                if (!run.hasStarted) {
                    // Never produced a picture: a permanent failure. Tied to this run's own
                    // latch so it fires once.
                    emit(ConsoleEvent.cameraFailed(emplacement))
                    return
                }
                // Produced pictures before and died now. Rescan first: only a camera that is
                // still attached, and whose run is still the current one, reports a failure —
                // an unplugged camera is left to read as silence.
                background.execute {
                    val attached = catalog.list()
                    apply(attached)
                    // Identity, not equality: a newer run started for the same camera makes this
                    // late failure report nothing.
                    val current = synchronized(lock) { running[camera] === run }
                    if (current && attached.any { it.id == camera }) {
                        emit(ConsoleEvent.cameraFailed(emplacement))
                    }
                }
            }
        }
        val source = makeSource(device, profile, sink)
        run.source = source
        // The run is registered before the source starts, so a failure raised during start already
        // finds it current.
        synchronized(lock) { running[camera] = run }
        source.start()
    }

    override fun stop(camera: Uuid) {
        synchronized(lock) { running.remove(camera) }?.halt()
    }

    override fun health(camera: Uuid): LinkHealth {
        // An unknown or stopped camera reports zero bits per second.
        val run = synchronized(lock) { running[camera] }
        // Only the effective rate travels; everything else keeps its default.
        return LinkHealth(
            bitsPerSecond = run?.takeBitsPerSecond(clock()) ?: 0,
        )
    }

    override fun tick(now: Ticks) {
        // Runs are copied under the lock so emitting events never happens while holding it.
        for (run in synchronized(lock) { running.values.toList() }) {
            when (val change = run.checkSilence(now)) {
                is CameraRun.Silence.fell -> emit(ConsoleEvent.mediaSilent(run.emplacement, change.since))
                CameraRun.Silence.resumed -> emit(ConsoleEvent.mediaResumed(run.emplacement))
                null -> Unit
            }
        }
        // With the default of 3, every third tick triggers a rescan; a value below 1 is treated as
        // 1.
        ticks++
        if (ticks % rescanSeconds.coerceAtLeast(1) == 0) rescan()
    }

    /** App close. Halts every run but never awaits them. */
    fun shutdown() {
        val live = synchronized(lock) {
            val all = running.values.toList(); running.clear(); all
        }
        live.forEach(CameraRun::halt)
    }

    /** Scans on the background executor. A scan already in flight absorbs the request. */
    fun rescan() {
        // Only one scan is queued at a time; the flag is cleared in finally, so a throwing catalog
        // never blocks later scans.
        if (!scanning.compareAndSet(false, true)) return
        background.execute {
            try {
                apply(catalog.list())
            } finally {
                scanning.set(false)
            }
        }
    }

    private fun apply(found: List<CameraDevice>) {
        // One entry per device id; the first one listed wins.
        val index = LinkedHashMap<Uuid, CameraDevice>()
        for (device in found) index.putIfAbsent(device.id, device)
        val snapshot = index.values.map { LocalCamera(it.id, it.name) }
        // Devices are always replaced, but an event goes out only when the listed id-and-name
        // snapshot differs from the last one.
        val changed = synchronized(lock) {
            devices = index
            (snapshot != listed).also { listed = snapshot }
        }
        if (changed) emit(ConsoleEvent.camerasChanged(snapshot))
    }

    private fun emit(event: ConsoleEvent) {
        // The handler is read under the lock but invoked outside it, so a handler calling back
        // into the hub cannot deadlock.
        synchronized(lock) { handler }?.invoke(event)
    }

    private companion object {
        const val TAG = "cameras"

        /** How long a start waits for a superseded source to stop. */
        const val STOP_WAIT_MILLIS: Long = 500
    }
}
