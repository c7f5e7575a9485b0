package evvirel.videodelay.desktop.camera

/** Turns DirectShow device entries into cameras, skipping devices that are not video. */
object DshowDevices {
    fun cameras(entries: List<DeviceEntry>): List<CameraDevice> {
        // The map keeps the order and collapses repeated entries of the same camera.
        val out = LinkedHashMap<String, CameraDevice>()
        for (entry in entries) {
            if (!entry.isVideo) continue
            val locator = when {
                // A locator may arrive in either field; whichever starts with "@device" is used as
                // the id.
                entry.name.startsWith("@device") -> entry.name
                entry.description.startsWith("@device") -> entry.description
                else -> null
            }
            // The display name is the first field that is not blank and not a locator; with none,
            // the entry is skipped.
            val name = listOf(entry.description, entry.name).firstOrNull {
                it.isNotBlank() && !it.startsWith("@device")
            } ?: continue
            // Without a locator the name is the id, so two cameras with the same name collapse
            // into one.
            val id = locator ?: name
            // The first entry for an id wins.
            if (id in out) continue
            out[id] = CameraDevice(id, name, "dshow", "video=$id")
        }
        return out.values.toList()
    }
}
