/*
 * Runs a real MediaListener on loopback, sending to it from a plain UDP socket, and logs each sink
 * callback as a line in a queue that the test reads in order. Accepted plaintext also passes
 * through a FrameReassembly, so refusals can be checked in its health counts. Keys come from fixed
 * key material and a fresh salt for each test instance.
 */
package evvirel.videodelay.net

import evvirel.videodelay.domain.EmplacementID
import evvirel.videodelay.domain.KeyMaterial
import evvirel.videodelay.domain.MediaDatagramHeader
import evvirel.videodelay.domain.Ticks
import evvirel.videodelay.media.FrameReassembly
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertNotEquals

class MediaListenerTest {
    private val loopback = InetAddress.getLoopbackAddress()
    private val seen = LinkedBlockingQueue<String>()
    /**
     * Delivered frames are discarded; only the refusal count is read.
     */
    private val reassembly = FrameReassembly { _, _, _ -> }
    private val listener = MediaListener.open(
        object : MediaListener.Sink {
            override fun record(emplacement: EmplacementID, header: MediaDatagramHeader, extendedSequence: ULong, plaintext: ByteArray) {
                reassembly.record(emplacement, header, plaintext, Ticks(0))
                seen.add("record ${emplacement.rawValue} $extendedSequence ${plaintext.decodeToString()}")
            }
            override fun refused(emplacement: EmplacementID) {
                reassembly.refused(emplacement, Ticks(0))
                seen.add("refused ${emplacement.rawValue}")
            }
            override fun bound(emplacement: EmplacementID, from: InetAddress) {
                seen.add("bound ${emplacement.rawValue} ${from.hostAddress}")
            }
        },
        { seen.add("error $it") },
        loopback,
    )
    /**
     * Port 0 lets the system choose. The sender address is what the listener should report when it
     * binds.
     */
    private val udp = DatagramSocket(0, loopback)
    private val sender = udp.localAddress.hostAddress
    private val material = KeyMaterial(ByteArray(32) { 7 })
    private val salt = PSKDerivation.freshMediaSalt()
    private val key = PSKDerivation.mediaKey(material, salt, EmplacementID.one)!!

    @AfterTest
    fun close() {
        listener.close()
        udp.close()
    }

    /**
     * The same number serves as the header sequence, truncated to 32 bits, and as the frame
     * number. Each datagram is a whole frame of one fragment.
     */
    private fun header(emplacement: EmplacementID, sequence: Long) =
        MediaDatagramHeader(emplacement, sequence.toUInt(), sequence.toUInt(), 0, 1, false, false, 0)

    private fun send(datagram: ByteArray) = udp.send(DatagramPacket(datagram, datagram.size, loopback, listener.port))

    /**
     * A timeout yields "nothing", so a missing callback fails as a mismatched string rather than a
     * null.
     */
    private fun next(): String = seen.poll(5, TimeUnit.SECONDS) ?: "nothing"

    @Test
    fun `only datagrams sealed under the emplacement's key get through, across the sequence wrap`() {
        listener.setKey(key, EmplacementID.one)
        val wrap = 1L shl 32
        // Header sequence UInt.MAX_VALUE, extended to 2^32 − 1. The first accepted datagram also
        // binds the emplacement to this sender.
        send(MediaListener.seal(key, header(EmplacementID.one, wrap - 1), "a".toByteArray(), wrap - 1))
        assertEquals("bound 1 $sender", next())
        assertEquals("record 1 ${wrap - 1} a", next())
        // The header's 32 bits wrap to 0, but the sink receives the extended 2^32, so the count
        // carries past the wrap.
        send(MediaListener.seal(key, header(EmplacementID.one, wrap), "b".toByteArray(), wrap))
        assertEquals("record 1 $wrap b", next())

        // A flipped bit in the payload, an emplacement with no key, another emplacement's key, a runt: all stopped.
        val sealed = MediaListener.seal(key, header(EmplacementID.one, wrap + 1), "c".toByteArray(), wrap + 1)
        // Flipping the last byte makes authentication fail, and the refusal is reported for
        // emplacement one.
        send(sealed.copyOf().also { it[it.size - 1] = (it[it.size - 1].toInt() xor 1).toByte() })
        assertEquals("refused 1", next())
        // Emplacement two has no key set, so even a well-formed datagram is refused under its own
        // emplacement.
        send(MediaListener.seal(key, header(EmplacementID.two, 0), "d".toByteArray()))
        assertEquals("refused 2", next())
        val otherKey = PSKDerivation.mediaKey(material, salt, EmplacementID.two)!!
        assertNotEquals(key, otherKey)
        // Sealed under emplacement two's key but headed as emplacement one.
        send(MediaListener.seal(otherKey, header(EmplacementID.one, wrap + 2), "e".toByteArray(), wrap + 2))
        assertEquals("refused 1", next())
        // The runt, a header plus 15 bytes, is dropped with no callback, so the next line seen is
        // the intact datagram's record.
        send(sealed.copyOf(MediaDatagramHeader.SIZE + 15))
        // The intact datagram still records at wrap + 1, although a refused copy carried the same
        // sequence.
        send(sealed)
        assertEquals("record 1 ${wrap + 1} c", next())
        // Two refusals on emplacement one: the flipped bit and the wrong key. The runt is not
        // counted, and emplacement two's refusal is kept apart.
        assertEquals(2, reassembly.health(EmplacementID.one, Ticks(0)).datagramsRefused)

        // A removed key refuses; a new one is bound afresh.
        listener.setKey(null, EmplacementID.one)
        send(sealed)
        assertEquals("refused 1", next())
        // A fresh key binds again, and sequence 0 is accepted although 2^32 + 1 was seen last, so
        // numbering restarts with the key.
        listener.setKey(key, EmplacementID.one)
        send(MediaListener.seal(key, header(EmplacementID.one, 0), "f".toByteArray()))
        assertEquals("bound 1 $sender", next())
        assertEquals("record 1 0 f", next())
    }
}
