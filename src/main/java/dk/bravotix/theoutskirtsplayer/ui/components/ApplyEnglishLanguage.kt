/*
 * Switches the app to English: the locale is set first, then the shared language state, and the
 * callback receives the same "en" code last.
 */
package dk.bravotix.theoutskirtsplayer.ui.components

import android.content.Context

import androidx.compose.runtime.MutableState

import dk.bravotix.theoutskirtsplayer.LocaleHelper

internal suspend fun applyEnglishLanguage(
    context: Context,
    onLanguageChange: (String) -> Unit,
    currentLanguage: MutableState<String>
) {
    LocaleHelper.setLanguage(context, "en")
    currentLanguage.value = "en"
    onLanguageChange("en")
}
