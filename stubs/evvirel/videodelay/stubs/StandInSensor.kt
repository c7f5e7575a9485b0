// A STAND-IN for the phone sensor (the product's phone app, which is not built here). Test scope only, never part of the
// app: it pairs with a running console through the project's own codec and TLS client and streams the lavfi test picture.
//
//   java -cp "target/test-classes:target/classes:target/lib/*" evvirel.videodelay.stubs.StandInSensorKt \
//       HOST PORT CONSOLE-ID CODE [--version N] [--name NAME] [--rotation DEGREES]
package evvirel.videodelay.stubs

import evvirel.videodelay.desktop.camera.AnnexBUnits
import evvirel.videodelay.desktop.camera.CameraDevice
import evvirel.videodelay.desktop.camera.CameraSink
import evvirel.videodelay.desktop.camera.FfmpegCameraSource
import evvirel.videodelay.desktop.platform.SampleTiming
import evvirel.videodelay.domain.DeviceKind
import evvirel.videodelay.domain.Hello
import evvirel.videodelay.domain.KeyMaterial
import evvirel.videodelay.domain.LinkMessage
import evvirel.videodelay.domain.LinkProtocol
import evvirel.videodelay.domain.MediaDatagramHeader
import evvirel.videodelay.domain.PairingCode
import evvirel.videodelay.domain.ProbeAck
import evvirel.videodelay.domain.SensorCaps
import evvirel.videodelay.domain.SensorStatus
import evvirel.videodelay.domain.Thermal
import evvirel.videodelay.domain.Welcome
import evvirel.videodelay.net.LinkControlChannel
import evvirel.videodelay.net.LinkTls
import evvirel.videodelay.net.MediaListener
import evvirel.videodelay.net.PSKDerivation
import java.net.ConnectException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlin.system.exitProcess
import kotlin.uuid.Uuid

fun main(args: Array<String>) {
    val options = HashMap<String, String>()
    val positional = ArrayList<String>()
    var i = 0
    while (i < args.size) {
        if (args[i].startsWith("--")) options[args[i].removePrefix("--")] = args.getOrElse(i + 1) { "" }.also { i++ }
        else positional += args[i]
        i++
    }
    val code = positional.getOrNull(3)?.let(PairingCode::parse)
    if (positional.size != 4 || code == null) {
        System.err.println("usage: StandInSensorKt HOST PORT CONSOLE-ID CODE [--version N] [--name NAME] [--rotation DEGREES]")
        exitProcess(64)
    }
    val host = InetAddress.getByName(positional[0])
    val consoleID = Uuid.parse(positional[2])
    val material = KeyMaterial.derive(consoleID, code)
    val channel = try {
        LinkTls.connect(host, positional[1].toInt(), consoleID.toString().uppercase(), material)
    } catch (e: ConnectException) {
        println("cannot reach ${positional[0]}:${positional[1]}: ${e.message}")
        exitProcess(1)
    } catch (e: Exception) {
        println("refused at the handshake: wrong code? ($e)")
        exitProcess(2)
    }
    StandInSensor(
        channel, host, material,
        version = options["version"]?.toLong() ?: LinkProtocol.version.toLong(),
        name = options["name"] ?: "Stand-in sensor",
        rotation = options["rotation"]?.toLong() ?: 0,
    ).run()
}

private class StandInSensor(
    val channel: LinkControlChannel,
    val host: InetAddress,
    val material: KeyMaterial,
    val version: Long,
    val name: String,
    val rotation: Long,
) {
    private val closed = CountDownLatch(1)
    private val heartbeats = Executors.newSingleThreadScheduledExecutor { Thread(it, "stand-in-heartbeat").apply { isDaemon = true } }
    @Volatile private var camera: FfmpegCameraSource? = null

    fun run() {
        channel.start(onMessage = ::received, onClosed = { reason ->
            println(reason?.let { "the console closed the channel: $it" } ?: "channel closed")
            closed.countDown()
        })
        // Ctrl-C: STOP goes out and is flushed before the process ends.
        Runtime.getRuntime().addShutdownHook(Thread {
            camera?.stop()
            if (channel.isOpen) {
                println("STOP")
                channel.send(LinkMessage.stop, thenClose = true)
                closed.await(2, TimeUnit.SECONDS)
            }
        })
        channel.send(LinkMessage.hello(Hello(version, DeviceKind.other, Uuid.random(), name, SensorCaps(1280, 720, 30))))
        println("HELLO sent as \"$name\" (protocol $version); waiting for the operator")
        closed.await()
        exitProcess(0)
    }

    private fun received(message: LinkMessage) {
        val t1 = SampleTiming.nowMicroseconds()
        when (message) {
            is LinkMessage.probe -> channel.send(LinkMessage.probeAck(ProbeAck(message.value.id, t1, SampleTiming.nowMicroseconds())))
            is LinkMessage.welcome -> welcomed(message.value)
            is LinkMessage.reject -> println("REJECT ${message.value.rawValue}")
            is LinkMessage.error -> println("ERROR ${message.value.rawValue}")
            else -> {}
        }
    }

    private fun welcomed(welcome: Welcome) {
        println("WELCOME into emplacement ${welcome.emplacement.rawValue} as \"${welcome.name}\"")
        val key = PSKDerivation.mediaKey(material, welcome.mediaSalt, welcome.emplacement)!!
        channel.send(LinkMessage.ready)
        channel.send(LinkMessage.status(SensorStatus(Thermal.nominal, 87, rotation)))
        heartbeats.scheduleAtFixedRate({ channel.send(LinkMessage.heartbeat) }, 1, 1, TimeUnit.SECONDS)

        val profile = welcome.config.profile
        // lavfi makes pictures as fast as they are read; the realtime filter paces them like a camera.
        val picture = "testsrc=size=${profile.width}x${profile.height}:rate=${profile.framesPerSecond},realtime"
        val udp = DatagramSocket()
        var sequence = 0L
        var frame = 0u
        val sink = object : CameraSink {
            override fun picture(unit: ByteArray, ptsMicroseconds: Long, isKeyframe: Boolean) {
                val nals = AnnexBUnits.split(unit)
                val carriesSets = nals.any { it.type == 7 } && nals.any { it.type == 8 }
                // The payload limit counts the 16-byte GCM tag.
                val room = MAX_DATAGRAM_PAYLOAD - 16
                val count = (unit.size + room - 1) / room
                for (index in 0 until count) {
                    val header = MediaDatagramHeader(
                        welcome.emplacement, sequence.toUInt(), frame, index, count, isKeyframe, carriesSets, ptsMicroseconds,
                    )
                    val piece = unit.copyOfRange(index * room, minOf(unit.size, (index + 1) * room))
                    val datagram = MediaListener.seal(key, header, piece, sequence++)
                    udp.send(DatagramPacket(datagram, datagram.size, host, welcome.mediaServicePort))
                }
                frame++
            }

            override fun failed(reason: String) = println("the test picture failed: $reason")
        }
        camera = FfmpegCameraSource(CameraDevice("stand-in", "stand-in test picture", "lavfi", picture), profile, sink, SampleTiming::nowMicroseconds)
            .also { it.start() }
        println("streaming ${profile.width}x${profile.height}@${profile.framesPerSecond} to ${host.hostAddress}:${welcome.mediaServicePort}")
    }
}

/** The largest encrypted payload put in one datagram, below a common path MTU. */
private const val MAX_DATAGRAM_PAYLOAD = 1200
