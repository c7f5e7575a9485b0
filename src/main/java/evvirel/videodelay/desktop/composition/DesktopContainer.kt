package evvirel.videodelay.desktop.composition

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.unit.IntSize

import evvirel.videodelay.application.ConsoleEffectInterpreter
import evvirel.videodelay.application.ConsoleFacade
import evvirel.videodelay.desktop.AppVersion
import evvirel.videodelay.desktop.camera.CameraPrivacy
import evvirel.videodelay.desktop.camera.FfmpegCameraCatalog
import evvirel.videodelay.desktop.camera.FfmpegCameraSource
import evvirel.videodelay.desktop.camera.LocalCameraHub
import evvirel.videodelay.desktop.camera.LocalPictureSink
import evvirel.videodelay.desktop.link.Advertisers
import evvirel.videodelay.desktop.link.ConsoleLink
import evvirel.videodelay.desktop.link.JmdnsAdvertiser
import evvirel.videodelay.desktop.link.QRCodeImage
import evvirel.videodelay.desktop.link.ServiceAdvertising
import evvirel.videodelay.desktop.link.SilentAdvertising
import evvirel.videodelay.desktop.link.WindowsDnsSd
import evvirel.videodelay.desktop.link.WindowsDnsSdAdvertiser
import evvirel.videodelay.desktop.platform.AppDirs
import evvirel.videodelay.desktop.platform.ConsoleIdentity
import evvirel.videodelay.desktop.platform.DesktopConsoleSettings
import evvirel.videodelay.desktop.platform.DesktopSettings
import evvirel.videodelay.desktop.platform.DisplaySleepGuard
import evvirel.videodelay.desktop.platform.Log
import evvirel.videodelay.desktop.platform.SampleTiming
import evvirel.videodelay.desktop.platform.SystemMotion
import evvirel.videodelay.desktop.platform.atomicWrite
import evvirel.videodelay.desktop.video.ConsoleRings
import evvirel.videodelay.desktop.video.FfmpegH264Decoder
import evvirel.videodelay.domain.ConsoleLayout
import evvirel.videodelay.domain.ConsoleState
import evvirel.videodelay.domain.EmplacementID
import evvirel.videodelay.domain.PairingCode
import evvirel.videodelay.domain.PairingPayload
import evvirel.videodelay.domain.TickSpan
import evvirel.videodelay.media.FrameReassembly
import evvirel.videodelay.net.LinkTls
import evvirel.videodelay.ui.console.ConsoleContainerApi
import evvirel.videodelay.ui.localization.Languages
import evvirel.videodelay.ui.localization.SystemLocales

import java.awt.ComponentOrientation
import java.awt.Cursor
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.security.SecureRandom
import java.util.Locale
import java.util.concurrent.Executors

import kotlin.random.Random
import kotlin.random.asKotlinRandom
import kotlin.uuid.Uuid

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.swing.Swing
import kotlinx.coroutines.withContext

/**
 * Composition root du bureau : compose les briques (desktop, domain, media, net, ui) et expose un
 * [ConsoleFacade] + une API d'UI. Le pilotage et les effets sont dans le partagé ; la plomberie
 * propre à JVM reste ici.
 *
 * Les capacités dont l'interface a besoin (liste des caméras, curseurs de redimensionnement,
 * image d'un emplacement, QR d'appairage) sont exposées via [ConsoleContainerApi], sans que
 * l'interface connaisse les classes de la JVM.
 */
public class DesktopContainer internal constructor(
    mdns: Boolean = Advertisers.forced() != "off",
    private val debugHooksAllowed: Boolean = AppVersion.debugHooks,
    private val random: Random = SecureRandom().asKotlinRandom(),
) : ConsoleContainerApi {
    /**
     * SupervisorJob keeps a failing child coroutine from cancelling its siblings.
     * Dispatchers.Swing runs the coroutines on the interface thread, so values written to flows
     * here are seen in order by the UI.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Swing)
    private val settings = DesktopSettings(AppDirs.data)

    private val sleepGuard = DisplaySleepGuard()

    /** Identifiant de la régie, conservé dans le dossier de données. */
    public val consoleID: Uuid = ConsoleIdentity.consoleID(AppDirs.data)
    private val name = ConsoleIdentity.systemName()

    private val rings = ConsoleRings({ FfmpegH264Decoder() })
    private val consoleSettings = DesktopConsoleSettings(AppDirs.data)
    private val cameras: LocalCameraHub = run {
        // Un seul fil (démon) pour l'inventaire : les listages s'exécutent l'un après l'autre.
        val catalog = FfmpegCameraCatalog()
        // The daemon flag keeps this inventory thread from holding the JVM open at exit.
        val inventory = Executors.newSingleThreadExecutor { runnable ->
            Thread(runnable, "videodelay-camera-list").apply { isDaemon = true }
        }
        LocalCameraHub(
            catalog,
            { device, profile, sink ->
                FfmpegCameraSource(device, profile, sink, clock = { SampleTiming.nowMicroseconds() })
            },
            LocalPictureSink { emplacement, bytes, pts, isKey ->
                rings.appendLocal(emplacement, bytes, pts, isKey)
            },
            { SampleTiming.now() },
            inventory,
            { CameraPrivacy.deniedForDesktopApps() },
        )
    }
    private val reassembly = FrameReassembly { emplacement, frame, bytes ->
        rings.append(emplacement, frame, bytes)
    }
    // mDNS coupé : annonceur muet ; sinon celui que la plateforme retient.
    private val advertising: ServiceAdvertising = if (!mdns) SilentAdvertising() else Advertisers.select(
        windows = { WindowsDnsSdAdvertiser(ConsoleIdentity.kind, WindowsDnsSd(ConsoleIdentity.windowsMdnsHostName())) },
        jmdns = { JmdnsAdvertiser(name, ConsoleIdentity.kind) },
    )
    /** Liaison réseau de la régie. */
    public val link: ConsoleLink = ConsoleLink(
        reassembly = reassembly,
        advertising = advertising,
        clock = { SampleTiming.now() },
        microseconds = { SampleTiming.nowMicroseconds() },
    )

    override val console: ConsoleFacade
    /** Langues de l'interface : locales du système et libellés propres à la plateforme. */
    override val languages: Languages = Languages(DesktopLocales) { PlatformWords.words(it) }
    override val languageChoice: StateFlow<String?> = settings.language

    // Rafraîchi périodiquement : le réglage système peut changer pendant que l'appli tourne.
    private val reducedMotion = MutableStateFlow(false)
    override val reduceMotion: StateFlow<Boolean> = reducedMotion

    // ── Capacités exposées à l'interface ──

    /** Le bureau liste ses caméras locales. */
    override val listsLocalCameras: Boolean = true

    /** Curseur de redimensionnement : est-ouest si horizontal, sinon nord-sud. */
    override fun resizeIcon(horizontal: Boolean): PointerIcon =
        PointerIcon(Cursor(if (horizontal) Cursor.E_RESIZE_CURSOR else Cursor.N_RESIZE_CURSOR))

    /** Rend l'image d'un emplacement. */
    @Composable
    override fun Picture(emplacement: EmplacementID, modifier: Modifier) {
        rings.surface(emplacement).Picture(modifier)
    }

    /** Taille affichée de l'image d'un emplacement. */
    override fun displaySize(emplacement: EmplacementID): StateFlow<IntSize?> =
        rings.surface(emplacement).displaySize

    /** Image QR de la charge d'appairage (peut être null). */
    override fun qrCode(payload: PairingPayload): ImageBitmap? {
        return QRCodeImage.make(payload)
    }

    /** Libère liaison, annonce, caméras, anneaux et veille hors du fil d'interface, puis appelle [then] dans la portée. */
    public fun shutdown(then: () -> Unit) {
        // Teardown runs on a non-daemon thread and off the Swing thread, so blocking closes do not
        // freeze the interface. The thread also keeps the JVM alive until every release has
        // finished.
        Thread({
            // Only the link shutdown and the advertiser close are wrapped here. A failure in
            // either one is logged and does not stop the cameras, rings and sleep guard from being
            // released.
            runCatching { link.shutdown() }.onFailure { Log.w(TAG, "link shutdown", it) }
            runCatching { advertising.close() }.onFailure { Log.w(TAG, "advertising close", it) }
            cameras.shutdown()
            rings.shutdown()
            sleepGuard.shutdown()
            // The callback is dispatched back onto the Swing scope. If close() has already
            // cancelled the scope, then is never called.
            scope.launch { then() }
        }, "videodelay-shutdown").start()
    }

    /**
     * This cancels every coroutine started in the scope, including the motion poll and the debug
     * loops. Call it only after the shutdown callback, because that callback runs in the same
     * scope.
     */
    public fun close() {
        scope.cancel()
    }

    private object DesktopLocales : SystemLocales {
        override fun preferred(): List<Locale> = listOf(Locale.getDefault())
        /**
         * Locales whose orientation is not left to right are treated as right to left.
         */
        override fun isRightToLeft(locale: Locale): Boolean =
            ComponentOrientation.getOrientation(locale).isLeftToRight.not()
    }

    private companion object {
        private const val TAG = "container"
        private const val MOTION_POLL_MILLIS = 5000L
    }

    /**
     * The order of these steps matters: the facade is assigned before debugPairing and
     * followSystemMotion start, because their coroutines read console. If they ran first, console
     * would still be unassigned when they touch it.
     */
    init {
        val stored = consoleSettings.load()
        // The code is drawn uniformly from 0 to 9999. It is generated and saved only when the
        // settings hold none, so a pairing code stays the same across launches until the stored
        // one is cleared.
        val code = stored.code ?: PairingCode(random.nextLong(0L, 10_000L))!!
        if (stored.code == null) {
            consoleSettings.save(stored.copy(code = code))
        }
        val initial = ConsoleState(
            consoleID,
            name,
            code,
            true,
            cameras = stored.cameras,
        )
        val interpreter = ConsoleEffectInterpreter(link, rings, cameras)
        interpreter.setHoldDisplayAwake { held -> sleepGuard.setHeld(held) }
        console = ConsoleFacade(
            initialState = initial,
            effects = interpreter,
            monotonicMillis = { SampleTiming.now() },
            scope = scope,
            random = random,
            settings = consoleSettings,
        )
        Log.i(TAG, "régie \"$name\" ${consoleID.toString().uppercase()}, mDNS ${if (mdns) advertising::class.simpleName else "off"}")
        debugPairing(code)
        prewarmTls()
        followSystemMotion()
    }

    // Relit le réglage « réduire les animations » du système toutes les MOTION_POLL_MILLIS ms.
    private fun followSystemMotion() {
        scope.launch {
            while (true) {
                // The system query runs on IO, so a slow read never blocks the Swing thread. The
                // result is then assigned back on Swing.
                reducedMotion.value = withContext(Dispatchers.IO) {
                    SystemMotion.reduced()
                }
                delay(MOTION_POLL_MILLIS)
            }
        }
    }

    /** Warms up TLS on a daemon thread and logs how long it took. */
    private fun prewarmTls() {
        Thread({
            val started = System.nanoTime()
            val negotiated = runCatching { LinkTls.prewarm() }
                .onFailure { Log.w(TAG, "TLS prewarm", it) }
                .getOrNull()
            // Nanoseconds are converted to whole milliseconds, so 2,500,000 ns is logged as 2 ms.
            val millis = (System.nanoTime() - started) / 1_000_000
            Log.i(TAG, "TLS warmed in $millis ms${if (negotiated == null) ", without a handshake" else ""}")
        }, "videodelay-tls-prewarm").apply { isDaemon = true }.start()
    }

    /**
     * Debug hook, only in builds with debug hooks: every second, writes the current pairing code,
     * console ID and ports to the file named by `videodelay.debugPairing`, link diagnostics to
     * `<path>.diagnostics`, and runs commands found in `<path>.command`.
     */
    private fun debugPairing(code: PairingCode) {
        // A missing or blank property turns the hook off entirely. When the property is set but
        // the build has no debug hooks, a warning is logged instead.
        val path = System.getProperty("videodelay.debugPairing")?.takeIf { it.isNotBlank() } ?: return
        if (!debugHooksAllowed) {
            Log.w(TAG, "videodelay.debugPairing ignored: this build has no debug hooks")
            return
        }
        val file = Paths.get(path)
        val diagnostics = Paths.get("$path.diagnostics")
        val command = Paths.get("$path.command")
        scope.launch {
            while (true) {
                // Write failures are swallowed so that one bad tick does not end the loop. The
                // next second tries again. A port that is not yet bound is written as 0.
                runCatching {
                    val text = "${console.state.code.text}\n${consoleID.toString().uppercase()}\n${link.controlPort ?: 0}\n${link.mediaPort ?: 0}\n"
                    atomicWrite(file, text.toByteArray(StandardCharsets.UTF_8))
                }
                val lines = buildString {
                    for (id in EmplacementID.allCases) {
                        // This assumes that state.emplacements has an entry for every
                        // EmplacementID. A missing entry would throw and end the loop, since this
                        // part is not wrapped in runCatching.
                        val slot = console.state.emplacements[id]!!
                        if (slot.link.isOccupied) {
                            val h = slot.health
                            append("${id.rawValue} ${slot.name} ${slot.link::class.simpleName}")
                            // The rate is reported in kb/s using integer division, so 1,500,999
                            // bits per second is shown as 1500kb/s.
                            append(" ${h.bitsPerSecond / 1000}kb/s lost=${h.framesLost}")
                            append(" datagrams-lost=${h.datagramsLost} refused=${h.datagramsRefused}")
                            append(" offset=${h.estimate?.offsetMicroseconds ?: 0}us")
                            append(" ${rings.counters(id)} lag=${rings.takeArrivalLag(id)}ms ${rings.snapshot(id)}\n")
                        }
                    }
                }
                runCatching {
                    atomicWrite(diagnostics, lines.toByteArray(StandardCharsets.UTF_8))
                }
                obey(command)
                delay(1_000)
            }
        }
        Log.w(TAG, "debug pairing file at $file: the code is written to disk")
    }

    /** Commandes de banc lues dans un fichier signal, ensuite effacé : `layout full|…`, `delay <s>`, `start`, `end`. */
    private fun obey(file: Path) {
        // If the file is absent or unreadable, the command is skipped. The file is deleted right
        // after it is read, and its commands run only if that delete succeeds, so each runs once.
        val text = runCatching { String(Files.readAllBytes(file), StandardCharsets.UTF_8) }.getOrNull() ?: return
        if (runCatching { Files.delete(file) }.isFailure) return
        for (line in text.lines().map(String::trim).filter(String::isNotEmpty)) {
            val parts = line.split(' ')
            // Unknown verbs are ignored but still logged. For layout, any argument other than full
            // selects grid2x2. For delay, an argument that is missing or not a number does
            // nothing.
            when (parts[0]) {
                "layout" -> console.choose(if (parts.getOrNull(1) == "full") ConsoleLayout.full else ConsoleLayout.grid2x2)
                "delay" -> parts.getOrNull(1)?.toDoubleOrNull()?.let { console.setDelay(TickSpan.seconds(it)) }
                "start" -> console.startSession()
                "end" -> console.endSession()
            }
            Log.i(TAG, "debug command: $line")
        }
    }
}
