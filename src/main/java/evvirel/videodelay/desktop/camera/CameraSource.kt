package evvirel.videodelay.desktop.camera

/** A grab that can be asked to quit and given a brief moment to do so. */
interface CameraSource {
    /**
     * Asks the grab to quit without waiting for it.
     */
    fun stop()

    /** Waits up to [millis] for the source to stop; the default does not wait. */
    fun awaitStopped(millis: Long) {}

    /** Starts the grab. */
    fun start()
}
