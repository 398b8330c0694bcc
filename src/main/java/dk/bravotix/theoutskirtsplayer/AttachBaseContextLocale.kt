/*
 * Returns the context with the app language applied by LocaleHelper.
 */
package dk.bravotix.theoutskirtsplayer

import android.content.Context

suspend fun attachBaseContextLocale(context: Context): Context {
    return LocaleHelper.applyLanguage(context)
}
