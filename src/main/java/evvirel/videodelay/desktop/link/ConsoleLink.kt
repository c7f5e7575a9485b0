package evvirel.videodelay.desktop.link

import evvirel.videodelay.desktop.platform.Log
import evvirel.videodelay.domain.ClockEstimate
import evvirel.videodelay.domain.ClockOffsetEstimator
import evvirel.videodelay.domain.ClockProbe
import evvirel.videodelay.domain.ConsoleEvent
import evvirel.videodelay.domain.ConsoleLinkPort
import evvirel.videodelay.domain.DeviceKind
import evvirel.videodelay.domain.EmplacementID
import evvirel.videodelay.domain.KeyMaterial
import evvirel.videodelay.domain.LinkErrorCode
import evvirel.videodelay.domain.LinkHealth
import evvirel.videodelay.domain.LinkMessage
import evvirel.videodelay.domain.LinkProtocol
import evvirel.videodelay.domain.LinkTimeouts
import evvirel.videodelay.domain.LinkTransport
import evvirel.videodelay.domain.MediaDatagramHeader
import evvirel.videodelay.domain.PeerIdentity
import evvirel.videodelay.domain.Probe
import evvirel.videodelay.domain.StartSpec
import evvirel.videodelay.domain.TXTRecord
import evvirel.videodelay.domain.Ticks
import evvirel.videodelay.domain.Welcome
import evvirel.videodelay.media.FrameReassembly
import evvirel.videodelay.net.ControlListener
import evvirel.videodelay.net.LinkControlChannel
import evvirel.videodelay.net.LinkFailure
import evvirel.videodelay.net.MediaListener
import evvirel.videodelay.net.PSKDerivation
import java.net.InetAddress
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlin.uuid.Uuid

/**
 * The console's window onto the network, implementing [ConsoleLinkPort].
 *
 * It owns two listeners - the authenticated control service ([ControlListener]) and the one UDP media port every sensor
 * streams into ([MediaListener]) - and the advertisement that tells the sensors where to come.
 *
 * Threading. The operator's calls ([setDiscoverable], [republish], [accept], ...) and the control channels' callbacks
 * ([arrived] and everything after it) all share one lock, and every event leaves through [emit]. mDNS work runs on its own
 * single daemon thread.
 *
 *  1) Pairing starts at the console. [arrived] only says somebody is there. A HELLO is held until the operator accepts or
 *  rejects it.
 *
 *  2) The media key goes live when the sensor is bound, before its WELCOME is sent.
 *
 *  3) Health is answered from the reassembler that actually counted the bytes.
 */
class ConsoleLink(
    private val reassembly: FrameReassembly,
    private val advertising: ServiceAdvertising,
    private val clock: () -> Ticks,
    private val microseconds: () -> Long,
    private val bind: InetAddress? = null,
) : ConsoleLinkPort {

    // All mDNS work runs here, one task at a time, on a daemon thread.
    private val mdns = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "videodelay-mdns").apply { isDaemon = true }
    }

    private val lock = Any()

    private class Pending(val peer: PeerIdentity, val channel: LinkControlChannel, val arrived: Ticks)

    /** One accepted emplacement. All of it is touched only under [lock]. */
    private class Bound(
        val peer: PeerIdentity,
        val channel: LinkControlChannel,
        val mediaSalt: ByteArray,
        val connectedAt: Ticks,
    ) {
        val estimator = ClockOffsetEstimator()

        /** Send times (t0) of the probes still awaiting their ack, by probe id. */
        val inFlightProbes = HashMap<UInt, Long>()
        var nextProbeID: UInt = 0u
        var lastProbeSent: Ticks = connectedAt
        var lastHeartbeatSent: Ticks = connectedAt
        var lastHeartbeatHeard: Ticks = connectedAt
        var health: LinkHealth = LinkHealth(transport = LinkTransport.localNetwork)

        /** The config given at accept, kept until the WELCOME carrying it can be sent. */
        var config: StartSpec? = null
        var isWelcomed = false
        var isSilent = false
    }

    private var identity: KeyMaterial? = null
    private var mediaIdentity: KeyMaterial? = null
    private var control: ControlListener? = null
    private var media: MediaListener? = null
    @Volatile
    private var eventHandler: ((ConsoleEvent) -> Unit)? = null

    private val greeting = HashMap<LinkControlChannel, Ticks>()
    private val pending = HashMap<Uuid, Pending>()
    private val bound = HashMap<EmplacementID, Bound>()

    /** Refused handshakes, of every kind. */
    @Volatile
    var refusedHandshakes: Long = 0L
        private set

    private val mediaSink = object : MediaListener.Sink {
        override fun record(emplacement: EmplacementID, header: MediaDatagramHeader, extendedSequence: ULong, plaintext: ByteArray) {
            reassembly.record(emplacement, header, plaintext, clock())
        }
        override fun refused(emplacement: EmplacementID) {
            reassembly.refused(emplacement, clock())
        }
        override fun bound(emplacement: EmplacementID, from: InetAddress) {
            Log.i(TAG, "${emplacement.rawValue}: media stream from ${from.hostAddress}")
        }
    }

    /** The control listener's port, for assertions and diagnosis. */
    val controlPort: Int? get() = synchronized(lock) { control?.port }

    /** The media port - the one UDP port the whole console shares. */
    val mediaPort: Int? get() = synchronized(lock) { media?.port }

    // - Discovery --------------------------------------------------------------------------------------------------------------------------

    override fun setDiscoverable(on: Boolean, identity: KeyMaterial, record: TXTRecord) {
        if (!on) {
            closeControl()
            return
        }
        // The decision is made under the lock, but the sockets are opened and closed outside it,
        // so a slow open never blocks callbacks.
        val keptMedia = synchronized(lock) {
            when {
                // Already up: only the TXT record might have moved.
                control != null && this.identity == identity -> {
                    mdns.execute { advertising.republish(record) }
                    return
                }
                // Same media identity: the socket can be kept and only the control listener remade.
                media != null && mediaIdentity == identity -> media
                else -> null
            }
        }
        // If the media socket is not kept, the whole link is torn down. If it is kept, only the
        // control side is closed, so sensors streaming to the same port keep their key table.
        if (keptMedia == null) tearDown() else closeControl()

        val newMedia = keptMedia ?: try {
            MediaListener.open(mediaSink, { error -> Log.w(TAG, "media accept failed", error) }, bind)
        } catch (e: Exception) {
            Log.e(TAG, "the media listener would not open", e)
            return
        }
        val newControl = try {
            ControlListener.open(
                identity = identity,
                accept = { channel -> arrived(channel) },
                refuse = { failure ->
                    refusedHandshakes += 1
                    Log.i(TAG, "handshake refused: $failure")
                    // Only handshakes that prove a wrong key are surfaced.
                    if (failure is LinkFailure.HandshakeFailed && failure.provesWrongKey) {
                        emit(ConsoleEvent.peerAuthFailed(clock()))
                    }
                },
                { error -> Log.w(TAG, "control accept failed", error) },
                bind,
            )
        } catch (e: Exception) {
            Log.e(TAG, "the control listener would not open", e)
            // A kept media listener was already live before this call, so only a newly opened one
            // is closed on failure.
            if (keptMedia == null) newMedia.close()
            return
        }

        // The fields are published only after both listeners opened. A failure above leaves the
        // identities null, so the next call rebuilds everything.
        synchronized(lock) {
            this.identity = identity
            mediaIdentity = identity
            control = newControl
            media = newMedia
        }
        Log.i(TAG, "listening: control ${newControl.port}, media ${newMedia.port}")
        mdns.execute {
            try {
                advertising.start(record.name, newControl.port, newMedia.port, record)
            } catch (e: Exception) {
                Log.e(TAG, "the advertisement failed", e)
            }
        }
    }

    override fun republish(record: TXTRecord) {
        if (synchronized(lock) { control == null }) return
        mdns.execute { advertising.republish(record) }
    }

    private fun closeControl() {
        val old = synchronized(lock) {
            identity = null
            control.also { control = null }
        } ?: return
        // The withdrawal is queued before the listener closes.
        mdns.execute { runCatching { advertising.stop() } }
        old.close()
    }

    private fun tearDown() {
        closeControl()
        synchronized(lock) {
            mediaIdentity = null
            media.also { media = null }
        }?.close()
    }

    // - Arrivals ----------------------------------------------------------------------------------------------------------------------------

    private fun arrived(channel: LinkControlChannel) {
        // The arrival time is recorded before the channel starts. tick then closes it if no HELLO
        // follows within the handshake timeout.
        synchronized(lock) { greeting[channel] = clock() }
        channel.start(
            onMessage = { message -> received(message, channel) },
            onClosed = { reason -> closed(channel, reason) },
        )
    }

    private fun received(message: LinkMessage, channel: LinkControlChannel) {
        val now = clock()
        // A sensor we have already accepted is handled as such, whatever it sends.
        synchronized(lock) {
            // A channel is matched by identity, not by equality. Any message on a bound channel,
            // including HELLO, goes to receivedBound.
            bound.entries.firstOrNull { it.value.channel === channel }
        }?.let { (emplacement, held) ->
            receivedBound(message, held, emplacement, now)
            return
        }
        // A heartbeat before HELLO is ignored.
        if (message == LinkMessage.heartbeat) return
        val hello = (message as? LinkMessage.hello)?.value
        if (hello == null) {
            // Anything else before HELLO closes the channel without a reply.
            Log.i(TAG, "${message::class.simpleName} before HELLO from ${channel.remoteAddress.hostAddress}: closed")
            channel.stop()
            return
        }
        synchronized(lock) { greeting.remove(channel) }
        // The version mismatch is answered and then closed. The channel has already left greeting,
        // so tick will not time it out as well.
        if (hello.v != LinkProtocol.version.toLong()) {
            channel.send(LinkMessage.reject(LinkErrorCode.version), thenClose = true)
            return
        }
        // A camera is listed as another kind of device.
        val kind = if (hello.kind == DeviceKind.camera) DeviceKind.other else hello.kind
        val peer = PeerIdentity(hello.id, kind, hello.name)
        Log.i(TAG, "HELLO from \"${hello.name}\" (${hello.kind.rawValue}) at ${channel.remoteAddress.hostAddress}")
        // Hold it. A newer HELLO from the same device replaces the waiting one, whose channel is closed.
        synchronized(lock) { pending.put(hello.id, Pending(peer, channel, now)) }?.let { stale ->
            stale.channel.stop()
        }
        // No fingerprint is offered.
        emit(ConsoleEvent.peerRequestedPairing(peer, hello.caps, fingerprint = null, now))
    }

    private fun receivedBound(message: LinkMessage, held: Bound, emplacement: EmplacementID, now: Ticks) {
        when {
            message == LinkMessage.ready -> {
                emit(ConsoleEvent.peerReady(emplacement))
                // A sync round starts at once.
                synchronized(lock) { held.probe(now) }
            }
            message is LinkMessage.probeAck -> {
                val ack = message.value
                // Only a probe id we actually issued is accepted, and it is forgotten as soon as it lands.
                val estimate: ClockEstimate? = synchronized(lock) {
                    // An unknown or already answered id leaves the whole branch, so a replayed or
                    // duplicate ack never reaches the estimator.
                    val t0 = held.inFlightProbes.remove(ack.id) ?: return
                    // t1 and t2 are the sensor's receive and send times, and t3 is taken now on
                    // the same microsecond clock as t0. That makes the round trip (t3 - t0) - (t2
                    // - t1) on one clock.
                    val sample = ClockProbe(t0 = t0, t1 = ack.t1, t2 = ack.t2, t3 = microseconds())
                    // A sample the estimator declines produces no event and no change to health.
                    if (!held.estimator.add(sample)) return
                    held.estimator.estimate?.also { held.health = held.health.copy(estimate = it) }
                }
                estimate?.let { emit(ConsoleEvent.clockEstimated(emplacement, it)) }
            }
            message == LinkMessage.heartbeat -> synchronized(lock) { held.lastHeartbeatHeard = now }
            message is LinkMessage.status -> {
                val status = message.value
                synchronized(lock) {
                    held.lastHeartbeatHeard = now
                    held.health = held.health.copy(thermal = status.thermal, batteryPercent = status.batteryPercent)
                }
                emit(ConsoleEvent.peerReported(emplacement, status))
            }
            message is LinkMessage.error -> emit(ConsoleEvent.peerErrored(emplacement, message.value))
            message == LinkMessage.stop -> {
                emit(ConsoleEvent.peerLeft(emplacement))
                release(emplacement)
            }
        }
    }

    // - Operator actions --------------------------------------------------------------------------------------------------------------------

    override fun accept(peer: PeerIdentity, emplacement: EmplacementID, config: StartSpec) {
        // Removing the entry here makes a second accept for the same device log and return. A sensor
        // that left while waiting is reported gone from the emplacement it was just given.
        val waiting = synchronized(lock) { pending.remove(peer.deviceID) }
        if (waiting == null) {
            Log.w(TAG, "accept for \"${peer.name}\", who is no longer waiting")
            emit(ConsoleEvent.peerLeft(emplacement))
            return
        }
        Log.i(TAG, "\"${peer.name}\" accepted into ${emplacement.rawValue}")
        // Whatever held this emplacement is released first.
        release(emplacement)

        val now = clock()
        val salt = PSKDerivation.freshMediaSalt()
        val held = Bound(peer, waiting.channel, salt, now).apply { this.config = config }
        val (keyMaterial, pinned) = synchronized(lock) {
            // The channel may have closed while the lock was released. Binding a dead channel
            // would leave an entry that closed() already missed, so it is checked and the binding
            // done under one lock.
            if (!waiting.channel.isOpen) return@synchronized null
            bound[emplacement] = held
            Pair(mediaIdentity, media)
        } ?: run {
            Log.i(TAG, "\"${peer.name}\" closed its channel while being accepted")
            emit(ConsoleEvent.peerLeft(emplacement))
            return
        }

        // The media key is derived from the identity material, the fresh salt and the emplacement; the key itself is never
        // sent.
        keyMaterial?.let { material ->
            val key = PSKDerivation.mediaKey(material, salt, emplacement)
            if (key != null) {
                // The old session's frames are dropped before the new key is installed, so nothing
                // from the previous key lands in the new session's buffers.
                reassembly.close(emplacement)    // no crossing-over between sessions
                pinned?.setKey(key, emplacement)  // live before the WELCOME goes out
            }
        }
        welcome(held, emplacement)
    }

    /**
     * Sends the WELCOME with the config, but only once the media listener is open and the media service is known, and never
     * twice.
     */
    private fun welcome(held: Bound, emplacement: EmplacementID) {
        val message = synchronized(lock) {
            if (held.isWelcomed) return
            val config = held.config ?: return
            val port = media?.port ?: return
            // Returning here leaves isWelcomed false, so the next tick's unwelcomed list retries
            // it. isWelcomed is set under the lock, so two callers can never both send.
            val service = advertising.mediaService ?: return   // tick calls in again until it is known
            held.isWelcomed = true
            LinkMessage.welcome(
                Welcome(
                    emplacement = emplacement, name = held.peer.name, config = config,
                    mediaSalt = held.mediaSalt, mediaService = service, mediaServicePort = port,
                ),
            )
        }
        held.channel.send(message)
    }

    override fun reject(peer: PeerIdentity, reason: LinkErrorCode) {
        Log.i(TAG, "\"${peer.name}\" rejected: ${reason.rawValue}")
        // Once removed, a late tick or closed() finds nothing to stop, so the reject is the
        // channel's last message.
        val waiting = synchronized(lock) { pending.remove(peer.deviceID) } ?: return
        // The reject is sent, then the channel closes.
        waiting.channel.send(LinkMessage.reject(reason), thenClose = true)
    }

    override fun send(message: LinkMessage, emplacement: EmplacementID) {
        synchronized(lock) { bound[emplacement] }?.channel?.send(message)
    }

    override fun disconnect(emplacement: EmplacementID, reason: LinkErrorCode) {
        val (held, pinned) = synchronized(lock) { bound.remove(emplacement) to media }
        // The key stops BEFORE the close, so nothing in flight can be delivered to a session that no longer exists.
        pinned?.setKey(null, emplacement)
        reassembly.close(emplacement)
        held?.channel?.send(LinkMessage.error(reason), thenClose = true)
    }

    override fun dropAll(reason: LinkErrorCode) {
        EmplacementID.allCases.forEach { disconnect(it, reason) }
        val (waiting, greeted) = synchronized(lock) {
            Pair(pending.values.toList(), greeting.keys.toList()).also {
                pending.clear()
                greeting.clear()
            }
        }
        waiting.forEach { it.channel.send(LinkMessage.reject(reason), thenClose = true) }
        greeted.forEach { it.stop() }
        tearDown()
    }

    override fun health(emplacement: EmplacementID): LinkHealth {
        // An emplacement that is not bound gets default health, not figures from a stale
        // reassembler.
        val held = synchronized(lock) { bound[emplacement]?.health } ?: return LinkHealth()
        // The link and media figures are kept apart, so they are merged here - and read from the ONE reassembler.
        val media = reassembly.health(emplacement, clock())
        return held.copy(
            bitsPerSecond = media.bitsPerSecond,
            framesLost = media.framesLost,
            datagramsLost = media.datagramsLost,
            datagramsRefused = media.datagramsRefused,
        )
    }

    override fun resolvedService(): String? =
        if (synchronized(lock) { control == null }) null else advertising.controlService

    override fun onEvent(handler: (ConsoleEvent) -> Unit) {
        eventHandler = handler
    }

    // - Periodic work -----------------------------------------------------------------------------------------------------------------------

    override fun tick(now: Ticks) {
        val stale = ArrayList<LinkControlChannel>()
        val probes = ArrayList<Pair<LinkControlChannel, LinkMessage>>()
        val events = ArrayList<ConsoleEvent>()
        val lapsed = ArrayList<EmplacementID>()
        val unwelcomed = ArrayList<Pair<Bound, EmplacementID>>()

        // Under the lock, tick only collects work. Sends, stops, events and releases run after the
        // lock is dropped, because they may re-enter through channel callbacks.
        synchronized(lock) {
            greeting.entries.removeAll { (channel, arrived) ->
                (now - arrived > LinkTimeouts.handshake).also { late -> if (late) stale.add(channel) }
            }
            pending.entries.removeAll { (_, waiting) ->
                (now - waiting.arrived > LinkTimeouts.handshake).also { late -> if (late) stale.add(waiting.channel) }
            }
            for (emplacement in EmplacementID.allCases) {
                val held = bound[emplacement] ?: continue
                if (!held.isWelcomed) unwelcomed.add(held to emplacement)

                // A lapsed emplacement gets no heartbeat or probe this round. It is released only
                // after its heartbeatLost event is emitted.
                if (now - held.lastHeartbeatHeard > LinkTimeouts.heartbeatDeadline) {
                    Log.i(TAG, "${emplacement.rawValue}: no heartbeat for %.1f s, releasing".format((now - held.lastHeartbeatHeard).seconds))
                    events.add(ConsoleEvent.heartbeatLost(emplacement))
                    lapsed.add(emplacement)
                    continue
                }
                if (now - held.lastHeartbeatSent >= LinkTimeouts.heartbeatInterval) {
                    held.lastHeartbeatSent = now
                    probes.add(held.channel to LinkMessage.heartbeat)
                }
                // The probe interval depends on the time since connect, so probing can change pace
                // as the link ages.
                if (now - held.lastProbeSent >= ClockOffsetEstimator.probeInterval(now - held.connectedAt)) {
                    probes.add(held.channel to held.probeMessage(now))
                }

                val lastFrame = reassembly.health(emplacement, now).lastFrame
                // No frame yet counts as not silent. The silence flag only flips on a change, so
                // mediaSilent and mediaResumed alternate and never repeat.
                val silent = lastFrame != null && now - lastFrame > LinkTimeouts.mediaSilence
                if (silent != held.isSilent) {
                    held.isSilent = silent
                    events.add(if (silent) ConsoleEvent.mediaSilent(emplacement, lastFrame) else ConsoleEvent.mediaResumed(emplacement))
                }
            }
        }

        if (stale.isNotEmpty()) {
            Log.i(TAG, "${stale.size} handshake(s) unfinished after ${LinkTimeouts.handshake.seconds} s: closed")
            stale.forEach { it.stop() }
        }
        // Emplacements whose WELCOME was held back get it as soon as it can be sent.
        unwelcomed.forEach { (held, emplacement) -> welcome(held, emplacement) }
        probes.forEach { (channel, message) -> channel.send(message) }
        events.forEach(::emit)
        lapsed.forEach(::release)
    }

    private fun Bound.probe(now: Ticks) {
        channel.send(probeMessage(now))
    }

    private fun Bound.probeMessage(now: Ticks): LinkMessage {
        lastProbeSent = now
        val id = nextProbeID
        nextProbeID += 1u
        val t0 = microseconds()
        inFlightProbes[id] = t0
        // An ack that never comes must not grow the table for the life of the link.
        if (inFlightProbes.size > 10) {
            // Drops the lowest ids until ten remain. The ids count up from zero, so the oldest
            // probes go first. With twelve in flight, ids 0 and 1 are removed, and an ack for
            // either is then ignored.
            inFlightProbes.keys.sorted().take(inFlightProbes.size - 10).forEach { inFlightProbes.remove(it) }
        }
        return LinkMessage.probe(Probe(id, t0))
    }

    private fun release(emplacement: EmplacementID) {
        val (held, pinned) = synchronized(lock) { bound.remove(emplacement) to media }
        pinned?.setKey(null, emplacement)
        reassembly.close(emplacement)
        held?.channel?.stop()
    }

    private fun closed(channel: LinkControlChannel, reason: String?) {
        reason?.let { Log.i(TAG, "control channel from ${channel.remoteAddress.hostAddress} closed: $it") }

        val (emplacement, pinned) = synchronized(lock) {
            greeting.remove(channel)
            pending.entries.removeAll { it.value.channel === channel }
            // An unbound channel returns here with nothing emitted. Its pending or greeting
            // entries are still removed.
            val found = bound.entries.firstOrNull { it.value.channel === channel }?.key ?: return
            bound.remove(found)
            found to media
        }
        // As on release, the session's key and partial frames go with its channel.
        pinned?.setKey(null, emplacement)
        reassembly.close(emplacement)
        Log.i(TAG, "${emplacement.rawValue}: the sensor closed its control channel${reason?.let { " ($it)" } ?: ""}")
        emit(ConsoleEvent.peerLeft(emplacement))
    }

    // - Exit --------------------------------------------------------------------------------------------------------------------------------

    /** Stops every channel, closes both listeners and shuts the mDNS thread down. */
    fun shutdown() {
        val channels = synchronized(lock) {
            (bound.values.map { it.channel } + pending.values.map { it.channel } + greeting.keys).also {
                bound.clear()
                pending.clear()
                greeting.clear()
            }
        }
        channels.forEach { it.stop() }
        tearDown()
        // Waits at most five seconds for the queued mDNS work.
        runCatching { mdns.submit {}.get(5, TimeUnit.SECONDS) }
        mdns.shutdown()
    }

    // - Emission ----------------------------------------------------------------------------------------------------------------------------

    private fun emit(event: ConsoleEvent) {
        // The handler is read once from the @Volatile field and called without the lock. A handler
        // set through onEvent later sees only later events.
        eventHandler?.invoke(event)
    }

    private companion object {
        const val TAG = "link"
    }
}
