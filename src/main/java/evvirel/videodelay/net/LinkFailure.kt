package evvirel.videodelay.net

/** Why a sensor's connection never became a control channel. */
sealed interface LinkFailure {
    /**
     * The TLS handshake failed. [provesWrongKey] is true when it failed on the key itself (a record that would not
     * decrypt, or a Finished that would not verify): the peer holds another pairing code, or another console's.
     */
    data class HandshakeFailed(val provesWrongKey: Boolean, val reason: String) : LinkFailure
}
