/*
 * Tests LinkCodec, which frames each LinkMessage behind a four-byte length and decodes a JSON
 * body. Messages are written back to back on one stream and read in order. read returns null at a
 * clean end of stream. It throws MalformedMessage for a body or length it rejects, and
 * EOFException when the stream ends inside a frame.
 */
package evvirel.videodelay.domain

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.EOFException
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull
import kotlin.uuid.Uuid

class LinkCodecTest {
    @Test
    fun `every message survives the framed round trip`() {
        // Edge values: non-ASCII names, UInt.MAX_VALUE, negative and Long.MAX_VALUE times, and a
        // status with null fields.
        val messages = listOf(
            LinkMessage.heartbeat,
            LinkMessage.ready,
            LinkMessage.stop,
            LinkMessage.hello(Hello(1, DeviceKind.mac, Uuid.random(), "Pixel «7»", SensorCaps(1920, 1080, 60))),
            LinkMessage.welcome(
                Welcome(
                    EmplacementID.three, "Pixel", StartSpec(CaptureProfile(1280, 720, 30, 4_000_000, TickSpan.seconds(1.5))),
                    ByteArray(16) { it.toByte() }, "Régie", 50123,
                ),
            ),
            LinkMessage.reject(LinkErrorCode.version),
            LinkMessage.error(LinkErrorCode.released),
            LinkMessage.probe(Probe(UInt.MAX_VALUE, -5)),
            LinkMessage.probeAck(ProbeAck(7u, Long.MAX_VALUE, 12)),
            LinkMessage.status(SensorStatus(Thermal.serious, 42, 270)),
            LinkMessage.status(SensorStatus(null, null, 0)),
        )
        val stream = ByteArrayOutputStream()
        messages.forEach { LinkCodec.write(it, stream) }
        val input = ByteArrayInputStream(stream.toByteArray())
        assertEquals(messages, messages.map { LinkCodec.read(input) })
        // At a clean end, after the last frame, read returns null.
        assertNull(LinkCodec.read(input))
    }

    @Test
    fun `what does not read as a message is malformed`() {
        // These cover text that is not JSON, an unknown type, a hello the codec rejects, an
        // unknown reject reason, and a negative unsigned probe id.
        for (text in listOf(
            "not json",
            """{"type":"dance"}""",
            """{"type":"hello","v":1,"kind":"other","name":"x","caps":{"width":1,"height":1,"fps":1}}""",
            """{"type":"reject","reason":"bored"}""",
            """{"type":"probe","id":-1,"t0":0}""",
        )) {
            assertFailsWith<LinkCodec.MalformedMessage>(text) { LinkCodec.decode(text.toByteArray()) }
        }
        // A length beyond the limit, and a stream that ends inside a message.
        assertFailsWith<LinkCodec.MalformedMessage> { LinkCodec.read(ByteArrayInputStream(byteArrayOf(0, 1, 0, 1))) }
        // A length of 9 is followed by only one byte.
        assertFailsWith<EOFException> { LinkCodec.read(ByteArrayInputStream(byteArrayOf(0, 0, 0, 9, '{'.code.toByte()))) }
    }
}
