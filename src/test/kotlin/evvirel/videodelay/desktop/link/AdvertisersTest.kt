/*
 * Checks which DNS-SD stack Advertisers picks for an OS and a forced setting, and that a Windows
 * stack whose start throws is replaced by a fallback built only then and used from then on.
 */
package evvirel.videodelay.desktop.link

import evvirel.videodelay.desktop.link.Advertisers.Stack
import evvirel.videodelay.desktop.platform.Os
import evvirel.videodelay.domain.TXTRecord
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue

class AdvertisersTest {
    @Test
    fun `off and jmdns win everywhere and only an unforced Windows probes the API`() {
        // Throws if called, so the cases given it show that they decide without probing.
        val never = { error("probed") }
        assertEquals(Stack.off, Advertisers.choose(Os.windows, "off", never))
        assertEquals(Stack.jmdns, Advertisers.choose(Os.windows, "jmdns", never))
        assertEquals(Stack.jmdns, Advertisers.choose(Os.macOS, null, never))
        assertEquals(Stack.windows, Advertisers.choose(Os.windows, "windows", { true }))
        // Unforced Windows takes the native stack only when the probe answers yes; here it answers
        // no.
        assertEquals(Stack.jmdns, Advertisers.choose(Os.windows, null, { false }))
    }

    @Test
    fun `a refused Windows registration switches to jmDNS for good`() {
        // Hands everything to SilentAdvertising except start, which always throws DnsSdException,
        // and close, which is recorded.
        val primary = object : ServiceAdvertising by SilentAdvertising() {
            var closed = false
            override fun start(name: String, controlPort: Int, mediaPort: Int, record: TXTRecord) =
                throw DnsSdException("refused")
            override fun close() { closed = true }
        }
        var built = 0
        val fallback = SilentAdvertising()
        // The last lambda builds the fallback, counting each build.
        val advertising = Advertisers.select(Os.windows, null, { true }, { primary }, { built++; fallback })
        assertEquals(0, built)
        // The failed start closes the primary, builds the fallback and starts it with the same
        // arguments.
        advertising.start("Laptop", 1, 2, TXTRecord("Laptop", emptyList()))
        assertTrue(primary.closed)
        assertEquals("Laptop", advertising.controlService)
        advertising.stop()
        assertNull(fallback.controlService)
        // The second start goes to the same fallback: built stays at 1.
        advertising.start("Desk", 1, 2, TXTRecord("Desk", emptyList()))
        assertEquals(1, built)
        assertEquals("Desk", fallback.controlService)
    }
}
