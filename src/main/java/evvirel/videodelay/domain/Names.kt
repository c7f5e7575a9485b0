package evvirel.videodelay.domain

/** One of the console's four picture places. */
enum class EmplacementID(val rawValue: Int) {
    /**
     * The rawValue 1…4 is the emplacement on the wire, in the datagram header and in console.json
     * keys.
     */
    one(1),
    two(2),
    three(3),
    four(4),
    ;

    companion object {
        val allCases: List<EmplacementID> = entries.toList()

        /**
         * Null outside 1…4.
         */
        fun of(rawValue: Int): EmplacementID? = entries.firstOrNull { it.rawValue == rawValue }
    }
}

/** What kind of device a console or a sensor is. */
enum class DeviceKind(val rawValue: String) {
    windows("windows"),
    mac("mac"),
    camera("camera"),
    other("other"),
    ;

    companion object {
        /**
         * An unknown kind, perhaps from a newer sensor, reads as other instead of failing the
         * hello.
         */
        fun of(rawValue: String): DeviceKind = entries.firstOrNull { it.rawValue == rawValue } ?: other
    }
}

/** Why a link or a request ended. */
enum class LinkErrorCode(val rawValue: String) {
    /** The peer speaks another protocol version. */
    version("version"),
    /** The operator refused the sensor. */
    refused("refused"),
    /** The operator freed the emplacement. */
    released("released"),
    ;

    companion object {
        /**
         * Null for an unknown reason; LinkCodec turns that into MalformedMessage.
         */
        fun of(rawValue: String): LinkErrorCode? = entries.firstOrNull { it.rawValue == rawValue }
    }
}

/** How a link reaches the console. */
enum class LinkTransport { localNetwork }

/** How the emplacements share the screen. */
enum class ConsoleLayout { grid2x2, full }
