/*
 * Drives a ConsoleFacade whose link, ring and local-camera ports do nothing but write one line per
 * call into calls, with console settings kept in a per-test temporary folder. Events reach the
 * console through the handlers the ports capture in onEvent, so linkEvents and cameraEvents stay
 * no-ops until facade() has built the console, and every test builds it first. Effects run inline
 * and the scope is unconfined, so every port call and state change has happened by the time the
 * next line asserts. Tests that check only later calls skip the construction's "discoverable" line
 * with drop(1) or read just the tail with takeLast.
 */
package evvirel.videodelay.application

import evvirel.videodelay.desktop.platform.DesktopConsoleSettings
import evvirel.videodelay.domain.CaptureProfile
import evvirel.videodelay.domain.ClockEstimate
import evvirel.videodelay.domain.ConsoleEvent
import evvirel.videodelay.domain.ConsoleLayout
import evvirel.videodelay.domain.ConsoleLinkPort
import evvirel.videodelay.domain.ConsoleRingsPort
import evvirel.videodelay.domain.ConsoleState
import evvirel.videodelay.domain.DeviceKind
import evvirel.videodelay.domain.EmplacementID
import evvirel.videodelay.domain.EmplacementLink
import evvirel.videodelay.domain.KeyMaterial
import evvirel.videodelay.domain.LinkErrorCode
import evvirel.videodelay.domain.LinkHealth
import evvirel.videodelay.domain.LinkMessage
import evvirel.videodelay.domain.LocalCamera
import evvirel.videodelay.domain.LocalCamerasPort
import evvirel.videodelay.domain.Notice
import evvirel.videodelay.domain.PairingCode
import evvirel.videodelay.domain.PeerIdentity
import evvirel.videodelay.domain.RingBudget
import evvirel.videodelay.domain.SensorCaps
import evvirel.videodelay.domain.SensorStatus
import evvirel.videodelay.domain.SessionState
import evvirel.videodelay.domain.StartSpec
import evvirel.videodelay.domain.TXTRecord
import evvirel.videodelay.domain.TickSpan
import evvirel.videodelay.domain.Ticks
import java.nio.file.Path
import kotlin.random.Random
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertTrue
import kotlin.uuid.Uuid
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import org.junit.jupiter.api.io.TempDir

/** The console's rules through [ConsoleFacade], joined to its ports as DesktopContainer joins them. */
class ConsoleFacadeTest {
    /**
     * JUnit gives each test a fresh folder; DesktopConsoleSettings reads and writes its stored
     * cameras there, and the restart test reopens the same folder to see what survived.
     */
    @TempDir lateinit var dir: Path

    /** Every port call, in order, as one line each. */
    private val calls = ArrayList<String>()
    /**
     * Replaced by the handler the link's onEvent receives; calling it before that does nothing.
     */
    private var linkEvents: (ConsoleEvent) -> Unit = {}
    private var cameraEvents: (ConsoleEvent) -> Unit = {}
    /**
     * A var so the restart test can cancel this scope and hand the second console a fresh one;
     * Unconfined runs launched work in the caller until its first suspension.
     */
    private var scope = CoroutineScope(Dispatchers.Unconfined)

    /**
     * Records discoverable, accept (with the profile's width), reject and disconnect; health
     * always reports 2,000,000 bits per second and the service always resolves as "Console".
     */
    private val link = object : ConsoleLinkPort {
        override fun setDiscoverable(on: Boolean, identity: KeyMaterial, record: TXTRecord) { calls += "discoverable $on ${record.name}" }
        override fun republish(record: TXTRecord) {}
        override fun accept(peer: PeerIdentity, emplacement: EmplacementID, config: StartSpec) { calls += "accept ${peer.name} $emplacement ${config.profile.width}" }
        override fun reject(peer: PeerIdentity, reason: LinkErrorCode) { calls += "reject ${peer.name} $reason" }
        override fun send(message: LinkMessage, emplacement: EmplacementID) {}
        override fun disconnect(emplacement: EmplacementID, reason: LinkErrorCode) { calls += "disconnect $emplacement $reason" }
        override fun dropAll(reason: LinkErrorCode) {}
        override fun health(emplacement: EmplacementID) = LinkHealth(bitsPerSecond = 2_000_000)
        override fun resolvedService() = "Console"
        override fun onEvent(handler: (ConsoleEvent) -> Unit) { linkEvents = handler }
        override fun tick(now: Ticks) {}
    }
    /**
     * Records every ring call except reset, with the delay in seconds, the clock offset in
     * microseconds and the rotation in degrees.
     */
    private val rings = object : ConsoleRingsPort {
        override fun open(emplacement: EmplacementID, budget: RingBudget, profile: CaptureProfile) { calls += "open $emplacement" }
        override fun close(emplacement: EmplacementID) { calls += "close $emplacement" }
        override fun reset(emplacement: EmplacementID) {}
        override fun setDelay(delay: TickSpan, emplacement: EmplacementID) { calls += "delay ${delay.seconds} $emplacement" }
        override fun setClockOffset(estimate: ClockEstimate, emplacement: EmplacementID) { calls += "offset ${estimate.offsetMicroseconds} $emplacement" }
        override fun setRotation(degrees: Long, emplacement: EmplacementID) { calls += "rotation $degrees $emplacement" }
    }
    /**
     * Records start with its emplacement and stop without the camera's id, so a test tells cameras
     * apart only by the emplacement of the matching ring call.
     */
    private val cameras = object : LocalCamerasPort {
        override fun onEvent(handler: (ConsoleEvent) -> Unit) { cameraEvents = handler }
        override fun start(camera: Uuid, emplacement: EmplacementID, profile: CaptureProfile) { calls += "camera start $emplacement" }
        override fun stop(camera: Uuid) { calls += "camera stop" }
        override fun health(camera: Uuid) = LinkHealth(bitsPerSecond = 1_000)
        override fun tick(now: Ticks) {}
    }

    private val consoleID = Uuid.random()
    private val webcam = LocalCamera(Uuid.random(), "Webcam")
    private val alice = PeerIdentity(Uuid.random(), DeviceKind.other, "Alice")
    private val bob = PeerIdentity(Uuid.random(), DeviceKind.other, "Bob")
    /**
     * 640 by 480 at 60; the 640 is what shows up in each "accept" line as the width the sensor is
     * started with.
     */
    private val caps = SensorCaps(640, 480, 60)

    /**
     * hold collects each value given to the display-awake callback, true for a claim and false for
     * a release. The interpreter runs each effect at once through it.run(), the clock always reads
     * Ticks(0) and Random(1) is seeded, so repeated runs make the same calls. The cameras loaded
     * from dir seed the state, which is how the second console in the restart test knows where the
     * webcam was. PairingCode(42) yields a nullable, hence the !!.
     */
    private fun facade(hold: MutableList<Boolean> = ArrayList()): ConsoleFacade {
        val interpreter = ConsoleEffectInterpreter(link, rings, cameras) { it.run() }
        interpreter.setHoldDisplayAwake { hold += it }
        val settings = DesktopConsoleSettings(dir)
        val stored = settings.load()
        return ConsoleFacade(
            ConsoleState(consoleID, "Console", PairingCode(42)!!, true, cameras = stored.cameras),
            interpreter, { Ticks(0) }, scope, Random(1), settings,
        )
    }

    /**
     * A pairing request without a fingerprint, made at Ticks(0) with the 640 by 480 caps.
     */
    private fun pairing(peer: PeerIdentity) = ConsoleEvent.peerRequestedPairing(peer, caps, fingerprint = null, Ticks(0))

    /**
     * Cancels whatever the console launched in the current scope, including a second scope swapped
     * in by the restart test.
     */
    @AfterTest
    fun stop() = scope.cancel()

    @Test
    fun `a waiting sensor is accepted into an emplacement or refused`() {
        // Building the console makes it discoverable at once, under the name given to
        // ConsoleState.
        val console = facade()
        assertEquals(listOf("discoverable true Console"), calls)
        linkEvents(pairing(alice))
        linkEvents(pairing(bob))
        // Waiting sensors keep the order their requests arrived in.
        assertEquals(listOf("Alice", "Bob"), console.state.waiting.map { it.peer.name })

        console.accept(alice.deviceID, EmplacementID.two)
        // The ring is armed before the sensor is welcomed, with what the sensor can capture.
        assertEquals(listOf("open two", "accept Alice two 640"), calls.drop(1))
        // The slot holds the sensor as soon as it is accepted, before any ready event.
        assertEquals(EmplacementLink.sensor(alice), console.state.emplacements[EmplacementID.two]!!.link)
        console.refuse(bob.deviceID)
        assertEquals("reject Bob refused", calls.last())
        assertTrue(console.state.waiting.isEmpty())

        // peerReady adds no port call, so the last two calls checked below come from the clock
        // estimate and the report alone.
        linkEvents(ConsoleEvent.peerReady(EmplacementID.two))
        linkEvents(ConsoleEvent.clockEstimated(EmplacementID.two, ClockEstimate(1500)))
        // In this report 80 lands in the slot's battery percentage and 90 becomes the ring's
        // rotation.
        linkEvents(ConsoleEvent.peerReported(EmplacementID.two, SensorStatus(null, 80, 90)))
        assertEquals(listOf("offset 1500 two", "rotation 90 two"), calls.takeLast(2))
        val slot = console.state.emplacements[EmplacementID.two]!!
        assertEquals(EmplacementLink.sensor(alice), slot.link)
        assertEquals(80L, slot.health.batteryPercent)
        assertEquals(1500L, slot.health.estimate?.offsetMicroseconds)
    }

    @Test
    fun `delay, layout and session change the state and the rings, and the session holds the display awake`() {
        val hold = ArrayList<Boolean>()
        val console = facade(hold)
        // One delay call per emplacement, in allCases order, each of 3.0 seconds.
        console.setDelay(TickSpan.seconds(3.0))
        assertEquals(EmplacementID.allCases.map { "delay 3.0 $it" }, calls.drop(1))
        // Out-of-range delays are clamped to SessionState's bounds rather than refused: 99 seconds
        // gives maxDelay and -1 gives minDelay.
        console.setDelay(TickSpan.seconds(99.0))
        assertEquals(SessionState.maxDelay, console.state.setup.delay)
        console.setDelay(TickSpan.seconds(-1.0))
        assertEquals(SessionState.minDelay, console.state.setup.delay)
        console.choose(ConsoleLayout.full)
        assertEquals(ConsoleLayout.full, console.state.setup.layout)

        console.startSession()
        console.startSession()
        assertTrue(console.state.running && console.state.setup.hasStarted)
        console.endSession()
        assertFalse(console.state.running)
        // A second start changes nothing: one claim is taken and one given back.
        assertEquals(listOf(true, false), hold)
    }

    @Test
    fun `a local camera starts into a free emplacement, is kept in console json and restarts next time`() {
        val console = facade()
        cameraEvents(ConsoleEvent.camerasChanged(listOf(webcam)))
        // The ring is opened before the camera is asked to start.
        console.startCamera(webcam.id, EmplacementID.three)
        assertEquals(listOf("open three", "camera start three"), calls.drop(1))
        // Only the cameraStarted event puts the camera in the slot and writes it to the stored
        // settings read back below.
        cameraEvents(ConsoleEvent.cameraStarted(EmplacementID.three))
        assertEquals(EmplacementLink.camera(webcam.id), console.state.emplacements[EmplacementID.three]!!.link)
        assertEquals(mapOf(EmplacementID.three to webcam.id), DesktopConsoleSettings(dir).load().cameras)

        // The first console's scope is cancelled and calls cleared, so the second console's lines
        // stand alone.
        scope.cancel()
        scope = CoroutineScope(Dispatchers.Unconfined)
        calls.clear()
        // The next start lists the camera again and puts it back where it was.
        val again = facade()
        cameraEvents(ConsoleEvent.camerasChanged(listOf(webcam)))
        assertEquals(listOf("discoverable true Console", "open three", "camera start three"), calls)
        // Releasing stops the camera before closing its ring and removes it from the stored
        // settings.
        again.release(EmplacementID.three)
        assertEquals(listOf("camera stop", "close three"), calls.takeLast(2))
        assertTrue(DesktopConsoleSettings(dir).load().cameras.isEmpty())
    }

    @Test
    fun `accepting into an occupied emplacement lets the occupant go first`() {
        val console = facade()
        cameraEvents(ConsoleEvent.camerasChanged(listOf(webcam)))
        // The camera is started but never confirmed with cameraStarted, and accepting into its
        // slot still stops it.
        console.startCamera(webcam.id, EmplacementID.one)
        linkEvents(pairing(alice))
        linkEvents(pairing(bob))
        console.accept(alice.deviceID, EmplacementID.one)
        console.accept(bob.deviceID, EmplacementID.one)
        // The first three calls are discoverable, open one and camera start one. Alice displaces
        // the camera: camera stop, close one, then a fresh ring and her accept. Bob then displaces
        // Alice: she is disconnected with reason released and her ring closed before his ring is
        // opened and he is accepted.
        assertEquals(
            listOf("camera stop", "close one", "open one", "accept Alice one 640", "disconnect one released", "close one", "open one", "accept Bob one 640"),
            calls.drop(3),
        )
        assertEquals("Bob", console.state.emplacements[EmplacementID.one]!!.name)
        // No camera stays assigned in the state once it has been displaced.
        assertTrue(console.state.cameras.isEmpty())
    }

    @Test
    fun `a sensor that leaves, goes silent or stops answering, and a failing camera`() {
        val console = facade()
        for (peer in listOf(alice, bob)) linkEvents(pairing(peer))
        console.accept(alice.deviceID, EmplacementID.one)
        console.accept(bob.deviceID, EmplacementID.two)
        // mediaSilent only marks the slot silent; the sensor keeps its place.
        linkEvents(ConsoleEvent.mediaSilent(EmplacementID.one, Ticks(5)))
        assertTrue(console.state.emplacements[EmplacementID.one]!!.silent)
        linkEvents(ConsoleEvent.mediaResumed(EmplacementID.one))
        assertFalse(console.state.emplacements[EmplacementID.one]!!.silent)

        calls.clear()
        // A sensor that leaves and one whose heartbeat is lost both have their ring closed.
        linkEvents(ConsoleEvent.peerLeft(EmplacementID.one))
        linkEvents(ConsoleEvent.heartbeatLost(EmplacementID.two))
        assertEquals(listOf("close one", "close two"), calls)
        assertTrue(console.state.emplacements.values.none { it.link.isOccupied })
        // The notice afterwards names the emplacement whose heartbeat was lost.
        assertEquals(Notice.sensorLost(EmplacementID.two), console.state.notice)
        // A late report of a sensor that is gone changes nothing.
        val before = console.state
        // Emplacement one is free by now, so this report neither touches health nor sends a
        // rotation, and the whole state compares equal.
        linkEvents(ConsoleEvent.peerReported(EmplacementID.one, SensorStatus(null, 5, 180)))
        assertEquals(before, console.state)

        cameraEvents(ConsoleEvent.camerasChanged(listOf(webcam)))
        console.startCamera(webcam.id, EmplacementID.four)
        // A failure before any cameraStarted closes the ring, frees the slot and leaves nothing
        // stored.
        cameraEvents(ConsoleEvent.cameraFailed(EmplacementID.four))
        assertEquals("close four", calls.last())
        assertEquals(Notice.cameraFailed(EmplacementID.four), console.state.notice)
        assertIs<EmplacementLink.free>(console.state.emplacements[EmplacementID.four]!!.link)
        assertTrue(DesktopConsoleSettings(dir).load().cameras.isEmpty())
        // A failed handshake is shown as a wrong pairing code.
        linkEvents(ConsoleEvent.peerAuthFailed(Ticks(9)))
        assertEquals(Notice.wrongCode, console.state.notice)
    }
}
