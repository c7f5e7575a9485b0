package evvirel.videodelay.desktop.platform

import evvirel.videodelay.domain.DeviceKind
import evvirel.videodelay.domain.KeyMaterial
import com.sun.jna.platform.win32.Kernel32
import com.sun.jna.platform.win32.WinBase
import com.sun.jna.ptr.IntByReference
import java.net.InetAddress
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.Path
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlin.uuid.Uuid

/**
 * Who this console is: a UUID minted once and kept across launches, a
 * display name facing the LAN, and a DeviceKind.
 */
object ConsoleIdentity {
    val kind: DeviceKind = if (Os.current == Os.windows) DeviceKind.windows else DeviceKind.mac

    /**
     * The console's stable identity, persisted as its uppercase-dashed
     * UUID and parsed back lowercased. Unreadable → mint a fresh one and
     * try to save it; if saving fails it will change next launch.
     */
    fun consoleID(dir: Path): Uuid {
        val file = dir.resolve(ID_FILE)
        try {
            val raw = String(Files.readAllBytes(file), StandardCharsets.UTF_8).trim()
            // Lowercasing first lets the uppercase form written below parse back to the same UUID.
            return Uuid.parse(raw.lowercase(Locale.ROOT))
        } catch (_: Throwable) {
            val minted = KeyMaterial.mintConsoleID()
            try {
                // The stored form is uppercase, which the read path accepts after lowercasing.
                file.atomicWrite(minted.toString().uppercase(Locale.ROOT).toByteArray(StandardCharsets.UTF_8))
            } catch (e: Throwable) {
                // A failed save is only logged; the minted ID is still used for this run.
                Log.e("identity", "could not save the régie's UUID; it will change next launch", e)
            }
            return minted
        }
    }

    /**
     * The host's name as its LAN facing: on Windows the DNS host name
     * (or COMPUTERNAME), on macOS the ComputerName, otherwise the short
     * hostname, "Video Delay" as last resort.
     */
    fun systemName(): String {
        val candidates = when (Os.current) {
            Os.windows -> listOfNotNull(windowsDnsHostName(), System.getenv("COMPUTERNAME"))
            Os.macOS -> listOfNotNull(command("scutil", "--get", "ComputerName"))
            Os.linux -> emptyList()
        }
        // Blank candidates are skipped, so an empty scutil result or variable falls through.
        candidates.firstNotNullOfOrNull { it.trim().ifEmpty { null } }?.let { return it }
        // Only the first label is kept, so "host.example.lan" becomes "host".
        runCatching { InetAddress.getLocalHost().hostName.substringBefore('.') }
            .getOrNull()?.ifEmpty { null }?.let { return it }
        return "Video Delay"
    }

    /** The ".local" name of this machine, from its DNS host name (or COMPUTERNAME). */
    fun windowsMdnsHostName(): String {
        val name = windowsDnsHostName() ?: System.getenv("COMPUTERNAME") ?: "localhost"
        return "$name.local"
    }

    private fun windowsDnsHostName(): String? =
        runCatching {
            // Size goes in as the buffer capacity and comes back as the name length, excluding the
            // terminator.
            val size = IntByReference(256)
            val buffer = CharArray(256)
            // On a non-Windows host the JNA call throws, and runCatching turns that into null.
            if (Kernel32.INSTANCE.GetComputerNameEx(
                    WinBase.COMPUTER_NAME_FORMAT.ComputerNameDnsHostname, buffer, size,
                )) String(buffer, 0, size.value) else null
        }.getOrNull()?.ifBlank { null }

    /** Runs a command for up to two seconds; its trimmed output, or null on failure. */
    private fun command(vararg cmd: String): String? =
        runCatching {
            val process = ProcessBuilder(*cmd).redirectErrorStream(true).start()
            // A command that hangs is killed after two seconds and yields null rather than
            // blocking the caller.
            if (!process.waitFor(2, TimeUnit.SECONDS)) {
                process.destroyForcibly()
                // This return leaves command() itself, not just the runCatching block.
                return null
            }
            // A non-zero exit yields null even when the command printed something.
            if (process.exitValue() != 0) return null
            String(process.inputStream.readBytes(), StandardCharsets.UTF_8).trim()
        }.getOrNull()

    private const val ID_FILE = "device-id"
}
