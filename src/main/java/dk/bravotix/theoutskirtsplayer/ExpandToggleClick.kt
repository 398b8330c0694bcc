/*
 * A reusable click handler that flips the shared expanded flag each time it is invoked.
 */
package dk.bravotix.theoutskirtsplayer

import androidx.compose.runtime.MutableState

class ExpandToggleClick(private val isExpanded: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        isExpanded.value = !isExpanded.value
    }
}
