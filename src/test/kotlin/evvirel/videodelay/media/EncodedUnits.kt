package evvirel.videodelay.media

import evvirel.videodelay.desktop.camera.CameraDevice
import evvirel.videodelay.desktop.camera.CameraSink
import evvirel.videodelay.desktop.camera.FfmpegCameraSource
import evvirel.videodelay.domain.AnnexBScan
import evvirel.videodelay.domain.CaptureProfile
import evvirel.videodelay.domain.TickSpan
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.test.fail

/** Real H.264 from the project's own camera path: lavfi's test picture through H264CameraEncoder. */
internal object EncodedUnits {
    /** The first two units encoded at [width]x[height]: a keyframe, then a slice. */
    fun of(width: Int, height: Int): List<ByteArray> {
        // The sink may be called away from the test's thread, so units go through a blocking queue
        // and the test can wait on it with a timeout.
        val units = LinkedBlockingQueue<ByteArray>()
        val source = FfmpegCameraSource(
            CameraDevice("t", "t", "lavfi", "testsrc=size=${width}x$height:rate=30"),
            CaptureProfile(width.toLong(), height.toLong(), 30, 500_000, TickSpan.seconds(1.0)),
            object : CameraSink {
                override fun picture(unit: ByteArray, ptsMicroseconds: Long, isKeyframe: Boolean) {
                    units.add(unit)
                }

                override fun failed(reason: String) = Unit
            },
            clock = { 0L },
        )
        source.start()
        try {
            // Each unit gets up to ten seconds; a null poll fails the test instead of hanging it.
            // Only the first two units are taken.
            return List(2) { units.poll(10, TimeUnit.SECONDS) ?: fail("no unit from the encoder") }
        } finally {
            // Stopping in finally means a failed poll still shuts the encoder down.
            source.stop()
            source.awaitStopped(1_000)
        }
    }

    /** The SPS of a keyframe unit, header byte first. */
    fun sps(unit: ByteArray): ByteArray {
        val scan = AnnexBScan()
        scan.scan(unit, 0, unit.size)
        val sps = scan.spsIndex ?: fail("no SPS")
        // The copy runs from the SPS offset for its byte count, so the header byte comes first and
        // no start code is included.
        return unit.copyOfRange(scan.offset(sps), scan.offset(sps) + scan.byteCount(sps))
    }
}
