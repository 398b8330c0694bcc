package dk.bravotix.theoutskirtsplayer

import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import dk.bravotix.theoutskirtsplayer.utils.StringManager
import dk.bravotix.theoutskirtsplayer.utils.getDataStore
import kotlinx.coroutines.flow.first
import java.util.Locale

/**
 * Helper class for managing app language/locale.
 * Supports Danish and English languages.
 */
object LocaleHelper {
    
    private val KEY_LANGUAGE = stringPreferencesKey("language")
    
    // Supported languages
    const val LANGUAGE_DANISH = "da"
    const val LANGUAGE_ENGLISH = "en"
    
    /**
     * Apply saved language to context.
     * Also initializes StringManager with the appropriate language.
     */
    suspend fun applyLanguage(context: Context): Context {
        // A saved choice always wins. Without one, the system language decides, so the result is
        // only ever "da" or "en" unless a different code was saved.
        val language = getSavedLanguage(context) ?: getSystemLanguage()
        // Initialize StringManager with this language
        StringManager.initialize(context, language)
        return setLocale(context, language)
    }
    
    /**
     * Set and save a new language preference.
     */
    suspend fun setLanguage(context: Context, language: String): Context {
        // Saved first, so a failed write throws before StringManager or the locale change.
        saveLanguage(context, language)
        // Update StringManager with new language
        StringManager.setLanguage(context, language)
        return setLocale(context, language)
    }
    
    /**
     * Get the currently saved language preference, or null if not set.
     */
    private suspend fun getSavedLanguage(context: Context): String? {
        return try {
            // Any failure while reading the store counts as "not set", so the system language is
            // used instead of the error being passed on.
            context.getDataStore().data.first()[KEY_LANGUAGE]
        } catch (_: Exception) {
            null
        }
    }
    
    /**
     * Save the language preference.
     */
    private suspend fun saveLanguage(context: Context, language: String) {
        context.getDataStore().edit { prefs ->
            prefs[KEY_LANGUAGE] = language
        }
    }
    
    /**
     * Get the system's default language.
     * Returns Danish if system is Danish, otherwise English.
     */
    private fun getSystemLanguage(): String {
        val systemLocale = Resources.getSystem().configuration.locales[0]
        return if (systemLocale.language == "da") {
            LANGUAGE_DANISH
        } else {
            LANGUAGE_ENGLISH
        }
    }
    
    /**
     * Set the locale for the given context.
     */
    private fun setLocale(context: Context, language: String): Context {
        val locale = Locale.forLanguageTag(language)
        // This changes the process-wide default, which also affects formatting in code that never
        // sees the returned context.
        Locale.setDefault(locale)
        
        // Copied so the original context's configuration is not mutated.
        val config = Configuration(context.resources.configuration)
        config.setLocale(locale)
        
        // The original context keeps its old locale, so callers must use this returned context.
        return context.createConfigurationContext(config)
    }
    
    /**
     * Get the current language code.
     */
    suspend fun getCurrentLanguage(context: Context): String {
        return getSavedLanguage(context) ?: getSystemLanguage()
    }
    
    /**
     * Check if current language is Danish.
     */
    suspend fun isDanish(context: Context): Boolean {
        return getCurrentLanguage(context) == LANGUAGE_DANISH
    }
    
    /**
     * Check if current language is English.
     */
    suspend fun isEnglish(context: Context): Boolean {
        return getCurrentLanguage(context) == LANGUAGE_ENGLISH
    }
}
