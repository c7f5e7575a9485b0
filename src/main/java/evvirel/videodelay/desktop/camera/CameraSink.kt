package evvirel.videodelay.desktop.camera

/** Receives a camera's pictures and the report of it breaking. */
interface CameraSink {
    /**
     * ptsMicroseconds is the picture's timestamp in microseconds.
     */
    fun picture(unit: ByteArray, ptsMicroseconds: Long, isKeyframe: Boolean)

    /** The picture stopped (an unplugged camera, an error of the driver). */
    fun failed(reason: String)
}
