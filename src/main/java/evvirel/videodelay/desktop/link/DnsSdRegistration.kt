package evvirel.videodelay.desktop.link

/** A published service that stays published until it is told not to. */
interface DnsSdRegistration {
    /** The registered name. */
    val fullName: String

    /** Withdraws the service. */
    fun deregister()
}
