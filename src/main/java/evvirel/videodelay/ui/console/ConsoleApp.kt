package evvirel.videodelay.ui.console

import androidx.compose.runtime.Composable

/** SKELETON (issue 3). */
@Composable
fun ConsoleApp(container: ConsoleContainerApi) {
}
