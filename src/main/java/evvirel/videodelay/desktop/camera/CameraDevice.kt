package evvirel.videodelay.desktop.camera

import kotlin.uuid.Uuid

/** A grabbable capture surface: `format` + `url` feed ffmpeg. */
data class CameraDevice(
    /** Opaque device key; `id` is derived from it. */
    val key: String,
    val name: String,
    /** ffmpeg input format, e.g. `avfoundation`. */
    val format: String,
    /** ffmpeg input URL, e.g. `<name>:none`. */
    val url: String,
) {
    /**
     * Recomputed on every read; equal keys always give the same id.
     */
    val id: Uuid get() = cameraIdentifier(key)
}
