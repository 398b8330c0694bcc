/*
 * Pointer input handler that runs Compose tap detection and calls the given callback on each
 * double tap; single taps and long presses trigger nothing.
 */
package dk.bravotix.theoutskirtsplayer.ui.screens

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

internal class TapDoubleClickHandler(
    private val onTabDoubleClick: () -> Unit
) : PointerInputEventHandler {
    override suspend operator fun PointerInputScope.invoke() {
        detectTapGestures(
            onDoubleTap = {
                onTabDoubleClick()
            }
        )
    }
}
