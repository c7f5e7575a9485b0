package evvirel.videodelay.desktop.link

/** What the registrar reported instead of an answer. */
class DnsSdException(message: String) : Exception(message)
