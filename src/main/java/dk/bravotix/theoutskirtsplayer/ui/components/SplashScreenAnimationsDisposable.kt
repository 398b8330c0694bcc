package dk.bravotix.theoutskirtsplayer.ui.components

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

// Turns the splash screen animations off when the effect leaves the composition
internal class SplashScreenAnimationsDisposable(private val animationsEnabledDelegate: MutableState<Boolean>) : DisposableEffectResult {
    /**
     * Always writes false, so repeat calls leave animations off.
     */
    override fun dispose() {
        animationsEnabledDelegate.value = false
    }
}
