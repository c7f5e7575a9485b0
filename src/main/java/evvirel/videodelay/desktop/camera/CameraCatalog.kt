package evvirel.videodelay.desktop.camera

/**
 * Implementations may return an empty list when no capture device is found.
 */
interface CameraCatalog {
    /** The capture devices available on this machine. */
    fun list(): List<CameraDevice>
}
