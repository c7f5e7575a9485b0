package evvirel.videodelay.desktop.camera

import org.bytedeco.ffmpeg.global.avdevice

/**
 * libavdevice's input device formats (dshow, avfoundation, …) are only known to
 * `av_find_input_format` after `avdevice_register_all()`, which runs once here.
 */
internal object FfmpegDevices {
    /**
     * The lazy value makes the registration run once, even when several threads call register.
     */
    private val registered: Unit by lazy { avdevice.avdevice_register_all() }

    fun register() { registered }
}
