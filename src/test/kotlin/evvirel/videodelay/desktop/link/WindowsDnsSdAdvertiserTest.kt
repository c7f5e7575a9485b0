/*
 * Tests WindowsDnsSdAdvertiser's label helpers directly and its registration lifecycle through a
 * fake DnsSdRegistrar. The lifecycle tests call start, republish and stop, then check the fake's
 * log of requests and its set of live names. The fake renames any "Laptop." registration to the
 * escaped "Laptop\032(2).", as a name clash on the network would. The tests then check that the
 * advertiser keeps working with the name it was granted, not the one it asked for.
 */
package evvirel.videodelay.desktop.link

import evvirel.videodelay.desktop.link.WindowsDnsSdAdvertiser.Companion.CONTROL_TYPE
import evvirel.videodelay.desktop.link.WindowsDnsSdAdvertiser.Companion.MEDIA_TYPE
import evvirel.videodelay.desktop.link.WindowsDnsSdAdvertiser.Companion.instanceLabel
import evvirel.videodelay.desktop.link.WindowsDnsSdAdvertiser.Companion.publishableLabel
import evvirel.videodelay.domain.DeviceKind
import evvirel.videodelay.domain.TXTRecord
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull

class WindowsDnsSdAdvertiserTest {
    @Test
    fun `publishable labels swap dots and backslashes and fit 63 bytes`() {
        assertEquals("Bob\u2024s\u2216PC", publishableLabel("Bob.s\\PC"))
        // A label that is only whitespace falls back to "Video Delay".
        assertEquals("Video Delay", publishableLabel(" \t"))
        // 59 ASCII bytes plus a 4-byte UTF-8 emoji make exactly 63, so nothing is cut.
        assertEquals("a".repeat(59) + "\uD83D\uDE00", publishableLabel("a".repeat(59) + "\uD83D\uDE00"))
        // 60 + 4 = 64 bytes is over the limit, so the emoji is dropped whole rather than split.
        assertEquals("a".repeat(60), publishableLabel("a".repeat(60) + "\uD83D\uDE00"))
        // The dot's replacement takes 3 bytes in UTF-8: 61 + 3 = 64, so it is dropped.
        assertEquals("a".repeat(61), publishableLabel("a".repeat(61) + "."))
        // Cutting at 63 bytes leaves 62 a's and a space, and the trailing space is trimmed as
        // well.
        assertEquals("a".repeat(62), publishableLabel("a".repeat(62) + " xyz"))
    }

    @Test
    fun `instance labels undo escapes and check the type`() {
        // \032 is a decimal escape, and decimal 32 is a space.
        assertEquals("Laptop (2)", instanceLabel("Laptop\\032(2)._videodelay._tcp.local.", CONTROL_TYPE))
        // \195\169 are the two UTF-8 bytes of é. A backslash before fewer than three digits
        // escapes only the next character. The service type matches regardless of case, and the
        // trailing dot is optional.
        assertEquals("Café a.b\\c12", instanceLabel("Caf\\195\\169 a\\.b\\\\c\\12._VIDEODELAY._tcp.local", CONTROL_TYPE))
        // A name of another service type gives null.
        assertNull(instanceLabel("Laptop._videodelay-media._tcp.local", CONTROL_TYPE))
        // An empty instance part gives null.
        assertNull(instanceLabel("._videodelay._tcp.local", CONTROL_TYPE))
    }

    private class Fake : DnsSdRegistrar {
        val live = mutableListOf<String>()
        val asked = mutableListOf<Triple<String, Int, List<Pair<String, String>>>>()
        var failMedia = false

        override fun register(fullName: String, port: Int, txt: List<Pair<String, String>>): DnsSdRegistration {
            asked += Triple(fullName, port, txt)
            // Only the media registration fails, so the test can see the control one being
            // withdrawn.
            if (failMedia && fullName.endsWith(MEDIA_TYPE)) throw DnsSdException("refused")
            // The network already has a "Laptop", as Windows reports it back.
            val granted = fullName.replace("Laptop.", "Laptop\\032(2).")
            live += granted
            return object : DnsSdRegistration {
                override val fullName = granted
                /**
                 * Deregistering removes the granted name, which is the one the advertiser must
                 * remember.
                 */
                override fun deregister() { live -= granted }
            }
        }
    }

    @Test
    fun `the granted name is remembered through start, republish and stop`() {
        val registrar = Fake()
        val advertiser = WindowsDnsSdAdvertiser(DeviceKind.windows, registrar)
        advertiser.start("Laptop", 7000, 7001, TXTRecord("Laptop", listOf("kind" to "other", "v" to "1")))
        // The TXT "kind" is overwritten with the advertiser's DeviceKind, and the media service
        // gets no TXT.
        assertEquals(
            listOf(
                Triple("Laptop.$CONTROL_TYPE", 7000, listOf("kind" to "windows", "v" to "1")),
                Triple("Laptop.$MEDIA_TYPE", 7001, emptyList()),
            ),
            registrar.asked,
        )
        // Both services read back as the unescaped granted label.
        assertEquals("Laptop (2)" to "Laptop (2)", advertiser.controlService to advertiser.mediaService)
        advertiser.republish(TXTRecord("Laptop", listOf("v" to "2")))
        assertEquals(Triple("Laptop (2).$CONTROL_TYPE", 7000, listOf("v" to "2")), registrar.asked.last())
        // Republishing replaces only the control registration, so the media one stays first in the
        // list.
        assertEquals(listOf("Laptop\\032(2).$MEDIA_TYPE", "Laptop (2).$CONTROL_TYPE"), registrar.live)
        advertiser.stop()
        advertiser.republish(TXTRecord("Laptop", emptyList()))
        // After stop, republish registers nothing more.
        assertEquals(3, registrar.asked.size)
        assertEquals(emptyList(), registrar.live)
        assertNull(advertiser.controlService)
    }

    @Test
    fun `a failed media registration withdraws the control one`() {
        val registrar = Fake()
        val advertiser = WindowsDnsSdAdvertiser(DeviceKind.mac, registrar)
        advertiser.start("Desk", 1, 2, TXTRecord("Desk", emptyList()))
        registrar.failMedia = true
        assertFailsWith<DnsSdException> { advertiser.start("Desk", 1, 2, TXTRecord("Desk", emptyList())) }
        // The restart withdrew the first start's two registrations and then the new control one,
        // once media failed.
        assertEquals(emptyList(), registrar.live)
        assertNull(advertiser.controlService)
    }
}
