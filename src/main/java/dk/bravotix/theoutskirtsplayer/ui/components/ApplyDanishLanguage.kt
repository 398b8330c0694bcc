/*
 * Switches the app to Danish by setting the locale first, then the shared language state, and
 * finally passing "da" to the caller's callback.
 */
package dk.bravotix.theoutskirtsplayer.ui.components

import android.content.Context

import androidx.compose.runtime.MutableState

import dk.bravotix.theoutskirtsplayer.LocaleHelper

internal suspend fun applyDanishLanguage(
    context: Context,
    onLanguageChange: (String) -> Unit,
    currentLanguage: MutableState<String>
) {
    LocaleHelper.setLanguage(context, "da")
    currentLanguage.value = "da"
    onLanguageChange("da")
}
