package evvirel.videodelay.net

import evvirel.videodelay.domain.EmplacementID
import evvirel.videodelay.domain.MediaDatagramHeader
import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.security.GeneralSecurityException
import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/**
 * The console's one UDP media port. Each datagram is a [MediaDatagramHeader] and an AES-GCM payload (ciphertext and
 * tag) sealed under its emplacement's key with the header as associated data.
 *
 * The nonce is the emplacement and the sender's 64-bit datagram count, of which the header carries the low 32 bits
 * (see [nonce]); every accept brings a fresh salt and so a fresh key, so a count that restarts at zero never repeats a
 * nonce under one key.
 *
 * One receive thread decrypts and hands on. A datagram for an emplacement without a key, or whose tag fails, is
 * refused; one too short or naming no emplacement is dropped unseen. The sink is called under the key table's lock, so
 * once [setKey] returns nothing sealed under the key it replaced is handed on.
 */
class MediaListener private constructor(
    private val socket: DatagramSocket,
    private val sink: Sink,
    private val error: (Throwable) -> Unit,
) {
    /** Where the authentic datagrams go. Called on the receive thread. */
    interface Sink {
        /**
         * Called only after the tag has verified, while the key is still installed.
         */
        fun record(emplacement: EmplacementID, header: MediaDatagramHeader, extendedSequence: ULong, plaintext: ByteArray)
        /**
         * Called for a datagram with no key, or one whose tag failed under the live key. Never
         * called for one that is too short or unreadable.
         */
        fun refused(emplacement: EmplacementID)
        /** The first authentic datagram under a key came from [from]. */
        fun bound(emplacement: EmplacementID, from: InetAddress)
    }

    /** One installed key and what the receive thread learned under it. */
    private class Keyed(val key: SecretKey) {
        /** The highest extended sequence authenticated so far, -1 before the first. */
        var highest = -1L
        /**
         * Makes [Sink.bound] fire once per installed key.
         */
        var isBound = false
    }

    /**
     * Guarded by its own monitor: [setKey] runs on other threads while the receive thread reads
     * it.
     */
    private val keys = HashMap<EmplacementID, Keyed>()

    /**
     * Fixed at construction; with port 0 this is the ephemeral port the system chose.
     */
    val port: Int = socket.localPort

    /** Installs [emplacement]'s key, or removes it when [key] is null. */
    fun setKey(key: SecretKey?, emplacement: EmplacementID) {
        synchronized(keys) {
            // A new Keyed resets highest to -1 and isBound to false, even for the same key.
            // Sequence extension restarts and [Sink.bound] fires again.
            if (key == null) keys.remove(emplacement) else keys[emplacement] = Keyed(key)
        }
    }

    fun close() {
        // Closing makes receive throw; the loop then sees isClosed and ends without reporting it.
        socket.close()
    }

    private fun run() {
        // The buffer, the packet and the cipher are reused for every datagram, and only this
        // thread uses them.
        val buffer = ByteArray(RECEIVE_BYTES)
        val packet = DatagramPacket(buffer, buffer.size)
        val cipher = Cipher.getInstance(TRANSFORMATION)
        while (!socket.isClosed) {
            try {
                // receive shrinks the packet's length to the last datagram's size, so it is reset
                // each time to accept a full buffer again.
                packet.setLength(buffer.size)
                socket.receive(packet)
            } catch (e: IOException) {
                // An exception after close is the shutdown itself, not an error.
                if (!socket.isClosed) error(e)
                continue
            }
            try {
                received(cipher, buffer, packet.length, packet.address)
            } catch (e: RuntimeException) {
                // A failure downstream loses this datagram, not the port every sensor streams into.
                error(e)
            }
        }
    }

    private fun received(cipher: Cipher, buffer: ByteArray, length: Int, from: InetAddress) {
        // Anything shorter than a header and a 16-byte tag is dropped without a refused count.
        if (length < MediaDatagramHeader.SIZE + TAG_BYTES) return
        val header = MediaDatagramHeader.decode(buffer) ?: return
        val emplacement = header.emplacement
        // Only the lookup is locked; decryption runs outside the lock, so [setKey] never waits on
        // AES.
        val keyed = synchronized(keys) { keys[emplacement] }
        if (keyed == null) {
            sink.refused(emplacement)
            return
        }
        // Only this thread touches highest, so it is read without the lock.
        val extended = extend(keyed.highest, header.sequence)
        val plaintext = try {
            // The nonce uses the extended sequence, so a wrong guess of the round fails the tag
            // like a forgery does.
            cipher.init(Cipher.DECRYPT_MODE, keyed.key, GCMParameterSpec(TAG_BYTES * 8, nonce(emplacement, extended)))
            cipher.updateAAD(buffer, 0, MediaDatagramHeader.SIZE)
            // Only up to length: bytes past it in the buffer belong to earlier datagrams.
            cipher.doFinal(buffer, MediaDatagramHeader.SIZE, length - MediaDatagramHeader.SIZE)
        } catch (e: GeneralSecurityException) {
            // A failure under a key that was just replaced is not counted against the new session.
            synchronized(keys) { if (keys[emplacement] === keyed) sink.refused(emplacement) }
            return
        }
        synchronized(keys) {
            // The key was replaced or removed while this datagram was decrypted: it belongs to no live session.
            if (keys[emplacement] !== keyed) return
            // highest moves only on authentic datagrams, so a forged sequence cannot shift the
            // window. A late datagram never lowers it.
            if (extended > keyed.highest) keyed.highest = extended
            if (!keyed.isBound) {
                keyed.isBound = true
                sink.bound(emplacement, from)
            }
            // Called under the lock, so a [setKey] waiting on it cannot return while a datagram of
            // the old key is being handed on.
            sink.record(emplacement, header, extended.toULong(), plaintext)
        }
    }

    companion object {
        private const val TRANSFORMATION = "AES/GCM/NoPadding"
        private const val TAG_BYTES = 16
        /**
         * A longer datagram is truncated to this size by receive, and its tag then fails.
         */
        private const val RECEIVE_BYTES = 2048
        /**
         * HALF is 2^31 and WRAP is 2^32, the span of the header's 32-bit sequence.
         */
        private const val HALF = 1L shl 31
        private const val WRAP = 1L shl 32

        /** Opens the port on an ephemeral port of [bind] (all addresses when null) and starts receiving. Throws when it cannot. */
        fun open(sink: Sink, error: (Throwable) -> Unit, bind: InetAddress?): MediaListener {
            // Port 0 asks for an ephemeral port; a null address binds the wildcard address.
            val socket = DatagramSocket(InetSocketAddress(bind, 0))
            // A keyframe arrives as a burst of a hundred datagrams or more; a roomy buffer keeps them while the
            // receive thread catches up.
            runCatching { socket.receiveBufferSize = 4 shl 20 }
            val listener = MediaListener(socket, sink, error)
            // A daemon thread, so the receive loop never keeps the process alive.
            Thread(listener::run, "videodelay-media-receive").apply { isDaemon = true }.start()
            return listener
        }

        /**
         * The 64-bit sequence whose low 32 bits are [sequence], nearest to [highest] (the highest seen, -1 for none):
         * a sequence just past a wrap lands in the next round, a late one from before the wrap in the previous.
         */
        internal fun extend(highest: Long, sequence: UInt): Long {
            // The first datagram under a key is taken to be in round zero.
            if (highest < 0) return sequence.toLong()
            // For example, highest 0xFFFF_FFF0 with sequence 3 gives candidate 3, which is below
            // highest - HALF, so the result is 0x1_0000_0003. Highest 0x1_0000_0005 with sequence
            // 0xFFFF_FFFE gives 0x1_FFFF_FFFE, which is above highest + HALF, so the result is
            // 0xFFFF_FFFE.
            val candidate = (highest and (WRAP - 1).inv()) or sequence.toLong()
            return when {
                candidate < highest - HALF -> candidate + WRAP
                // The candidate >= WRAP test keeps a round-zero result from going negative.
                candidate > highest + HALF && candidate >= WRAP -> candidate - WRAP
                else -> candidate
            }
        }

        /** The 12-byte GCM nonce: the emplacement (4 bytes) and the extended sequence (8 bytes), big-endian. */
        private fun nonce(emplacement: EmplacementID, extendedSequence: Long): ByteArray =
            ByteBuffer.allocate(12).putInt(emplacement.rawValue).putLong(extendedSequence).array()

        /**
         * A sensor's datagram: [header] then [plaintext] sealed under [key], with [extendedSequence] the sender's 64-bit
         * count whose low bits are in the header.
         */
        fun seal(key: SecretKey, header: MediaDatagramHeader, plaintext: ByteArray, extendedSequence: Long = header.sequence.toLong()): ByteArray {
            val clear = header.encode()
            val cipher = Cipher.getInstance(TRANSFORMATION)
            // This nonce must equal the receiver's, so the extended sequence must be the one the
            // receiver will reconstruct. The default fits only while the count stays below 2^32.
            cipher.init(Cipher.ENCRYPT_MODE, key, GCMParameterSpec(TAG_BYTES * 8, nonce(header.emplacement, extendedSequence)))
            cipher.updateAAD(clear)
            // The output is header, ciphertext, then tag, which is exactly where received splits
            // it at SIZE.
            return clear + cipher.doFinal(plaintext)
        }
    }
}
