package evvirel.videodelay.desktop

import androidx.compose.ui.window.application
import evvirel.videodelay.desktop.composition.DesktopContainer
import evvirel.videodelay.desktop.platform.AppDirs
import evvirel.videodelay.desktop.platform.Log
import evvirel.videodelay.desktop.platform.Os
import evvirel.videodelay.desktop.platform.SingleInstance
import evvirel.videodelay.desktop.window.RegieWindow
import java.util.Locale
import javax.swing.JOptionPane
import kotlin.system.exitProcess
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.receiveAsFlow

fun main() {
    // A second launch forwards to the running instance and exits here.
    when (val claim = SingleInstance.claim(AppDirs.data)) {
        SingleInstance.Outcome.Forwarded -> {
            exitProcess(0)
        }

        is SingleInstance.Outcome.Refused -> {
            System.err.println("EvviRel Video Delay is already running and did not answer: ${claim.reason}")
            val french = Locale.getDefault().language == "fr"
            // The dialog is best effort; without a display it may throw, and the process still
            // exits.
            runCatching {
                JOptionPane.showMessageDialog(
                    null,
                    if (french) "EvviRel Video Delay est déjà ouvert sur cet ordinateur."
                    else "EvviRel Video Delay is already open on this computer.",
                    "EvviRel Video Delay",
                    JOptionPane.INFORMATION_MESSAGE
                )
            }
            // Exit status is zero here too, since an open copy is not treated as a failure.
            exitProcess(0)
        }

        is SingleInstance.Outcome.First -> {
            Log.start()
            // Installed right after the log starts so crashes on any thread, including Compose's,
            // are recorded.
            Thread.setDefaultUncaughtExceptionHandler { thread, error ->
                Log.e("crash", "uncaught on ${thread.name}", error)
            }
            Log.i(
                "app",
                "EvviRel Video Delay ${AppVersion.version} on ${System.getProperty("os.name")} " +
                    "${System.getProperty("os.version")} (${System.getProperty("os.arch")}), " +
                    "Java ${System.getProperty("java.version")}, log ${Log.path}"
            )
            // The application name shown in the macOS menu bar, set before Compose starts.
            if (Os.current == Os.macOS) {
                // This property only takes effect if set before AWT initialises, hence before the
                // application block.
                System.setProperty("apple.awt.application.name", "Video Delay")
            }
            val container = DesktopContainer()
            // Conflated, so repeated activations while the window is busy collapse into one
            // pending signal and trySend never blocks the forwarding thread.
            val activations = Channel<Unit>(Channel.CONFLATED)
            // A null instance means no activation listener is registered; later launches then
            // cannot raise this window.
            claim.instance?.onActivate { activations.trySend(Unit) }
            // Closing the window closes the container before leaving the Compose application, so
            // capture resources are released first.
            application {
                RegieWindow(container, activations.receiveAsFlow()) {
                    container.close()
                    exitApplication()
                }
            }
        }
    }
}
