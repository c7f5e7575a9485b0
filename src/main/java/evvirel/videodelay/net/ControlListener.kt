package evvirel.videodelay.net

import evvirel.videodelay.domain.KeyMaterial
import evvirel.videodelay.domain.LinkMessage
import java.net.InetAddress

/** SKELETON (issue 5). */
sealed interface LinkFailure {
    data class HandshakeFailed(val provesWrongKey: Boolean, val reason: String) : LinkFailure
}

/** SKELETON (issue 5). */
class LinkControlChannel {
    val remoteAddress: InetAddress get() = TODO("issue 5")
    val isOpen: Boolean get() = TODO("issue 5")
    fun start(onMessage: (LinkMessage) -> Unit, onClosed: (String?) -> Unit): Unit = TODO("issue 5")
    fun send(message: LinkMessage, thenClose: Boolean = false): Unit = TODO("issue 5")
    fun stop(): Unit = TODO("issue 5")
}

/** SKELETON (issue 5). */
class ControlListener private constructor() {
    val port: Int get() = TODO("issue 5")
    fun close(): Unit = TODO("issue 5")

    companion object {
        fun open(
            identity: KeyMaterial,
            accept: (LinkControlChannel) -> Unit,
            refuse: (LinkFailure) -> Unit,
            error: (Throwable) -> Unit,
            bind: InetAddress?,
        ): ControlListener = TODO("issue 5")
    }
}
