package evvirel.videodelay.domain

import kotlin.uuid.Uuid

/** A camera of this computer. */
data class LocalCamera(val id: Uuid, val name: String)

/** The session's settings: the delay, the layout, and whether it runs. */
data class SessionState(
    val delay: TickSpan = defaultDelay,
    val layout: ConsoleLayout = ConsoleLayout.grid2x2,
    val hasStarted: Boolean = false,
) {
    companion object {
        /**
         * Delays are clamped to minDelay through maxDelay; rings keep maxDelay plus 4 s.
         */
        val defaultDelay: TickSpan = TickSpan.seconds(5.0)
        val minDelay: TickSpan = TickSpan.zero
        val maxDelay: TickSpan = TickSpan.seconds(30.0)
    }
}

/** What sits in an emplacement. */
sealed interface EmplacementLink {
    /**
     * Every link but free occupies its emplacement.
     */
    val isOccupied: Boolean get() = true

    data object free : EmplacementLink {
        override val isOccupied: Boolean get() = false
    }

    /** A paired sensor. */
    data class sensor(val peer: PeerIdentity) : EmplacementLink

    /** A camera of this computer. */
    data class camera(val camera: Uuid) : EmplacementLink
}

/** One emplacement as the screen shows it. */
data class EmplacementState(
    val name: String = "",
    val link: EmplacementLink = EmplacementLink.free,
    val health: LinkHealth = LinkHealth(),
    val silent: Boolean = false,
    val rotationDegrees: Long = 0,
)

/** A sensor waiting for the operator's answer. */
data class WaitingSensor(val peer: PeerIdentity, val caps: SensorCaps, val since: Ticks)

/** Something the operator is told once. */
sealed interface Notice {
    /**
     * A notice stays until dismissed; a sensor leaving without a notice keeps the current one.
     */
    data object wrongCode : Notice
    data class cameraFailed(val emplacement: EmplacementID) : Notice
    data class sensorError(val emplacement: EmplacementID, val code: LinkErrorCode) : Notice
    data class sensorLost(val emplacement: EmplacementID) : Notice
}

/** Everything the console shows and decides on. */
data class ConsoleState(
    val consoleID: Uuid,
    val name: String,
    val code: PairingCode,
    /** Whether the console is offered to sensors on the network. */
    val discoverable: Boolean,
    /** Which local camera sits in which emplacement, kept in console.json. */
    val cameras: Map<EmplacementID, Uuid> = emptyMap(),
    val setup: SessionState = SessionState(),
    val emplacements: Map<EmplacementID, EmplacementState> = EmplacementID.allCases.associateWith { EmplacementState() },
    val waiting: List<WaitingSensor> = emptyList(),
    val localCameras: List<LocalCamera> = emptyList(),
    /** The advertised control service, once the network knows it. */
    val service: String? = null,
    val notice: Notice? = null,
) {
    /** A session runs: the same fact as `setup.hasStarted`. */
    val running: Boolean get() = setup.hasStarted

    // Service is null until the network has resolved it, and the payload carries it as it stands.
    val pairing: PairingPayload get() = PairingPayload(consoleID, code, service)
}
