/*
 * Builds a DesktopContainer against a temporary data folder and checks the files it writes, its QR
 * code, its French words and the commands it reads from a file next to the pairing file. The
 * folder and the pairing file's path go into system properties once before any test, with a
 * settings file choosing French, because the container reads them when it is built. The link and
 * the command file work in the background, so checks poll with await instead of reading once.
 */
package evvirel.videodelay.desktop.composition

import evvirel.videodelay.domain.ConsoleLayout
import evvirel.videodelay.domain.StoredConsoleSettings
import evvirel.videodelay.domain.TickSpan
import java.nio.file.Files
import java.nio.file.Path
import kotlin.random.Random
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotEquals
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import kotlin.test.fail
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.io.TempDir

/** The console's start, pairing display, language and bench hook, through [DesktopContainer] as `main` builds it. */
class DesktopContainerTest {
    companion object {
        @TempDir @JvmStatic lateinit var dir: Path

        @BeforeAll @JvmStatic
        fun data() {
            System.setProperty("videodelay.dataDir", dir.toString())
            System.setProperty("videodelay.debugPairing", dir.resolve("pair").toString())
            // This stored language choice is what makes languageChoice read "fr" below.
            Files.writeString(dir.resolve("settings.json"), """{"language":"fr"}""")
        }
    }

    /**
     * Polls every 50 ms and fails once 10 seconds (10_000_000_000 ns) pass without the condition
     * holding.
     */
    private fun await(what: String, condition: () -> Boolean) {
        val deadline = System.nanoTime() + 10_000_000_000
        while (!condition()) {
            if (System.nanoTime() > deadline) fail("never: $what")
            Thread.sleep(50)
        }
    }

    @Test
    fun `the console starts with its stored code, shows it with a QR code, speaks French and obeys the bench hook`() {
        // Random(7) is seeded, so the run's choices repeat.
        val container = DesktopContainer(mdns = false, debugHooksAllowed = true, random = Random(7))
        try {
            val console = container.console
            // console.json holds the code the console is using.
            val stored = StoredConsoleSettings.decode(Files.readString(dir.resolve("console.json")))
            assertEquals(stored.code, console.state.code)
            // device-id holds the console's id in upper case.
            assertEquals(container.consoleID.toString().uppercase(), Files.readString(dir.resolve("device-id")))

            // Once the link is up the service is known, and the pairing payload makes a QR code.
            await("advertised") { console.state.service != null }
            assertNotNull(container.qrCode(console.state.pairing))

            val tag = container.languages.resolve(container.languageChoice.value)
            assertEquals("fr", tag)
            assertEquals("Démarrer la séance", container.languages.strings(tag)["session.start"])
            assertTrue(container.languages.isRightToLeft("ar"))

            val pair = dir.resolve("pair")
            // Waits for all four lines: code, id in upper case, and two ports, neither of which
            // may be 0.
            await("pairing file") { Files.exists(pair) && Files.readAllLines(pair).size == 4 }
            val (code, id, control, media) = Files.readAllLines(pair)
            assertEquals(console.state.code.text, code)
            assertEquals(container.consoleID.toString().uppercase(), id)
            assertNotEquals("0", control)
            assertNotEquals("0", media)

            // One command per line: a delay in seconds, a layout and the session start.
            Files.writeString(dir.resolve("pair.command"), "delay 3\nlayout full\nstart\n")
            await("commands") { console.state.running && console.state.setup.layout == ConsoleLayout.full }
            assertEquals(TickSpan.seconds(3.0), console.state.setup.delay)
            Files.writeString(dir.resolve("pair.command"), "end\nlayout grid\n")
            // "layout grid" selects grid2x2.
            await("end") { !console.state.running && console.state.setup.layout == ConsoleLayout.grid2x2 }
        } finally {
            // The link is shut down before the container is closed, even when a check fails.
            container.link.shutdown()
            container.close()
        }
    }
}
