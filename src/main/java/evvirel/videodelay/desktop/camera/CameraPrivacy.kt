package evvirel.videodelay.desktop.camera

import evvirel.videodelay.desktop.platform.Os

import com.sun.jna.platform.win32.Advapi32Util
import com.sun.jna.platform.win32.WinReg

/**
 * Whether Windows camera privacy refuses *desktop* (non-packaged) apps such as
 * EvviRel.
 */
object CameraPrivacy {
    private const val STORE =
        "Software\\Microsoft\\Windows\\CurrentVersion\\CapabilityAccessManager" +
            "\\ConsentStore\\webcam"

    /** True only when Windows refuses camera access to desktop apps. */
    fun deniedForDesktopApps(os: Os = Os.current): Boolean {
        // Off Windows there is no such setting, so nothing is denied.
        if (os != Os.windows) return false
        // Any registry failure counts as not denied, so a read error never blocks the camera.
        return runCatching {
            isDenied(
                listOf(
                    read(WinReg.HKEY_LOCAL_MACHINE, STORE),
                    read(WinReg.HKEY_CURRENT_USER, STORE),
                    // Desktop (non-packaged) apps have their own entry a level deeper.
                    read(WinReg.HKEY_CURRENT_USER, "$STORE\\NonPackaged"),
                )
            )
        }.getOrDefault(false)
    }

    /** True when any of the registry values reads "Deny". */
    fun isDenied(values: List<String?>): Boolean =
        values.any { it?.trim().equals("Deny", ignoreCase = true) }

    /**
     * A missing value gives null, which isDenied treats as not denying.
     */
    private fun read(root: WinReg.HKEY, key: String): String? =
        if (Advapi32Util.registryValueExists(root, key, "Value")) {
            Advapi32Util.registryGetStringValue(root, key, "Value")
        } else {
            null
        }
}
