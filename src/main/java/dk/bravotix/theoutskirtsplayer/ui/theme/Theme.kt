/*
 * Wraps the app's content in Material 3, using the default dark or light colour scheme as chosen
 * by the flag passed in.
 */
package dk.bravotix.theoutskirtsplayer.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable

/**
 * The app's Material 3 theme: dark or light after the saved setting (KEY_DARKTHEME); the Surface gives
 * the screen its background and text colour.
 */
@Composable
fun TheOUTSKIRTsPlayerTheme(darkTheme: Boolean, content: @Composable () -> Unit) {
    // Both schemes are the library defaults, with no custom colours.
    MaterialTheme(colorScheme = if (darkTheme) darkColorScheme() else lightColorScheme()) {
        Surface(color = MaterialTheme.colorScheme.background, content = content)
    }
}
