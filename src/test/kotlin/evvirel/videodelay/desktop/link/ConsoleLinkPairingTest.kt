/*
 * Runs a ConsoleLink on loopback while the test plays the sensor: a TLS control channel keyed from
 * the console id and a pairing code, and UDP media datagrams sealed with a key derived from the
 * WELCOME's salt. Events land in events and reassembled frames in frames, both read with timeouts.
 * Sensor.next ticks the link while it waits, which lets heartbeats and probes go out, and tests
 * that need a timeout call tick with a time far ahead instead of waiting. frozen holds the media
 * window still while a rate is measured.
 */
package evvirel.videodelay.desktop.link

import evvirel.videodelay.domain.AssembledFrame
import evvirel.videodelay.domain.CaptureProfile
import evvirel.videodelay.domain.ConsoleEvent
import evvirel.videodelay.domain.DeviceKind
import evvirel.videodelay.domain.EmplacementID
import evvirel.videodelay.domain.Hello
import evvirel.videodelay.domain.KeyMaterial
import evvirel.videodelay.domain.LinkErrorCode
import evvirel.videodelay.domain.LinkMessage
import evvirel.videodelay.domain.LinkTimeouts
import evvirel.videodelay.domain.MediaDatagramHeader
import evvirel.videodelay.domain.PairingCode
import evvirel.videodelay.domain.ProbeAck
import evvirel.videodelay.domain.SensorCaps
import evvirel.videodelay.domain.StartSpec
import evvirel.videodelay.domain.TXTRecord
import evvirel.videodelay.domain.TickSpan
import evvirel.videodelay.domain.Ticks
import evvirel.videodelay.domain.Welcome
import evvirel.videodelay.media.FrameReassembly
import evvirel.videodelay.net.LinkControlChannel
import evvirel.videodelay.net.LinkTls
import evvirel.videodelay.net.MediaListener
import evvirel.videodelay.net.PSKDerivation
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFails
import kotlin.test.assertIs
import kotlin.test.assertTrue
import kotlin.uuid.Uuid

/** Pairing and streaming through [ConsoleLink] as the container joins it, the test playing the sensor. */
class ConsoleLinkPairingTest {
    private val loopback = InetAddress.getLoopbackAddress()
    private val consoleID = Uuid.random()
    private val code = PairingCode(1234)!!
    /**
     * Filled by the link's event handler; event() drains it, skipping other types.
     */
    private val events = LinkedBlockingQueue<ConsoleEvent>()
    private val frames = LinkedBlockingQueue<Pair<AssembledFrame, ByteArray>>()

    /** While set, the link's clock stands still there, so its one-second media window cannot move on. */
    @Volatile private var frozen: Ticks? = null
    /**
     * The reassembly callback copies the buffer's remaining bytes into an array so the frame can
     * be compared later. The clock reads frozen when set, and microseconds uses the same nanoTime
     * source as the sensor's probe answers below.
     */
    private val link = ConsoleLink(
        reassembly = FrameReassembly { _, frame, bytes -> frames.add(frame to ByteArray(bytes.remaining()).also(bytes::get)) },
        advertising = SilentAdvertising(),
        clock = { frozen ?: Ticks(System.nanoTime()) },
        microseconds = { System.nanoTime() / 1000 },
        bind = loopback,
    ).apply {
        onEvent(events::add)
        // Discoverable with key material from the console id and code 1234, which a sensor's own
        // derivation must match.
        setDiscoverable(true, KeyMaterial.derive(consoleID, code), TXTRecord("Bench", listOf("kind" to "other")))
    }

    @AfterTest
    fun shutdown() = link.shutdown()

    /** A sensor's channel, its inbox, and its closing reason once closed. */
    private inner class Sensor(code: PairingCode) {
        val inbox = LinkedBlockingQueue<LinkMessage>()
        val closed = LinkedBlockingQueue<String>()
        // Connects with the console id in upper case and the key material from the given code,
        // then starts at once, routing messages to inbox and the close reason to closed, with
        // "local" when none is given.
        val channel: LinkControlChannel = LinkTls.connect(loopback, link.controlPort!!, consoleID.toString().uppercase(), KeyMaterial.derive(consoleID, code))
            .apply { start(onMessage = inbox::add, onClosed = { closed.add(it ?: "local") }) }

        // v is the version sent in HELLO; 2 draws REJECT version in the refusal test.
        fun hello(v: Long) = channel.send(LinkMessage.hello(Hello(v, DeviceKind.camera, Uuid.random(), "Phone", SensorCaps(1280, 720, 30))))

        /** The next message of type [T]; heartbeats and probes in between are skipped, the link ticking meanwhile. */
        inline fun <reified T : LinkMessage> next(): T {
            // Up to 100 polls of 100 ms, about 10 seconds, ticking the link after each empty or
            // unwanted one.
            repeat(100) {
                val message = inbox.poll(100, TimeUnit.MILLISECONDS)
                if (message is T) return message
                link.tick(Ticks(System.nanoTime()))
            }
            error("no ${T::class.simpleName}")
        }
    }

    /**
     * Each poll waits up to 10 seconds; events of other types are discarded.
     */
    private inline fun <reified T : ConsoleEvent> event(): T {
        while (true) {
            val event = events.poll(10, TimeUnit.SECONDS) ?: error("no ${T::class.simpleName}")
            if (event is T) return event
        }
    }

    /** One keyframe in three fragments, sealed under the key the sensor derives from the code and the salt. */
    private fun keyframe(udp: DatagramSocket, welcome: Welcome, unit: ByteArray, filmed: Long) {
        // The same key the link derives from the code, the WELCOME's salt and its emplacement;
        // mediaKey yields a nullable, hence the !!.
        val key = PSKDerivation.mediaKey(KeyMaterial.derive(consoleID, code), welcome.mediaSalt, welcome.emplacement)!!
        // Each fragment copies bytes index·1000 up to index·1000+1000, so unit must hold at least
        // 3000 bytes or copyOfRange throws; all three carry the filmed time.
        for (index in 0..2) {
            val header = MediaDatagramHeader(welcome.emplacement, index.toUInt(), 0u, index, 3, true, true, filmed)
            val datagram = MediaListener.seal(key, header, unit.copyOfRange(index * 1000, index * 1000 + 1000))
            udp.send(DatagramPacket(datagram, datagram.size, loopback, welcome.mediaServicePort))
        }
    }

    @Test
    fun `an accepted sensor gets its WELCOME, is probed, streams and leaves`() {
        val sensor = Sensor(code)
        sensor.hello(1)
        val request = event<ConsoleEvent.peerRequestedPairing>()
        assertEquals(DeviceKind.other, request.peer.kind)
        link.accept(request.peer, EmplacementID.two, StartSpec(CaptureProfile.standard))
        val welcome: Welcome = sensor.next<LinkMessage.welcome>().value
        assertEquals(EmplacementID.two, welcome.emplacement)
        // The WELCOME carries the port of the link's media listener.
        assertEquals(link.mediaPort, welcome.mediaServicePort)

        sensor.channel.send(LinkMessage.ready)
        assertEquals(EmplacementID.two, event<ConsoleEvent.peerReady>().emplacement)
        // After READY the link sends a probe; answering with its id and the sensor's current
        // microseconds in both time fields yields the clock estimate that health reports later.
        val probe = sensor.next<LinkMessage.probe>().value
        val now = System.nanoTime() / 1000
        sensor.channel.send(LinkMessage.probeAck(ProbeAck(probe.id, now, now)))
        val estimate = event<ConsoleEvent.clockEstimated>().estimate

        val unit = ByteArray(3000) { it.toByte() }
        // Held from just before sending, so every fragment lands in the window that health reads.
        frozen = Ticks(System.nanoTime())
        DatagramSocket().use { udp -> keyframe(udp, welcome, unit, now) }
        val (frame, bytes) = frames.poll(10, TimeUnit.SECONDS)!!
        assertTrue(frame.isKeyframe && frame.carriesParameterSets)
        assertEquals(now, frame.sensorMicroseconds)
        assertContentEquals(unit, bytes)
        val health = link.health(EmplacementID.two)
        // 3,000 bytes in the one-second window give 3,000·8 = 24,000 bits per second.
        assertEquals(3000L * 8, health.bitsPerSecond)
        assertEquals(estimate, health.estimate)

        sensor.channel.send(LinkMessage.stop)
        assertEquals(EmplacementID.two, event<ConsoleEvent.peerLeft>().emplacement)
        // The link emits peerLeft before it releases the emplacement, whose figures then go.
        val end = System.nanoTime() + 10_000_000_000
        // Polls every 10 ms for up to 10 seconds until the emplacement's figures are gone.
        while (link.health(EmplacementID.two).bitsPerSecond != 0L) {
            assertTrue(System.nanoTime() < end, "the emplacement keeps its figures after STOP")
            Thread.sleep(10)
        }
    }

    @Test
    fun `a wrong code fails the handshake, another version and the operator's refusal get REJECT`() {
        // Code 4321 gives other key material, so the TLS handshake fails inside the constructor
        // and the link reports peerAuthFailed.
        assertFails { Sensor(PairingCode(4321)!!) }
        event<ConsoleEvent.peerAuthFailed>()

        val other = Sensor(code)
        // Version 2 is answered with REJECT version, after which the console closes the channel.
        other.hello(2)
        assertEquals(LinkErrorCode.version, other.next<LinkMessage.reject>().value)
        assertEquals("closed by the peer", other.closed.poll(10, TimeUnit.SECONDS))

        val refused = Sensor(code)
        refused.hello(1)
        // The refusal goes out only once the peer from the request event is rejected.
        link.reject(event<ConsoleEvent.peerRequestedPairing>().peer, LinkErrorCode.refused)
        assertEquals(LinkErrorCode.refused, refused.next<LinkMessage.reject>().value)
    }

    @Test
    fun `a sensor that falls silent loses its emplacement`() {
        val sensor = Sensor(code)
        sensor.hello(1)
        link.accept(event<ConsoleEvent.peerRequestedPairing>().peer, EmplacementID.one, StartSpec(CaptureProfile.standard))
        sensor.next<LinkMessage.welcome>()
        // Ticking one second past the heartbeat deadline, with no heartbeat answered, takes the
        // emplacement away and closes the channel from the console's side.
        link.tick(Ticks(System.nanoTime()) + LinkTimeouts.heartbeatDeadline + TickSpan.seconds(1.0))
        assertEquals(EmplacementID.one, event<ConsoleEvent.heartbeatLost>().emplacement)
        assertEquals("closed by the peer", sensor.closed.poll(10, TimeUnit.SECONDS))
    }

    @Test
    fun `a sensor accepted after it stopped waiting gives its emplacement back`() {
        Sensor(code).hello(1)
        val peer = event<ConsoleEvent.peerRequestedPairing>().peer
        // A tick past the handshake timeout ends the wait, so the accept below gives emplacement
        // one straight back with peerLeft.
        link.tick(Ticks(System.nanoTime()) + LinkTimeouts.handshake + TickSpan.seconds(1.0))
        link.accept(peer, EmplacementID.one, StartSpec(CaptureProfile.standard))
        assertEquals(EmplacementID.one, event<ConsoleEvent.peerLeft>().emplacement)
    }

    @Test
    fun `a sensor that closes its channel takes its media key along`() {
        // Two sensors paired into three and four, each kept with its WELCOME.
        val (gone, staying) = listOf(EmplacementID.three, EmplacementID.four).map { emplacement ->
            val sensor = Sensor(code)
            sensor.hello(1)
            link.accept(event<ConsoleEvent.peerRequestedPairing>().peer, emplacement, StartSpec(CaptureProfile.standard))
            sensor to sensor.next<LinkMessage.welcome>().value
        }
        // Stopping the channel from the sensor's side is reported as peerLeft for three.
        gone.first.channel.stop()
        assertEquals(EmplacementID.three, event<ConsoleEvent.peerLeft>().emplacement)
        // The gone sensor's frame goes first, on the same socket: only the staying one's may come through.
        DatagramSocket().use { udp ->
            keyframe(udp, gone.second, ByteArray(3000), 1)
            keyframe(udp, staying.second, ByteArray(3000), 2)
        }
        // The first frame to arrive is the one filmed at 2, so the datagrams sealed for the
        // departed sensor were not assembled.
        assertEquals(2, frames.poll(10, TimeUnit.SECONDS)!!.first.sensorMicroseconds)
    }
}
