package evvirel.videodelay.ui.console

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.unit.IntSize
import evvirel.videodelay.application.ConsoleFacade
import evvirel.videodelay.domain.EmplacementID
import evvirel.videodelay.domain.PairingPayload
import evvirel.videodelay.ui.localization.Languages
import kotlinx.coroutines.flow.StateFlow

/** What the console's screen needs from the platform, without knowing its classes. */
interface ConsoleContainerApi {
    val console: ConsoleFacade
    val languages: Languages
    /** The language chosen in the settings, or null to follow the system. */
    val languageChoice: StateFlow<String?>
    val reduceMotion: StateFlow<Boolean>
    /**
     * True when the screen should offer the platform's local cameras alongside paired sensors.
     */
    val listsLocalCameras: Boolean
    fun resizeIcon(horizontal: Boolean): PointerIcon

    /**
     * Drawn by the platform, since the picture's surface belongs to classes this interface keeps
     * out of the screen.
     */
    @Composable
    fun Picture(emplacement: EmplacementID, modifier: Modifier)

    /** The shown size of an emplacement's picture, null while it shows none. */
    fun displaySize(emplacement: EmplacementID): StateFlow<IntSize?>
    /**
     * Null when no image can be made for the payload, so the screen must cope with showing no
     * code.
     */
    fun qrCode(payload: PairingPayload): ImageBitmap?
}
