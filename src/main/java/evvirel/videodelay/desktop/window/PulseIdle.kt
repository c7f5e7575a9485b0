/*
 * Sets the state false, waits three seconds, then sets it true; cancelling during the wait leaves
 * it false.
 */
package evvirel.videodelay.desktop.window

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

private suspend fun pulseIdle(idle: MutableState<Boolean>) {
    setIdle(idle, false)
    delay(3000)
    setIdle(idle, true)
}

private fun setIdle(idle: MutableState<Boolean>, value: Boolean) {
    idle.value = value
}
