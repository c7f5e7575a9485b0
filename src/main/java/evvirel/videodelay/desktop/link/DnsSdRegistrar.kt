package evvirel.videodelay.desktop.link

/** DNS-SD registration, behind an interface so that it can be substituted. */
interface DnsSdRegistrar {
    /** Advertises [fullName] on [port] with [txt], and returns the handle that keeps it there. */
    fun register(fullName: String, port: Int, txt: List<Pair<String, String>>): DnsSdRegistration
}
