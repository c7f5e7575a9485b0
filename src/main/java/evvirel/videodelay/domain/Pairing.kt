package evvirel.videodelay.domain

import java.security.MessageDigest
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlin.uuid.Uuid

/** The console's four-digit pairing code, 0 to 9999. */
class PairingCode private constructor(val value: Long) {
    /** Four digits, leading zeros kept. */
    val text: String get() = value.toString().padStart(4, '0')

    /**
     * Equal by the numeric value.
     */
    override fun equals(other: Any?): Boolean = other is PairingCode && other.value == value
    override fun hashCode(): Int = value.hashCode()

    /**
     * invoke makes PairingCode(n) read like a constructor while returning null outside 0…9999.
     */
    companion object {
        /** The code for [value], or null outside 0…9999. */
        operator fun invoke(value: Long): PairingCode? = if (value in 0L..9999L) PairingCode(value) else null

        /** The code written as [text] (four digits), or null. */
        fun parse(text: String): PairingCode? =
            text.takeIf { it.length == 4 && it.all(Char::isDigit) }?.let { invoke(it.toLong()) }
    }
}

/**
 * The pre-shared key of the control channel, derived from the console ID and the pairing code
 * (HKDF-SHA256). Equal by content.
 */
class KeyMaterial(val bytes: ByteArray) {
    /**
     * MessageDigest.isEqual takes the same time wherever the bytes differ.
     */
    override fun equals(other: Any?): Boolean = other is KeyMaterial && MessageDigest.isEqual(bytes, other.bytes)
    override fun hashCode(): Int = bytes.contentHashCode()
    /**
     * Shows only the length, so key bytes never reach a log.
     */
    override fun toString(): String = "KeyMaterial(${bytes.size} bytes)"

    companion object {
        /** A fresh random console ID. */
        fun mintConsoleID(): Uuid = Uuid.random()

        /** The key a sensor knowing [code] derives for the console [consoleID]. */
        fun derive(consoleID: Uuid, code: PairingCode): KeyMaterial =
            KeyMaterial(hkdf(consoleID.toByteArray(), code.text.toByteArray(), "videodelay control psk".toByteArray(), 32))

        /** HKDF-SHA256 (RFC 5869) of [input] with [salt] and [info], [length] bytes (at most 32). */
        fun hkdf(salt: ByteArray, input: ByteArray, info: ByteArray, length: Int): ByteArray {
            // Extract: HMAC keyed by the salt (the 16-byte console ID in derive) over the input
            // (the four code digits as text).
            val extract = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(salt, "HmacSHA256")) }
            val prk = extract.doFinal(input)
            val expand = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(prk, "HmacSHA256")) }
            // A single expand block, HMAC(PRK, info ‖ 0x01), gives 32 bytes; hence the limit of
            // 32. copyOf cuts it to length.
            return expand.doFinal(info + byteArrayOf(1)).copyOf(length)
        }
    }
}

/** The record published beside the control service. */
data class TXTRecord(val name: String, val entries: List<Pair<String, String>>)

/** What a sensor needs to pair: the console, its code and the advertised control service. */
data class PairingPayload(val consoleID: Uuid, val code: PairingCode, val service: String?) {
    /** The text of the pairing QR code, or null while the console is not advertised. */
    val url: String?
        get() = service?.let {
            "videodelay://pair?id=${consoleID.toString().uppercase()}&code=${code.text}&service=${java.net.URLEncoder.encode(it, Charsets.UTF_8)}"
        }
}

/** A sensor as it introduced itself. */
data class PeerIdentity(val deviceID: Uuid, val kind: DeviceKind, val name: String)
