package evvirel.videodelay.domain

/** What the link and the local cameras report to the console. */
sealed interface ConsoleEvent {
    /** A sensor said HELLO and waits for the operator. */
    data class peerRequestedPairing(val peer: PeerIdentity, val caps: SensorCaps, val fingerprint: String?, val at: Ticks) : ConsoleEvent
    /** A handshake proved a wrong pairing code. */
    data class peerAuthFailed(val at: Ticks) : ConsoleEvent
    /**
     * The reducer changes nothing on this.
     */
    data class peerReady(val emplacement: EmplacementID) : ConsoleEvent
    data class clockEstimated(val emplacement: EmplacementID, val estimate: ClockEstimate) : ConsoleEvent
    data class peerReported(val emplacement: EmplacementID, val status: SensorStatus) : ConsoleEvent
    data class peerErrored(val emplacement: EmplacementID, val code: LinkErrorCode) : ConsoleEvent
    /**
     * The emplacement is freed without a notice.
     */
    data class peerLeft(val emplacement: EmplacementID) : ConsoleEvent
    /**
     * The emplacement is freed and the operator is told.
     */
    data class heartbeatLost(val emplacement: EmplacementID) : ConsoleEvent
    data class mediaSilent(val emplacement: EmplacementID, val since: Ticks) : ConsoleEvent
    data class mediaResumed(val emplacement: EmplacementID) : ConsoleEvent
    /**
     * Kept cameras whose emplacement is free start again from this.
     */
    data class camerasChanged(val cameras: List<LocalCamera>) : ConsoleEvent
    data class cameraStarted(val emplacement: EmplacementID) : ConsoleEvent
    /**
     * Ignored unless a camera sits in the emplacement.
     */
    data class cameraFailed(val emplacement: EmplacementID) : ConsoleEvent
}
