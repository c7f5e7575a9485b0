/*
 * Lists the machine's cameras in a way that depends on the operating system. On Windows it asks
 * libavdevice for the sources of the dshow input format. On macOS it runs the bundled ffmpeg
 * executable with AVFoundation's device listing and collects its output. On Linux it returns
 * nothing. The raw entries or output lines go to DshowDevices or AvfoundationDevices, which turn
 * them into CameraDevice values, and anything thrown on either path is logged and becomes an empty
 * list.
 */
package evvirel.videodelay.desktop.camera

import evvirel.videodelay.desktop.platform.Log
import evvirel.videodelay.desktop.platform.Os
import java.util.concurrent.TimeUnit
import org.bytedeco.ffmpeg.avdevice.AVDeviceInfoList
import org.bytedeco.ffmpeg.global.avdevice
import org.bytedeco.ffmpeg.global.avformat
import org.bytedeco.ffmpeg.global.avutil
import org.bytedeco.javacpp.BytePointer
import org.bytedeco.javacpp.Loader
import org.bytedeco.javacpp.PointerPointer

/**
 * The machine's cameras, as the bundled FFmpeg lists them for this
 * operating system.
 */
internal class FfmpegCameraCatalog(
    private val os: Os = Os.current,
) : CameraCatalog {

    /**
     * runCatching covers native loading, the dshow query and starting the process alike, so a
     * failure in any of them ends as the warning below and an empty list.
     */
    override fun list(): List<CameraDevice> = runCatching {
        when (os) {
            Os.windows -> dshow()
            Os.macOS -> avfoundation()
            Os.linux -> emptyList()
        }
    }.onFailure {
        Log.w(TAG, "no camera list", it)
    }.getOrElse { emptyList() }

    private fun dshow(): List<CameraDevice> {
        // Registration must come first, otherwise av_find_input_format does not know "dshow"; a
        // build without dshow gives an empty list.
        FfmpegDevices.register()
        val format = avformat.av_find_input_format("dshow") ?: return emptyList()

        // This one-slot array receives the AVDeviceInfoList that avdevice_list_input_sources
        // allocates, and every exit frees the list through this same pointer.
        val pointer = PointerPointer<AVDeviceInfoList>(1)
        val found = avdevice.avdevice_list_input_sources(format, null as BytePointer?, null, pointer)
        // A negative result or a null list both mean nothing usable, yet the pointer is still
        // passed to avdevice_free_list_devices before the empty result.
        if (found < 0 || pointer.get(0) == null) {
            avdevice.avdevice_free_list_devices(pointer)
            return emptyList()
        }

        val avList = AVDeviceInfoList(pointer.get(0))
        try {
            val entries = (0 until avList.nb_devices()).map { index ->
                val info = avList.devices(index)
                val types = info.media_types()
                // A device counts as video when any of its nb_media_types entries equals
                // AVMEDIA_TYPE_VIDEO, for example types [audio, video] give true; a null name or
                // description becomes an empty string.
                val video = (0 until info.nb_media_types()).any { typeIndex ->
                    types.get(typeIndex.toLong()) == avutil.AVMEDIA_TYPE_VIDEO
                }
                DeviceEntry(
                    name = info.device_name()?.takeUnless { it.isNull }?.getString(Charsets.UTF_8).orEmpty(),
                    description = info.device_description()?.takeUnless { it.isNull }?.getString(Charsets.UTF_8).orEmpty(),
                    isVideo = video,
                )
            }
            // The names are copied into Kotlin strings before this line, so the finally can free
            // the native list while DshowDevices still works on the entries.
            return DshowDevices.cameras(entries)
        } finally {
            avdevice.avdevice_free_list_devices(pointer)
        }
    }

    private fun avfoundation(): List<CameraDevice> {
        /**
         * ffmpeg prints the AVFoundation devices for `-list_devices true` and
         * then refuses the empty input; the whole output is read and parsed.
         */
        val ffmpeg = Loader.load(org.bytedeco.ffmpeg.ffmpeg::class.java)
        val process = ProcessBuilder(
            ffmpeg, "-hide_banner",
            "-f", "avfoundation", "-list_devices", "true", "-i", ""
        ).redirectErrorStream(true).start()

        // The merged output is read to its end before waiting, so a listing on either stream is
        // captured and ffmpeg never stalls on a full pipe.
        val lines = process.inputStream.bufferedReader().readLines()
        // After the output closes, up to five seconds are allowed for the exit, then the process
        // is killed; its exit status is not used.
        if (!process.waitFor(5, TimeUnit.SECONDS)) {
            process.destroyForcibly()
        }
        return AvfoundationDevices.cameras(lines)
    }

    private companion object {
        const val TAG = "cameras"
    }
}
