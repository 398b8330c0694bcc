/*
 * Handles TV remote key-downs for the song list. On TV, Right always calls onRight, and Up calls
 * onUp only when the list is scrolled fully to the top. Returning true consumes the event.
 * Key-ups, other keys and every key on non-TV devices return false, so default handling proceeds.
 */
package dk.bravotix.theoutskirtsplayer.ui.components

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

/**
 * Key event handler for TV remote controls.
 */
internal class SongListKeyHandler(
    private val isTV: Boolean,
    private val listState: LazyListState,
    private val onUp: () -> Unit,
    private val onRight: () -> Unit
) : (KeyEvent) -> Boolean {
    override fun invoke(keyEvent: KeyEvent): Boolean {
        var handled = false

        if (isTV) {
            if (keyEvent.type == KeyEventType.KeyDown) {
                when (keyEvent.key) {
                    Key.DirectionUp -> {
                        // Up is handled only when the list is at the very top
                        val isAtTop = listState.firstVisibleItemIndex == 0 &&
                                listState.firstVisibleItemScrollOffset == 0

                        // The list counts as at the top only when item 0 is first and its offset
                        // is 0. Even a one-pixel offset leaves Up to the default handling.
                        if (isAtTop) {
                            onUp()
                            handled = true
                        }
                    }

                    Key.DirectionRight -> {
                        onRight()
                        handled = true
                    }

                    // Other direction keys use the default handling
                    else -> {}
                }
            }
        }

        return handled
    }
}
