package evvirel.videodelay.desktop.link

import evvirel.videodelay.desktop.platform.Log
import evvirel.videodelay.domain.DeviceKind
import evvirel.videodelay.domain.TXTRecord
import java.io.ByteArrayOutputStream
import java.util.Collections
import java.util.LinkedHashSet

/**
 * Publishes ONE device for discovery on Windows, through a [DnsSdRegistrar]: a control service
 * carrying the TXT record and a media service without one.
 *
 * The registrar may grant a service under another name than the one asked for. That granted name
 * is the one this advertiser remembers and reports.
 */
class WindowsDnsSdAdvertiser(
    private val kind: DeviceKind,
    private val registrar: DnsSdRegistrar,
) : ServiceAdvertising {

    private val lock = Any()
    private var control: Registered? = null
    private var media: Registered? = null

    override fun start(name: String, controlPort: Int, mediaPort: Int, record: TXTRecord) {
        // Any earlier registrations are dropped first, so a second start never leaves two pairs
        // advertised.
        stop()
        val label = publishableLabel(name)
        val controlRegistration =
            registrar.register(fullName(label, CONTROL_TYPE), controlPort, txt(record))
        val mediaRegistration =
            try {
                registrar.register(fullName(label, MEDIA_TYPE), mediaPort, emptyList())
            } catch (error: Exception) {
                // Do not leave the control service registered when the media one fails.
                controlRegistration.deregister()
                throw error
            }
        // Remember the label the registrar reports back: if "Laptop" was taken and "Laptop (2)"
        // was granted, this device is published as "Laptop (2)".
        val controlName = registeredLabel(controlRegistration, CONTROL_TYPE, label)
        val mediaName = registeredLabel(mediaRegistration, MEDIA_TYPE, label)

        // Both fields change under one lock, so readers see either the old pair or the new one.
        synchronized(lock) {
            control = Registered(controlName, controlPort, controlRegistration)
            media = Registered(mediaName, mediaPort, mediaRegistration)
        }
        Log.i(TAG, "registered \"$controlName\" (control $controlPort) and \"$mediaName\" (media $mediaPort) with Windows DNS-SD")
    }

    private fun registeredLabel(
        registration: DnsSdRegistration,
        type: String,
        asked: String,
    ): String {
        // If the registrar reports a name of another type or with no label, the asked-for label is
        // kept.
        val name = instanceLabel(registration.fullName, type) ?: return asked
        if (name != asked) {
            Log.i(TAG, "published as \"$name\": \"$asked\" is taken on this network")
        }
        return name
    }

    override fun republish(record: TXTRecord) {
        // Without a control registration there is nothing to update. This covers the case where
        // start never ran or stop already ran.
        val current = synchronized(lock) { control } ?: return

        // Register the control service again with the new TXT record. The old registration is
        // let go before the new one is offered.
        current.registration?.deregister()
        val updated =
            try {
                registrar.register(
                    fullName(current.name, CONTROL_TYPE),
                    current.port,
                    txt(record),
                )
            } catch (error: Exception) {
                Log.w(TAG, "TXT update: the control service could not be registered again", error)
                // On failure the service stays recorded under its old name with no registration.
                // stop and a later republish skip the null registration.
                null
            }

        synchronized(lock) {
            // The identity check makes sure the record is only replaced if no stop or start has
            // swapped it meanwhile.
            if (control === current) {
                control =
                    Registered(updated?.let { registeredLabel(it, CONTROL_TYPE, current.name) } ?: current.name, current.port, updated)
                return
            }
        }
        // `stop()` may have run while we were away. If so, the registration above is an orphan
        // and would advertise forever — hand it straight back.
        updated?.deregister()
    }

    override fun stop() {
        val revoked = synchronized(lock) {
            val advertised = listOfNotNull(control, media)
            control = null
            media = null
            advertised
        }
        // Deregister outside the lock.
        revoked.forEach { it.registration?.deregister() }
    }

    override val controlService: String?
        get() = synchronized(lock) { control }?.name

    override val mediaService: String?
        get() = synchronized(lock) { media }?.name

    private fun txt(record: TXTRecord): List<Pair<String, String>> =
        record.entries.map { (key, value) -> key to if (key == "kind") kind.rawValue else value }

    private class Registered(val name: String, val port: Int, val registration: DnsSdRegistration?)

    companion object {
        private const val TAG = "mdns"

        const val CONTROL_TYPE = "_videodelay._tcp.local"
        const val MEDIA_TYPE = "_videodelay-media._tcp.local"

        /** Joins an instance label and a service type into a full DNS-SD name. */
        fun fullName(label: String, type: String): String = "$label.$type"

        /**
         * Turns a device name into a DNS-SD instance label: dots and backslashes are swapped for
         * look-alike characters, a blank name becomes "Video Delay", and a name longer than a DNS
         * label's 63 UTF-8 bytes is cut at a code point boundary.
         */
        fun publishableLabel(name: String): String {
            // Dots would split the label and backslashes would start escapes, so both are swapped
            // before the length check. The swapped characters are three bytes each in UTF-8.
            val safe = name.replace('.', ONE_DOT_LEADER).replace('\\', SET_MINUS).ifBlank { "Video Delay" }
            if (safe.encodeToByteArray().size <= MAX_LABEL_BYTES) return safe

            val out = StringBuilder()
            var bytes = 0
            var i = 0
            while (i < safe.length) {
                val point = safe.codePointAt(i)
                val width = Character.charCount(point)
                val pointBytes = safe.substring(i, i + width).encodeToByteArray().size
                // Stops before a code point that would push the label past 63 bytes. A 64-byte
                // name of ASCII and one 3-byte character keeps only the whole characters that fit.
                if (bytes + pointBytes > MAX_LABEL_BYTES) break
                out.appendCodePoint(point)
                bytes += pointBytes
                i += width
            }
            // Cutting can leave a trailing space. It is trimmed so the label does not end in blank
            // space.
            return out.toString().trimEnd()
        }

        private const val ONE_DOT_LEADER = '\u2024'
        private const val SET_MINUS = '\u2216'
        private const val MAX_LABEL_BYTES = 63

        /**
         * The instance label out of a full service name, with its DNS-SD escapes undone, or null
         * when the name is not of [type] or has no label. An escaped dot (`\.`) is part of the
         * label, not a label separator.
         */
        fun instanceLabel(fullName: String, type: String): String? {
            val name = fullName.removeSuffix(".")
            val suffix = ".$type"
            if (!name.endsWith(suffix, ignoreCase = true)) return null
            val escaped = name.dropLast(suffix.length)
            if (escaped.isEmpty()) return null

            // `\DDD` only when three decimal digits follow it. A backslash before anything else
            // escapes the character itself.
            val raw = ByteArrayOutputStream()
            var i = 0
            while (i < escaped.length) {
                val ch = escaped[i]
                // A backslash with fewer than three characters after it gets an empty string here,
                // so it can never be read as a decimal escape.
                val decimal = if (ch == '\\' && i + 4 <= escaped.length) escaped.substring(i + 1, i + 4) else ""
                when {
                    decimal.length == 3 && decimal.all { it in '0'..'9' } -> {
                        // Each escape gives one raw byte. The bytes are gathered first and decoded
                        // as UTF-8 at the end, so multi-byte characters written as several escapes
                        // come back as one character.
                        raw.write(decimal.toInt() and 0xFF)
                        i += 4
                    }
                    ch == '\\' && i + 1 < escaped.length -> {
                        raw.write(escaped[i + 1].toString().encodeToByteArray())
                        i += 2
                    }
                    else -> {
                        val point = escaped.codePointAt(i)
                        raw.write(escaped.substring(i, i + Character.charCount(point)).encodeToByteArray())
                        i += Character.charCount(point)
                    }
                }
            }
            return raw.toByteArray().decodeToString()
        }

    }
}

/**
 * Synchronized set; LinkedHashSet keeps insertion order for iteration.
 */
internal val inFlight: MutableSet<Any> = Collections.synchronizedSet(LinkedHashSet())
