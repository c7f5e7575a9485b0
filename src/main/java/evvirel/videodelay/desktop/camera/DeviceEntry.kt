package evvirel.videodelay.desktop.camera

/** A device as the backend reported it, which [DshowDevices] turns into cameras. */
data class DeviceEntry(
    val name: String,
    val description: String,
    val isVideo: Boolean,
)
