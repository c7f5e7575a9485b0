package evvirel.videodelay.domain

import kotlin.uuid.Uuid

/** The control protocol's version; a HELLO of another version is answered REJECT version. */
object LinkProtocol {
    const val version: Int = 1
}

/** The deadlines of the control channel. */
object LinkTimeouts {
    /** From connect to HELLO, and from HELLO to the operator's answer. */
    val handshake: TickSpan = TickSpan.seconds(30.0)
    /**
     * A 1-second interval against the 5-second deadline lets four heartbeats go missing before the
     * sensor counts as gone.
     */
    val heartbeatInterval: TickSpan = TickSpan.seconds(1.0)
    /** Silence on the control channel after which the sensor counts as gone. */
    val heartbeatDeadline: TickSpan = TickSpan.seconds(5.0)
    /** No picture for this long counts as silence. */
    val mediaSilence: TickSpan = TickSpan.seconds(2.0)
}

/** What a sensor can capture at best. */
data class SensorCaps(val width: Long, val height: Long, val framesPerSecond: Long)

/** A sensor introducing itself. */
data class Hello(val v: Long, val kind: DeviceKind, val id: Uuid, val name: String, val caps: SensorCaps)

/** The sensor's own report. */
enum class Thermal(val rawValue: String) {
    /**
     * The rawValue strings are what travels. Renaming an entry does not change the wire; changing
     * its rawValue does.
     */
    nominal("nominal"),
    fair("fair"),
    serious("serious"),
    critical("critical"),
    ;

    companion object {
        /**
         * Null for an unknown value; the codec reads that as not reported.
         */
        fun of(rawValue: String): Thermal? = entries.firstOrNull { it.rawValue == rawValue }
    }
}

/** A sensor's status: its heat, battery and how its picture is turned. */
data class SensorStatus(val thermal: Thermal?, val batteryPercent: Long?, val rotationDegrees: Long)

/** A clock probe: [t0] is the console's send time in microseconds. */
data class Probe(val id: UInt, val t0: Long)

/** The answer to a probe: [t1] and [t2] are the sensor's receive and send times in microseconds. */
data class ProbeAck(val id: UInt, val t1: Long, val t2: Long)

/** The console's acceptance: where the sensor sits, what to capture, and where to stream. */
class Welcome(
    val emplacement: EmplacementID,
    val name: String,
    val config: StartSpec,
    val mediaSalt: ByteArray,
    val mediaService: String,
    val mediaServicePort: Int,
) {
    /**
     * The salt is compared by content, because ByteArray equality is identity. That is why Welcome
     * is not a data class.
     */
    override fun equals(other: Any?): Boolean = other is Welcome && emplacement == other.emplacement &&
        name == other.name && config == other.config && mediaSalt.contentEquals(other.mediaSalt) &&
        mediaService == other.mediaService && mediaServicePort == other.mediaServicePort

    /**
     * This uses only fields that equals compares, so equal Welcomes hash alike.
     */
    override fun hashCode(): Int = mediaSalt.contentHashCode() * 31 + emplacement.hashCode()
}

/** The messages of the control channel, one JSON object each (see [LinkCodec]). */
sealed interface LinkMessage {
    /**
     * These lowercase class names are the "type" strings on the wire (see LinkCodec.json).
     */
    data object heartbeat : LinkMessage
    data object ready : LinkMessage
    data object stop : LinkMessage
    data class hello(val value: Hello) : LinkMessage
    data class welcome(val value: Welcome) : LinkMessage
    data class reject(val value: LinkErrorCode) : LinkMessage
    data class error(val value: LinkErrorCode) : LinkMessage
    data class probe(val value: Probe) : LinkMessage
    data class probeAck(val value: ProbeAck) : LinkMessage
    data class status(val value: SensorStatus) : LinkMessage
}
