/*
 * Shows the main desktop window around ConsoleApp, restoring its saved geometry from
 * WindowPlacementStore and saving it again. Fullscreen is toggled by F11, by Ctrl+Cmd+F on macOS,
 * by Escape while fullscreen, by the corner button, and by changes in the console's running flag.
 * beforeFullscreen remembers which placement to return to. Geometry is saved one second after
 * changes stop and again on close, both through placementOf. Pointer motion restarts an idle
 * timer: after three seconds the button fades out, and in fullscreen the cursor also becomes
 * blank.
 */
package evvirel.videodelay.desktop.window

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Fullscreen
import androidx.compose.material.icons.rounded.FullscreenExit
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.WindowState
import androidx.compose.ui.window.rememberWindowState
import evvirel.videodelay.desktop.composition.DesktopContainer
import evvirel.videodelay.desktop.platform.AppDirs
import evvirel.videodelay.desktop.platform.Os
import evvirel.videodelay.ui.console.ConsoleApp
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.map
import java.awt.Cursor
import java.awt.Point
import java.awt.Toolkit
import java.awt.image.BufferedImage

/** Hauptfenster. */
@Composable
fun RegieWindow(
    container: DesktopContainer,
    activations: Flow<Unit>,
    onExit: () -> Unit
) {
    // The store is created once per composition, and the saved placement is read only once, to
    // seed the window state.
    val store = remember { WindowPlacementStore(AppDirs.data) }
    val initialPlacement = remember { store.load() }
    // True only while fullscreen was entered because a session started. Any manual toggle clears
    // it, so the end of a session never undoes a fullscreen the user chose.
    var sessionFullscreen by remember { mutableStateOf(false) }
    // Seeded from the saved maximized flag, so a window restored straight into fullscreen leaves
    // it to Maximized rather than Floating.
    var beforeFullscreen by remember {
        mutableStateOf(
            if (initialPlacement.maximized) WindowPlacement.Maximized else WindowPlacement.Floating
        )
    }

    val state = rememberWindowState(
        placement = when {
            // Fullscreen is checked first because placementOf can save both flags as true when
            // fullscreen was entered from a maximized window.
            initialPlacement.fullscreen -> WindowPlacement.Fullscreen
            initialPlacement.maximized -> WindowPlacement.Maximized
            else -> WindowPlacement.Floating
        },
        // Gespeicherte Position nur verwenden, wenn sie auf einem
        // sichtbaren Monitor liegt.
        position = initialPlacement.visiblePosition().let { vp ->
            if (vp != null) WindowPosition(vp.first.dp, vp.second.dp)
            else WindowPosition.PlatformDefault
        },
        size = DpSize(initialPlacement.width.dp, initialPlacement.height.dp)
    )

    // bySession: Umschaltung durch eine laufende Sitzung, die nicht als Vollbild gespeichert wird.
    fun toggleFullscreen(bySession: Boolean = false) {
        // Only manual toggles clear the session flag. Session toggles pass true and manage the
        // flag themselves.
        if (!bySession) sessionFullscreen = false
        if (state.placement == WindowPlacement.Fullscreen) {
            state.placement = beforeFullscreen
        } else {
            // Records the current placement before entering fullscreen, so Maximized goes to
            // Fullscreen and then back to Maximized.
            beforeFullscreen = state.placement
            state.placement = WindowPlacement.Fullscreen
        }
    }

    // Eine laufende Sitzung schaltet das Fenster in den Vollbildmodus und wieder zurück.
    LaunchedEffect(Unit) {
        // drop(1) skips the value present at launch. Only real start or stop transitions act, so a
        // session that is already running does not force fullscreen.
        container.console.stateFlow
            .map { it.running }
            .distinctUntilChanged()
            .drop(1)
            .collect { running ->
                if (running && state.placement != WindowPlacement.Fullscreen) {
                    // Set only when the session itself entered fullscreen. If the user was already
                    // fullscreen, nothing changes, and the session's end leaves the window
                    // fullscreen.
                    sessionFullscreen = true
                    toggleFullscreen(bySession = true)
                } else if (!running && sessionFullscreen) {
                    // Cleared before toggling, so the window leaves fullscreen once and later
                    // stops do nothing.
                    sessionFullscreen = false
                    toggleFullscreen(bySession = true)
                }
            }
    }
    // Fenstergeometrie und Wiederherstellungsziel nach kurzer Ruhezeit speichern.
    LaunchedEffect(Unit) {
        // drop(1) skips the initial geometry, so startup does not save. The debounce writes only
        // after changes have paused for 1000 ms, which avoids a write per drag step.
        snapshotFlow { Triple(state.placement, state.position, state.size) }
            .drop(1)
            .debounce(1_000L)
            .collect { store.save(placementOf(state, store, beforeFullscreen, sessionFullscreen)) }
    }

    var closed by remember { mutableStateOf(false) }
    // Once closed, no Window is emitted any more, so the window disappears while
    // container.shutdown runs. onCloseRequest saves before setting this flag.
    if (closed) return
    Window(
        onCloseRequest = {
            store.save(placementOf(state, store, beforeFullscreen, sessionFullscreen))
            closed = true
            container.shutdown(onExit)
        },
        state = state,
        title = "EvviRel Video Delay",
        onPreviewKeyEvent = { event ->
            if (event.type != KeyEventType.KeyDown) false
            else {
                // The macOS fullscreen shortcut requires both Control and Command together with F,
                // and only applies when Os.current is macOS.
                val macFullscreen = Os.current == Os.macOS &&
                    event.key == Key.F &&
                    event.isCtrlPressed &&
                    event.isMetaPressed
                // Returning true consumes the key, so ConsoleApp never receives F11, the macOS
                // shortcut, or Escape while in fullscreen.
                if (event.key == Key.F11 || macFullscreen) {
                    toggleFullscreen()
                    true
                } else if (event.key == Key.Escape &&
                    state.placement == WindowPlacement.Fullscreen
                ) {
                    toggleFullscreen()
                    true
                } else false
            }
        }
    ) {
        // Aktivierungen holen das Fenster nach vorn.
        LaunchedEffect(Unit) {
            collectActivations(activations, state, this@Window)
        }
        LaunchedEffect(Unit) {
            keepWindowOnScreen(this@Window, state)
        }
        // Fokus nach jedem Platzierungswechsel zurückholen.
        LaunchedEffect(Unit) {
            // The initial placement is dropped, so focus is requested only after a real switch,
            // such as entering or leaving fullscreen.
            snapshotFlow { state.placement }
                .drop(1)
                .collect { window.requestFocus() }
        }

        val fullscreen = state.placement == WindowPlacement.Fullscreen
        // Serves as the key of the idle effect below. Every new timestamp restarts that effect and
        // cancels its pending delay.
        var lastMotionNanos by remember { mutableLongStateOf(System.nanoTime()) }
        var idle by remember { mutableStateOf(false) }

        // Sets idle to false at once, then to true after 3000 ms without another motion event. For
        // example, moves at 0 s and 2 s make the window idle at 5 s.
        LaunchedEffect(lastMotionNanos) {
            idle = false
            delay(CURSOR_HIDE_AFTER_MS)
            idle = true
        }

        // The button fades on idle in any placement, but the cursor is hidden only in fullscreen.
        val cursorHidden = fullscreen && idle
        // The Initial pass sees move and enter events before ConsoleApp's children can consume
        // them, so motion anywhere resets the timer.
        Box(
            Modifier
                .fillMaxSize()
                .onPointerEvent(PointerEventType.Move, PointerEventPass.Initial) {
                    lastMotionNanos = System.nanoTime()
                }
                .onPointerEvent(PointerEventType.Enter, PointerEventPass.Initial) {
                    lastMotionNanos = System.nanoTime()
                }
                .pointerHoverIcon(
                    icon = if (cursorHidden) BlankCursor else PointerIcon.Default,
                    overrideDescendants = cursorHidden
                ),
            contentAlignment = Alignment.TopStart
        ) {
            ConsoleApp(container)

            AnimatedVisibility(
                visible = !idle,
                modifier = Modifier.align(Alignment.BottomEnd).padding(12.dp),
                enter = fadeIn(),
                exit = fadeOut()
            ) {
                IconButton(
                    onClick = { toggleFullscreen() },
                    modifier = Modifier.size(40.dp).background(
                        color = Color.Black.copy(alpha = 0.25f),
                        shape = CircleShape
                    )
                ) {
                    Icon(
                        imageVector = if (fullscreen) {
                            Icons.Rounded.FullscreenExit
                        } else {
                            Icons.Rounded.Fullscreen
                        },
                        contentDescription = if (fullscreen) "Exit full screen" else "Full screen",
                        tint = Color.White
                    )
                }
            }
        }
    }
}

/**
 * Idle delay in milliseconds, used for both the button fade and the cursor hiding.
 */
private const val CURSOR_HIDE_AFTER_MS = 3_000L

/**
 * Built lazily on first use. It is a fresh 1×1 ARGB image whose single pixel starts fully
 * transparent, with the hotspot at its top-left corner.
 */
private val BlankCursor: PointerIcon by lazy {
    val image = BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB)
    // If the toolkit returns null, the default cursor is used, so the pointer stays visible
    // instead of failing.
    val cursor = Toolkit.getDefaultToolkit().createCustomCursor(
        image,
        Point(0, 0),
        "hidden"
    ) ?: Cursor.getDefaultCursor()
    PointerIcon(cursor)
}

/**
 * Builds the record to persist from the live window state. Both the debounced saver and
 * onCloseRequest call it.
 */
internal fun placementOf(
    state: WindowState,
    store: WindowPlacementStore,
    beforeFullscreen: WindowPlacement,
    sessionFullscreen: Boolean
): evvirel.videodelay.desktop.window.WindowPlacement {
    val floating = state.placement == WindowPlacement.Floating
    // While maximized or fullscreen, state.size reflects the screen, so the previously stored
    // floating bounds are kept. For example, floating 800×600 at (100, 50) and then maximized
    // saves x=100, y=50, 800×600, maximized=true.
    val previous = store.load()
    return evvirel.videodelay.desktop.window.WindowPlacement(
        x = if (floating) state.position.x.value.toInt() else previous.x,
        y = if (floating) state.position.y.value.toInt() else previous.y,
        width = if (floating) state.size.width.value.toInt() else previous.width,
        height = if (floating) state.size.height.value.toInt() else previous.height,
        maximized = state.placement == WindowPlacement.Maximized ||
            (state.placement == WindowPlacement.Fullscreen &&
                beforeFullscreen == WindowPlacement.Maximized),
        fullscreen = state.placement == WindowPlacement.Fullscreen && !sessionFullscreen
    )
}
