/*
 * Checks how dshow device entries and avfoundation listing lines become CameraDevice values, and
 * how camera privacy values are read.
 */
package evvirel.videodelay.desktop.camera

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class CameraDevicesTest {
    @Test
    fun `dshow prefers the device locator as id and skips non-video and nameless entries`() {
        // The same locator turns up again in the fifth entry, in the other position; only the
        // first entry's device, with its name, comes out.
        val usb = "@device_pnp_\\\\?\\usb#vid_046d"
        val cameras = DshowDevices.cameras(
            listOf(
                DeviceEntry(usb, "HD Webcam", isVideo = true),
                DeviceEntry("Microphone", "@device_cm_{33D9}", isVideo = false),
                DeviceEntry("@device_sw_{860BB310}", " ", isVideo = true),
                DeviceEntry("OBS Virtual Camera", "", isVideo = true),
                DeviceEntry("Old name", usb, isVideo = true),
                DeviceEntry("", "OBS Virtual Camera", isVideo = true),
            ),
        )
        // Non-video entries and entries with a blank name yield nothing, and the two entries
        // pairing the OBS name with an empty string yield one device, keyed and opened by that
        // name.
        assertEquals(
            listOf(
                CameraDevice(usb, "HD Webcam", "dshow", "video=$usb"),
                CameraDevice("OBS Virtual Camera", "OBS Virtual Camera", "dshow", "video=OBS Virtual Camera"),
            ),
            cameras,
        )
    }

    @Test
    fun `avfoundation reads only the video block and skips screen captures`() {
        val lines = """
            [AVFoundation indev @ 0x7f9] AVFoundation video devices:
            [AVFoundation indev @ 0x7f9] [0] FaceTime HD Camera
            [AVFoundation indev @ 0x7f9] [1] Capture screen 0
            [AVFoundation indev @ 0x7f9] [2] FaceTime HD Camera
            [AVFoundation indev @ 0x7f9] [3] OBS Virtual Camera
            [AVFoundation indev @ 0x7f9] AVFoundation audio devices:
            [AVFoundation indev @ 0x7f9] [0] MacBook Pro Microphone
        """.trimIndent().lines()
        // The "[4]" line before the video header and everything from the audio header on are
        // ignored, "Capture screen" is skipped and the second FaceTime entry adds nothing; each
        // url is the device name followed by ":none".
        assertEquals(
            listOf("FaceTime HD Camera:none", "OBS Virtual Camera:none"),
            AvfoundationDevices.cameras(listOf("[4] Before the block") + lines).map { it.url },
        )
    }

    @Test
    fun `camera privacy is denied when any value reads Deny`() {
        // null values are passed over, and " deny " still counts, so the match ignores surrounding
        // spaces and case.
        assertTrue(CameraPrivacy.isDenied(listOf(null, "Allow", " deny ")))
        assertFalse(CameraPrivacy.isDenied(listOf(null, "Allow", "Prompt")))
    }
}
