package evvirel.videodelay.domain

/** How far a sensor's clock is from the console's, from the best probe round. */
data class ClockEstimate(
    /** Sensor clock minus console clock, in microseconds. */
    val offsetMicroseconds: Long,
)

/** The health of one feed: its link, its media over the last minute, the sensor's report and clock. */
data class LinkHealth(
    val transport: LinkTransport? = null,
    val bitsPerSecond: Long = 0,
    val framesLost: Long = 0,
    val datagramsLost: Long = 0,
    val datagramsRefused: Long = 0,
    val thermal: Thermal? = null,
    val batteryPercent: Long? = null,
    val estimate: ClockEstimate? = null,
)
