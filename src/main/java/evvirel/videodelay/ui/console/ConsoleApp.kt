/*
 * Builds the console's whole screen from the facade's state flow and from settings the container
 * supplies, such as the language choice and the reduced-motion flag. ConsoleApp collects those
 * flows, sets the theme and layout direction, and stacks the header, three sections that appear
 * and vanish with the state, and the emplacement area. Every button hands its action back to the
 * ConsoleFacade (delay, layout, session, accept, refuse, camera start, release) and draws nothing
 * itself; the new picture arrives as the next state. The screen keeps only its own view state:
 * which grid tile was last picked and where the two dividers sit.
 */
package evvirel.videodelay.ui.console

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.draggable
import androidx.compose.foundation.gestures.rememberDraggableState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import evvirel.videodelay.application.ConsoleFacade
import evvirel.videodelay.domain.ConsoleLayout
import evvirel.videodelay.domain.ConsoleState
import evvirel.videodelay.domain.EmplacementID
import evvirel.videodelay.domain.EmplacementLink
import evvirel.videodelay.domain.EmplacementState
import evvirel.videodelay.domain.Notice
import evvirel.videodelay.domain.TickSpan
import kotlin.math.roundToLong

/** The words of the screen's language; a missing word shows its key. */
private class Words(private val map: Map<String, String>) {
    /**
     * Looks the key up and falls back to the key itself, then replaces each "{i}" with the text of
     * argument i, in order; for example, a "delay.seconds" text of "{0} s" with the argument 5
     * gives "5 s".
     */
    operator fun invoke(key: String, vararg args: Any): String =
        args.foldIndexed(map[key] ?: key) { i, text, arg -> text.replace("{$i}", arg.toString()) }
}

/**
 * The console's screen: the header with the console's name, its pairing code and QR code; the delay,
 * the layout and the session; notices; the sensors waiting for an answer; the local cameras; and the
 * emplacements, as a 2×2 grid with draggable dividers or one full tile.
 */
@Composable
fun ConsoleApp(container: ConsoleContainerApi) {
    val console = container.console
    // Each new console state recomposes the screen; nothing here writes the state directly.
    val state by console.stateFlow.collectAsState()
    val choice by container.languageChoice.collectAsState()
    val reduceMotion by container.reduceMotion.collectAsState()
    // Resolves the chosen language to a tag; the word table, text direction and any layout that
    // depends on them all follow this tag.
    val tag = container.languages.resolve(choice)
    // Keyed on the tag, so the string table is rebuilt only when the language changes, not on
    // every state update.
    val words = remember(tag) { Words(container.languages.strings(tag)) }
    val direction = if (container.languages.isRightToLeft(tag)) LayoutDirection.Rtl else LayoutDirection.Ltr

    MaterialTheme(colorScheme = darkColorScheme()) {
        // Provides the language's direction, so rows lay out from the right in RTL languages and
        // Divider can flip its drag.
        CompositionLocalProvider(LocalLayoutDirection provides direction) {
            Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
                Column(Modifier.fillMaxSize().padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Header(container, state, words)
                    // The section stays composed while it animates out, when the notice is already
                    // null; the safe call draws nothing in that frame instead of failing.
                    Reveal(state.notice != null, reduceMotion) {
                        state.notice?.let { NoticeBar(it, words) { console.dismissNotice() } }
                    }
                    Reveal(state.waiting.isNotEmpty(), reduceMotion) { Waiting(console, state, words) }
                    // The camera list appears only when the container lists local cameras and at
                    // least one is known.
                    Reveal(container.listsLocalCameras && state.localCameras.isNotEmpty(), reduceMotion) {
                        LocalCameras(console, state, words)
                    }
                    // The weight gives the emplacements all the height the sections above leave
                    // over.
                    Emplacements(container, state, words, Modifier.weight(1f))
                }
            }
        }
    }
}

/** Shows [content] while [visible], without animation when the system asks for reduced motion. */
@Composable
private fun Reveal(visible: Boolean, reduceMotion: Boolean, content: @Composable () -> Unit) {
    // With reduced motion the sections still appear and vanish, only without the fade and the size
    // change.
    AnimatedVisibility(
        visible = visible,
        enter = if (reduceMotion) EnterTransition.None else fadeIn() + expandVertically(),
        exit = if (reduceMotion) ExitTransition.None else fadeOut() + shrinkVertically(),
    ) { content() }
}

@Composable
private fun Header(container: ConsoleContainerApi, state: ConsoleState, words: Words) {
    val console = container.console
    // The QR image is made again only when the pairing changes; a null result shows the
    // not-advertised text instead.
    val qr = remember(state.pairing) { container.qrCode(state.pairing) }
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(16.dp)) {
        Box(Modifier.size(104.dp).background(Color.White).padding(4.dp), contentAlignment = Alignment.Center) {
            if (qr != null) {
                // Without filtering, the QR modules keep hard edges when the bitmap is scaled up
                // to fill the box.
                Image(qr, words("pairing.qr"), Modifier.fillMaxSize(), filterQuality = FilterQuality.None)
            } else {
                Text(words("pairing.notAdvertised"), color = Color.Black, fontSize = 11.sp)
            }
        }
        Column(Modifier.widthIn(max = 360.dp)) {
            Text(state.name, style = MaterialTheme.typography.titleLarge)
            Text(words("pairing.code"), style = MaterialTheme.typography.labelMedium)
            Text(state.code.text, fontSize = 40.sp, fontWeight = FontWeight.Bold, letterSpacing = 6.sp)
        }
        Spacer(Modifier.weight(1f))
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Text(words("delay.label"), style = MaterialTheme.typography.labelMedium)
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Sends the current delay minus one DELAY_STEP; this button applies no lower bound
                // of its own.
                OutlinedButton(onClick = { console.setDelay(state.setup.delay - DELAY_STEP) }) { Text("−") }
                // The delay is shown rounded to whole seconds, so 2.6 s reads as 3.
                Text(
                    words("delay.seconds", state.setup.delay.seconds.roundToLong()),
                    Modifier.width(84.dp).padding(horizontal = 8.dp),
                    style = MaterialTheme.typography.titleLarge,
                )
                OutlinedButton(onClick = { console.setDelay(state.setup.delay + DELAY_STEP) }) { Text("+") }
            }
        }
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Text(words("layout.label"), style = MaterialTheme.typography.labelMedium)
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                // Each layout button shows as filled when it matches the current layout.
                Choice(words("layout.grid"), state.setup.layout == ConsoleLayout.grid2x2) { console.choose(ConsoleLayout.grid2x2) }
                Choice(words("layout.full"), state.setup.layout == ConsoleLayout.full) { console.choose(ConsoleLayout.full) }
            }
        }
        // Shows one button that ends a running session or starts a stopped one.
        if (state.running) {
            Button(onClick = { console.endSession() }, colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.error)) {
                Text(words("session.end"))
            }
        } else {
            Button(onClick = { console.startSession() }) { Text(words("session.start")) }
        }
    }
}

/** A toggle button: filled when [selected]. */
@Composable
private fun Choice(text: String, selected: Boolean, onClick: () -> Unit) {
    // Both branches take the same action; only the button's look shows the selection.
    if (selected) Button(onClick = onClick) { Text(text) } else OutlinedButton(onClick = onClick) { Text(text) }
}

@Composable
private fun NoticeBar(notice: Notice, words: Words, dismiss: () -> Unit) {
    // The when is exhaustive over Notice: wrongCode is compared as one value, and the other cases
    // are matched by type to read their fields.
    val text = when (notice) {
        Notice.wrongCode -> words("notice.wrongCode")
        is Notice.cameraFailed -> words("notice.cameraFailed", notice.emplacement.rawValue)
        is Notice.sensorError -> words("notice.sensorError", notice.emplacement.rawValue, notice.code.rawValue)
        is Notice.sensorLost -> words("notice.sensorLost", notice.emplacement.rawValue)
    }
    Row(
        Modifier.fillMaxWidth().background(MaterialTheme.colorScheme.errorContainer).padding(horizontal = 12.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(text, Modifier.weight(1f), color = MaterialTheme.colorScheme.onErrorContainer)
        TextButton(onClick = dismiss) { Text(words("notice.dismiss"), color = MaterialTheme.colorScheme.onErrorContainer) }
    }
}

@Composable
private fun Waiting(console: ConsoleFacade, state: ConsoleState, words: Words) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(words("waiting.title"), style = MaterialTheme.typography.titleMedium)
        // Each waiting sensor gets one accept button per free emplacement; when none is free, only
        // the refuse button remains.
        for (sensor in state.waiting) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(sensor.peer.name, Modifier.widthIn(min = 160.dp))
                for (id in freeEmplacements(state)) {
                    Button(onClick = { console.accept(sensor.peer.deviceID, id) }) { Text(words("waiting.accept", id.rawValue)) }
                }
                OutlinedButton(onClick = { console.refuse(sensor.peer.deviceID) }) { Text(words("waiting.refuse")) }
            }
        }
    }
}

@Composable
private fun LocalCameras(console: ConsoleFacade, state: ConsoleState, words: Words) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(words("cameras.title"), style = MaterialTheme.typography.titleMedium)
        for (camera in state.localCameras) {
            // A camera counts as running when any emplacement's link is a camera link carrying
            // this camera's ID.
            val running = state.emplacements.values.any { (it.link as? EmplacementLink.camera)?.camera == camera.id }
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(camera.name, Modifier.widthIn(min = 160.dp))
                if (running) {
                    Text(words("cameras.running"))
                } else {
                    for (id in freeEmplacements(state)) {
                        // Start buttons appear only for a camera that is not running, one for each
                        // free emplacement.
                        OutlinedButton(onClick = { console.startCamera(camera.id, id) }) { Text(words("cameras.start", id.rawValue)) }
                    }
                }
            }
        }
    }
}

/**
 * An emplacement with no state entry counts as free, because a null occupancy is not true.
 */
private fun freeEmplacements(state: ConsoleState): List<EmplacementID> =
    EmplacementID.allCases.filter { state.emplacements[it]?.link?.isOccupied != true }

@Composable
private fun Emplacements(container: ConsoleContainerApi, state: ConsoleState, words: Words, modifier: Modifier) {
    // Remembered across recompositions and set by a tap on a grid tile, so switching to the full
    // layout shows that tile.
    var focused by remember { mutableStateOf<EmplacementID?>(null) }
    if (state.setup.layout == ConsoleLayout.full) {
        // The full tile shows the emplacement last picked in the grid, else the first occupied one.
        val shown = focused ?: EmplacementID.allCases.firstOrNull { state.emplacements[it]?.link?.isOccupied == true } ?: EmplacementID.one
        // The full tile's tap does nothing, so only the grid can change the focus.
        Tile(container, shown, state, words, modifier.fillMaxSize()) {}
        return
    }
    // Where the dividers sit, as shares of the width and the height.
    var across by remember { mutableFloatStateOf(0.5f) }
    // Shares start at the middle and stay within 0.15 to 0.85, so no tile shrinks below fifteen
    // percent.
    var down by remember { mutableFloatStateOf(0.5f) }
    BoxWithConstraints(modifier.fillMaxSize()) {
        // The floor of one pixel keeps the drag conversion below from dividing by zero before
        // layout has a size.
        val width = constraints.maxWidth.toFloat().coerceAtLeast(1f)
        val height = constraints.maxHeight.toFloat().coerceAtLeast(1f)
        Column(Modifier.fillMaxSize()) {
            // The top row takes the down share and the bottom row takes the rest, with a small
            // floor because weights must be positive.
            for ((row, share) in listOf(0 to down, 1 to 1f - down)) {
                Row(Modifier.fillMaxWidth().weight(share.coerceAtLeast(0.01f))) {
                    for ((column, part) in listOf(0 to across, 1 to 1f - across)) {
                        // The row-major index places the emplacements as 0 1 in the top row and 2
                        // 3 in the bottom row; row 1, column 0 gives index 2.
                        val id = EmplacementID.allCases[row * 2 + column]
                        Tile(container, id, state, words, Modifier.weight(part.coerceAtLeast(0.01f)).fillMaxHeight()) { focused = id }
                        if (column == 0) {
                            // The divider between the two columns moves sideways and changes the
                            // across share.
                            Divider(container, horizontal = true, Modifier.width(DIVIDER).fillMaxHeight()) {
                                // Turns the pixel delta into a share of the width: a 60-pixel drag
                                // on a 1200-pixel area adds 0.05.
                                across = (across + it / width).coerceIn(0.15f, 0.85f)
                            }
                        }
                    }
                }
                if (row == 0) {
                    // The single divider between the rows moves up and down and changes the down
                    // share, scaled by the height.
                    Divider(container, horizontal = false, Modifier.height(DIVIDER).fillMaxWidth()) {
                        down = (down + it / height).coerceIn(0.15f, 0.85f)
                    }
                }
            }
        }
    }
}

/** A divider the operator drags; [horizontal] when it moves sideways. */
@Composable
private fun Divider(container: ConsoleContainerApi, horizontal: Boolean, modifier: Modifier, moved: (Float) -> Unit) {
    // In RTL the sideways delta is negated, so dragging toward the first column, now on the right,
    // still shrinks it.
    val rtl = LocalLayoutDirection.current == LayoutDirection.Rtl
    Box(
        modifier
            .background(MaterialTheme.colorScheme.outlineVariant)
            .pointerHoverIcon(container.resizeIcon(horizontal))
            .draggable(
                orientation = if (horizontal) Orientation.Horizontal else Orientation.Vertical,
                // In a right-to-left layout the first column is on the right.
                state = rememberDraggableState { delta -> moved(if (horizontal && rtl) -delta else delta) },
            ),
    )
}

@Composable
private fun Tile(container: ConsoleContainerApi, id: EmplacementID, state: ConsoleState, words: Words, modifier: Modifier, picked: () -> Unit) {
    // A missing entry is drawn from a default EmplacementState, so every grid position draws a
    // tile.
    val slot = state.emplacements[id] ?: EmplacementState()
    val size by container.displaySize(id).collectAsState()
    Box(modifier.background(Color.Black).border(1.dp, Color.DarkGray).clickable(onClick = picked)) {
        // A freed emplacement keeps its last picture until a new stream starts: it is not shown.
        if (size != null && slot.link.isOccupied) {
            container.Picture(id, Modifier.fillMaxSize())
        } else {
            // Order matters: a free emplacement says free even if it is also silent; an occupied
            // one is either silent or still awaiting its first picture.
            val word = when {
                !slot.link.isOccupied -> words("tile.free")
                slot.silent -> words("tile.silent")
                else -> words("tile.waitingPicture")
            }
            Text(word, Modifier.align(Alignment.Center), color = Color.LightGray)
        }
        Row(
            Modifier.align(Alignment.TopStart).fillMaxWidth().background(Color.Black.copy(alpha = 0.55f)).padding(horizontal = 8.dp, vertical = 2.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f)) {
                // The title combines the emplacement number with the name held in its state.
                Text(words("tile.title", id.rawValue, slot.name), color = Color.White, fontWeight = FontWeight.SemiBold)
                if (slot.link.isOccupied) Text(health(slot, words), color = Color.LightGray, fontSize = 12.sp)
            }
            if (slot.link.isOccupied) {
                // Release appears only on an occupied tile and goes straight to the facade.
                TextButton(onClick = { container.console.release(id) }) { Text(words("tile.release"), color = Color.White) }
            }
        }
    }
}

/**
 * Joins the health parts with " · "; the rate and the clock offset are divided by 1000 before
 * display, and each optional part appears only when its value is present or, for refusals, above
 * zero.
 */
private fun health(slot: EmplacementState, words: Words): String {
    val h = slot.health
    return buildList {
        add(words("health.rate", h.bitsPerSecond / 1000))
        add(words("health.lost", h.framesLost, h.datagramsLost))
        if (h.datagramsRefused > 0) add(words("health.refused", h.datagramsRefused))
        h.batteryPercent?.let { add(words("health.battery", it)) }
        // The thermal word is looked up by a key built from the raw value, so an unknown level
        // shows its key.
        h.thermal?.let { add(words("health.thermal", words("thermal.${it.rawValue}"))) }
        h.estimate?.let { add(words("health.offset", it.offsetMicroseconds / 1000)) }
        if (slot.silent) add(words("tile.silent"))
    }.joinToString(" · ")
}

/**
 * One press of minus or plus moves the delay by this one-second step.
 */
private val DELAY_STEP = TickSpan.seconds(1.0)
/**
 * Divider thickness, used for the column divider's width and the row divider's height.
 */
private val DIVIDER = 6.dp
