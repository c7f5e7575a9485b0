package evvirel.videodelay.desktop.video

import androidx.compose.ui.unit.IntSize
import evvirel.videodelay.desktop.camera.CameraCatalog
import evvirel.videodelay.desktop.camera.CameraDevice
import evvirel.videodelay.desktop.camera.FfmpegCameraSource
import evvirel.videodelay.desktop.camera.LocalCameraHub
import evvirel.videodelay.desktop.camera.LocalPictureSink
import evvirel.videodelay.desktop.platform.SampleTiming
import evvirel.videodelay.domain.CaptureProfile
import evvirel.videodelay.domain.EmplacementID
import evvirel.videodelay.domain.Readiness
import evvirel.videodelay.domain.RingBudget
import evvirel.videodelay.domain.TickSpan
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlin.test.fail

/** A local camera (lavfi's test picture, paced like a camera) shown delayed. */
class DelayedLocalFeedTest {
    private val e = EmplacementID.two
    private val profile = CaptureProfile(640, 360, 30, 1_000_000, TickSpan.seconds(1.0))
    /**
     * The realtime filter paces lavfi's test source at its frame rate, as a real camera is paced.
     */
    private val camera = CameraDevice("test", "Test", "lavfi", "testsrc=size=640x360:rate=30,realtime")
    private val rings = ConsoleRings({ FfmpegH264Decoder() })
    private val surface = rings.surface(e)

    /** The moment, in µs of the sample clock, at which the first unit handed to the ring was filmed. */
    @Volatile private var firstPts: Long? = null
    private val hub = LocalCameraHub(
        object : CameraCatalog {
            override fun list() = listOf(camera)
        },
        { device, profile, sink -> FfmpegCameraSource(device, profile, sink, clock = { SampleTiming.nowMicroseconds() }) },
        LocalPictureSink { emplacement, bytes, pts, isKey ->
            if (firstPts == null) firstPts = pts
            rings.appendLocal(emplacement, bytes, pts, isKey)
        },
        { SampleTiming.now() },
        { it.run() },
    )

    /** Opens the ring at [delay] and starts the camera into it; returns when the camera started. */
    private fun start(delay: Double): Long {
        rings.open(e, RingBudget.covering(TickSpan.seconds(10.0), profile), profile)
        rings.setDelay(TickSpan.seconds(delay), e)
        hub.onEvent { }
        hub.start(camera.id, e, profile)
        // Waits until the ring holds something, so every test starts from a running camera.
        await(5.0, "a first picture") { rings.snapshot(e) != Readiness.empty }
        return System.nanoTime()
    }

    private fun await(seconds: Double, what: String, done: () -> Boolean) {
        val end = System.nanoTime() + (seconds * 1e9).toLong()
        while (!done()) {
            // The counters in the message show where the pipeline stopped.
            if (System.nanoTime() > end) fail("no $what within ${seconds}s: ${rings.counters(e)}")
            Thread.sleep(10)
        }
    }

    /**
     * Reads one "name=value" pair from the ring's counters; a missing name fails the test.
     */
    private fun counter(name: String): Long =
        Regex("$name=(\\d+)").find(rings.counters(e))!!.groupValues[1].toLong()

    @AfterTest
    fun close() {
        hub.shutdown()
        rings.close(e)
    }

    @Test
    fun `pictures are shown only once the delay has passed`() {
        start(1.0)
        await(5.0, "picture shown") { surface.shown > 0 }
        // Read after the first picture was seen, so a slow machine only makes it later: no picture
        // is filmed before the first unit, so none may show before that unit's moment plus the delay.
        val seen = SampleTiming.nowMicroseconds()
        // A picture may show at most 20 000 µs before the first unit's moment plus the 1 000 000
        // µs delay.
        assertTrue(seen >= firstPts!! + 1_000_000 - 20_000, "shown ${firstPts!! + 1_000_000 - seen} µs early")
        // The picture shows at the profile's 640x360.
        assertEquals(IntSize(640, 360), surface.displaySize.value)
        await(5.0, "pictures keep coming") { surface.shown >= 15 }
        assertTrue(counter("fed") >= 15 && counter("rendered") >= 15, rings.counters(e))
        // A new stream in the emplacement starts dark, not on the last picture of the one before.
        rings.open(e, RingBudget.covering(TickSpan.seconds(10.0), profile), profile)
        assertEquals(null, surface.displaySize.value)
    }

    @Test
    fun `a delay change takes effect without stopping the feed`() {
        start(1.0)
        await(5.0, "picture shown") { surface.shown > 0 }
        val seeks = counter("seeks")
        rings.setDelay(TickSpan.seconds(0.5), e)
        // A delay change is applied by seeking again in the ring, which the seeks counter records.
        await(5.0, "re-seek") { counter("seeks") > seeks }
        val shown = surface.shown
        await(5.0, "pictures after the change") { surface.shown >= shown + 15 }
    }

    @Test
    fun `a rotation report turns the picture, and the next stream in the emplacement starts upright`() {
        start(0.5)
        await(5.0, "picture shown") { surface.displaySize.value == IntSize(640, 360) }
        // A 90 degree turn swaps the width and height of the shown picture.
        rings.setRotation(90, e)
        // Pictures filmed after the report turn, once their delay has passed.
        await(5.0, "turned picture") { surface.displaySize.value == IntSize(360, 640) }
        // Released and started again, as the console does: the new stream has reported no rotation.
        hub.stop(camera.id)
        rings.close(e)
        start(0.5)
        await(5.0, "picture of the new stream") { surface.displaySize.value != null }
        assertEquals(IntSize(640, 360), surface.displaySize.value)
    }

    @Test
    fun `a slot still being written is not handed out again when a new stream clears the surface`() {
        // The slot stays claimed, as if a decoder were still writing into it.
        val writing = surface.claim(640, 360)
        rings.open(e, RingBudget.covering(TickSpan.seconds(10.0), profile), profile)
        // Clearing the surface must not hand that slot out again.
        assertTrue(surface.claim(320, 180) != writing)
    }
}
