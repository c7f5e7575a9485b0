/*
 * Turns control messages into bytes and back: encode builds a JSON object through json and UTF-8,
 * and decode parses it and hands the object to message, which picks the case from its "type" text.
 * write and read add and strip the 4-byte length frame around encode and decode, so both ends must
 * use this pair rather than the bare body. The key names and type strings in json and message
 * mirror each other, because each case is written by one and read by the other. A body that does
 * not read as a message leaves as MalformedMessage, while a stream cut inside a frame raises the
 * stream's own EOFException.
 */
package evvirel.videodelay.domain

import java.io.DataInputStream
import java.io.InputStream
import java.io.OutputStream
import java.nio.ByteBuffer
import java.util.Base64
import kotlin.uuid.Uuid
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.double
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

/**
 * The control channel's wire form, shared by the console and the sensors.
 *
 * Each [LinkMessage] is one JSON object whose `"type"` names the case (`"hello"`, `"probeAck"`, ...) and whose other
 * keys carry the payload; on the stream each object is preceded by its length, 4 bytes big-endian. Enumerations travel
 * as their rawValue, the device id as uppercase UUID text, the media salt as Base64, the keyframe interval in seconds.
 * Anything that does not read as a message is [MalformedMessage].
 */
object LinkCodec {
    /** The longest message accepted; the control messages are a few hundred bytes. */
    const val MAX_MESSAGE_BYTES = 64 * 1024

    /**
     * Extends IOException, so a caller reading the stream can handle a bad frame in the same catch
     * as a broken connection.
     */
    class MalformedMessage(reason: String, cause: Throwable? = null) : java.io.IOException(reason, cause)

    /**
     * The body only, without the length prefix; write adds the frame.
     */
    fun encode(message: LinkMessage): ByteArray = json(message).toString().toByteArray(Charsets.UTF_8)

    /**
     * Any exception raised while building the message ends as MalformedMessage, including bad UUID
     * text, bad Base64 and missing keys.
     */
    fun decode(bytes: ByteArray): LinkMessage = try {
        /**
         * jsonObject throws when the top level is an array or a bare value, and the catch below
         * turns that into MalformedMessage.
         */
        message(Json.parseToJsonElement(bytes.toString(Charsets.UTF_8)).jsonObject)
    } catch (e: MalformedMessage) {
        // Rethrown as is, so the precise reason given in message is not wrapped again as
        // "unreadable message".
        throw e
    } catch (e: Exception) {
        // Missing keys, wrong types and bad JSON all surface here as one kind of failure.
        throw MalformedMessage("unreadable message: ${e.message}", e)
    }

    /** Writes [message] with its length in front, in one write, and flushes. */
    fun write(message: LinkMessage, output: OutputStream) {
        val body = encode(message)
        // Prefix and body go out in one buffer and one write call; a 300-byte body, for example,
        // becomes 304 bytes starting 00 00 01 2C.
        output.write(ByteBuffer.allocate(4 + body.size).putInt(body.size).put(body).array())
        // Flushed so that a buffered stream does not hold a small control message back.
        output.flush()
    }

    /** Reads the next framed message, or null when the stream ends cleanly between messages. */
    fun read(input: InputStream): LinkMessage? {
        val data = DataInputStream(input)
        // The first byte is read on its own, so that end of stream here (-1) is a clean close
        // rather than an error.
        val first = data.read()
        if (first < 0) return null
        // Rebuilds the big-endian length from the first byte, the second byte and a 2-byte short;
        // the later reads throw EOFException if the stream ends inside the prefix, and a first
        // byte of 0x80 or more makes the result negative.
        val length = (first shl 24) or (data.readUnsignedByte() shl 16) or (data.readUnsignedShort())
        // Checked before allocating, so a corrupt prefix cannot demand a huge buffer; a length of
        // zero passes here and then fails in decode as empty JSON.
        if (length !in 0..MAX_MESSAGE_BYTES) throw MalformedMessage("message length $length")
        val body = ByteArray(length)
        // Blocks until the whole body has come, and throws EOFException if the stream ends first.
        data.readFully(body)
        return decode(body)
    }

    private fun json(message: LinkMessage): JsonObject = buildJsonObject {
        // The wire type is the case class's simple name, so LinkMessage.probeAck writes
        // "probeAck"; renaming a case changes the protocol, and message must list the same names.
        put("type", message::class.simpleName)
        when (message) {
            // These cases carry only the type key.
            LinkMessage.heartbeat, LinkMessage.ready, LinkMessage.stop -> {}
            is LinkMessage.hello -> with(message.value) {
                put("v", v)
                put("kind", kind.rawValue)
                // Uppercase, as in the documented wire form; message reads it back with
                // Uuid.parse.
                put("id", id.toString().uppercase())
                put("name", name)
                put("caps", buildJsonObject {
                    put("width", caps.width)
                    put("height", caps.height)
                    put("fps", caps.framesPerSecond)
                })
            }
            is LinkMessage.welcome -> with(message.value) {
                put("emplacement", emplacement.rawValue)
                put("name", name)
                put("config", with(config.profile) {
                    buildJsonObject {
                        put("width", width)
                        put("height", height)
                        put("fps", framesPerSecond)
                        put("bitrate", bitrate)
                        // Written as fractional seconds; reading it back goes through
                        // TickSpan.seconds, which rounds to whole nanoseconds.
                        put("keyframeInterval", keyframeInterval.seconds)
                    }
                })
                // Standard Base64 with padding, the same alphabet that message decodes with.
                put("mediaSalt", Base64.getEncoder().encodeToString(mediaSalt))
                put("mediaService", mediaService)
                put("mediaServicePort", mediaServicePort)
            }
            is LinkMessage.reject -> put("reason", message.value.rawValue)
            is LinkMessage.error -> put("reason", message.value.rawValue)
            is LinkMessage.probe -> {
                // Widened to Long so the JSON number is never negative; probeID accepts 0 through
                // 4294967295 on the way back.
                put("id", message.value.id.toLong())
                put("t0", message.value.t0)
            }
            is LinkMessage.probeAck -> with(message.value) {
                put("id", id.toLong())
                put("t1", t1)
                put("t2", t2)
            }
            is LinkMessage.status -> with(message.value) {
                // A missing heat level is written as JSON null, which optional treats the same as
                // an absent key.
                put("thermal", thermal?.rawValue)
                // On reading, a battery value that is not a whole number is taken as not reported
                // rather than rejected, and a missing rotation reads as 0.
                put("battery", batteryPercent)
                put("rotation", rotationDegrees)
            }
        }
    }

    /**
     * The type must be JSON text; a number there fails in text and so becomes MalformedMessage.
     */
    private fun message(o: JsonObject): LinkMessage = when (val type = o.text("type")) {
        "heartbeat" -> LinkMessage.heartbeat
        "ready" -> LinkMessage.ready
        "stop" -> LinkMessage.stop
        "hello" -> {
            // getValue throws for a missing key, which decode reports as MalformedMessage.
            val caps = o.getValue("caps").jsonObject
            LinkMessage.hello(
                Hello(
                    v = o.long("v"),
                    kind = DeviceKind.of(o.text("kind")),
                    id = Uuid.parse(o.text("id")),
                    name = o.text("name"),
                    caps = SensorCaps(caps.long("width"), caps.long("height"), caps.long("fps")),
                ),
            )
        }
        "welcome" -> {
            val config = o.getValue("config").jsonObject
            LinkMessage.welcome(
                Welcome(
                    emplacement = EmplacementID.of(o.getValue("emplacement").jsonPrimitive.int)
                        ?: throw MalformedMessage("no such emplacement"),
                    name = o.text("name"),
                    config = StartSpec(
                        CaptureProfile(
                            width = config.long("width"),
                            height = config.long("height"),
                            framesPerSecond = config.long("fps"),
                            bitrate = config.long("bitrate"),
                            keyframeInterval = TickSpan.seconds(config.getValue("keyframeInterval").jsonPrimitive.double),
                        ),
                    ),
                    mediaSalt = Base64.getDecoder().decode(o.text("mediaSalt")),
                    mediaService = o.text("mediaService"),
                    mediaServicePort = o.getValue("mediaServicePort").jsonPrimitive.int,
                ),
            )
        }
        "reject" -> LinkMessage.reject(o.errorCode())
        "error" -> LinkMessage.error(o.errorCode())
        "probe" -> LinkMessage.probe(Probe(o.probeID(), o.long("t0")))
        "probeAck" -> LinkMessage.probeAck(ProbeAck(o.probeID(), o.long("t1"), o.long("t2")))
        "status" -> LinkMessage.status(
            SensorStatus(
                // An unknown heat level from a newer sensor reads as not reported.
                thermal = o.optional("thermal")?.jsonPrimitive?.content?.let(Thermal::of),
                batteryPercent = o.optional("battery")?.jsonPrimitive?.longOrNull,
                rotationDegrees = o.optional("rotation")?.jsonPrimitive?.long ?: 0,
            ),
        )
        else -> throw MalformedMessage("unknown message type \"$type\"")
    }

    private fun JsonObject.text(key: String): String {
        val value = getValue(key).jsonPrimitive
        // Rejects numbers, booleans and null where text is due, such as "name": 5.
        if (!value.isString) throw MalformedMessage("\"$key\" is not text")
        return value.content
    }

    /**
     * Throws for a missing key or a value that is not a whole number, such as 1.5.
     */
    private fun JsonObject.long(key: String): Long = getValue(key).jsonPrimitive.long

    /**
     * An absent key and an explicit null both give null, so optional status fields may be left out
     * or sent as null.
     */
    private fun JsonObject.optional(key: String): JsonElement? = get(key)?.takeUnless { it is JsonNull }

    private fun JsonObject.probeID(): UInt {
        val id = long("id")
        // Checked before toUInt, which would otherwise wrap: -1 would become 4294967295.
        if (id !in 0..UInt.MAX_VALUE.toLong()) throw MalformedMessage("probe id $id")
        return id.toUInt()
    }

    private fun JsonObject.errorCode(): LinkErrorCode =
        LinkErrorCode.of(text("reason")) ?: throw MalformedMessage("unknown reason \"${get("reason")}\"")
}
