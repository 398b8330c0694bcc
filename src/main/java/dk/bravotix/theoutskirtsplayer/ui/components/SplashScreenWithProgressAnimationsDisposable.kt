package dk.bravotix.theoutskirtsplayer.ui.components

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

// Turns the progress splash screen animations off when the effect leaves the composition
internal class SplashScreenWithProgressAnimationsDisposable(private val animationsEnabledDelegate: MutableState<Boolean>) : DisposableEffectResult {
    /**
     * Always writes false, so calling dispose more than once leaves animations off.
     */
    override fun dispose() {
        animationsEnabledDelegate.value = false
    }
}
