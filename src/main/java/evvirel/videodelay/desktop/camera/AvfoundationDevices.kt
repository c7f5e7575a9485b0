package evvirel.videodelay.desktop.camera

/**
 * Parses the AVFoundation video device block of ffmpeg's device listing.
 */
object AvfoundationDevices {
    fun cameras(lines: List<String>): List<CameraDevice> {
        val out = linkedMapOf<String, CameraDevice>()
        var inVideo = false
        lines.forEach { line ->
            if (line.contains("AVFoundation video devices:")) return@forEach run { inVideo = true }
            if (line.contains("AVFoundation audio devices:")) return@forEach run { inVideo = false }
            if (!inVideo) return@forEach
            // Group 2 is the text after the bracketed index, e.g. "FaceTime HD Camera" from "[0]
            // FaceTime HD Camera".
            val m = entry.find(line) ?: return@forEach
            val name = m.groupValues[2].trim()
            // AVFoundation lists screen captures as "Capture screen 0"; they are skipped.
            if (name.isEmpty() || name.startsWith("Capture screen")) return@forEach
            // Duplicate names keep their first entry, in listing order; ":none" selects no audio
            // input for ffmpeg.
            out.getOrPut(name) { CameraDevice(name, name, "avfoundation", "$name:none") }
        }
        return out.values.toList()
    }

    // Matches entries like "[0] FaceTime HD Camera".
    private val entry = Regex("""\[(\d+)] (.+)$""")
}
