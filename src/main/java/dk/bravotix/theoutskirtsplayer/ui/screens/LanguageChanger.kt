/*
 * Suspend task that applies the language code given at construction through
 * LocaleHelper.setLanguage with the stored context when invoked.
 */
package dk.bravotix.theoutskirtsplayer.ui.screens

import android.content.Context
import dk.bravotix.theoutskirtsplayer.LocaleHelper
import kotlinx.coroutines.CoroutineScope

internal class LanguageChanger(
    private val context: Context,
    private val newLanguage: String
) : suspend (CoroutineScope) -> Unit {
    override suspend operator fun invoke(scope: CoroutineScope) {
        LocaleHelper.setLanguage(context, newLanguage)
    }
}
