package dk.bravotix.theoutskirtsplayer.utils

import android.content.Context
import android.content.res.Configuration

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import dk.bravotix.theoutskirtsplayer.R

import java.io.StringReader
import java.util.Locale

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserFactory

object StringManager {
    
    /**
     * Compose state, so composables reading currentLanguage recompose when it changes.
     */
    private var _currentLanguage by mutableStateOf("en")
    val currentLanguage: String
        get() = _currentLanguage
    
    private val _strings = MutableStateFlow<Map<String, String>>(emptyMap())
    val strings: StateFlow<Map<String, String>> = _strings.asStateFlow()
    
    // Trigger for at tvinge recomposition når sprog ændres
    private val _refreshTrigger = MutableStateFlow(0)
    /**
     * The counter changes on every refresh. StateFlow skips equal values, so collectors are
     * notified even when the new strings map equals the old one.
     */
    val refreshTrigger: StateFlow<Int> = _refreshTrigger.asStateFlow()
    
    // Cache til sprog-specifikke strings
    private val languageCache = mutableMapOf<String, Map<String, String>>()
    
    /**
     * Unlike setLanguage, this does not bump refreshTrigger.
     */
    fun initialize(context: Context, language: String) {
        _currentLanguage = language
        loadStrings(context, language)
    }
    
    fun setLanguage(context: Context, language: String) {
        _currentLanguage = language
        loadStrings(context, language)
        // Trigger refresh for at sikre at alle composables opdateres
        forceRefresh()
    }
    
    // Force refresh for at sikre at alle composables opdateres
    fun forceRefresh() {
        _refreshTrigger.value++
    }
    
    /**
     * Results are cached per language code and never invalidated. A failed load caches an empty
     * map, so that language is not retried until the process restarts.
     */
    private fun loadStrings(context: Context, language: String) {
        // Tjek cache først
        if (languageCache.containsKey(language)) {
            _strings.value = languageCache[language]!!
            return
        }
        
        val newStrings = mutableMapOf<String, String>()
        try {
            // Brug Android's system til at hente strings for det specifikke sprog
            loadStringsViaAndroidSystem(context, language, newStrings)
            
            // Gem i cache
            languageCache[language] = newStrings.toMap()
            
            _strings.value = newStrings.toMap()
        } catch (e: Exception) {
            // Hvis Android's system fejler, prøv standard strings.xml
            try {
                // getIdentifier returns 0 when no such resource exists. openRawResource then
                // throws, and this ends in the empty-map branch.
                val defaultInputStream = context.resources.openRawResource(
                    context.resources.getIdentifier("strings", "xml", context.packageName)
                )
                val content = defaultInputStream.bufferedReader().use { it.readText() }
                
                // Parse XML og udtræk strings
                val factory = XmlPullParserFactory.newInstance()
                factory.isNamespaceAware = true
                val xpp = factory.newPullParser()
                xpp.setInput(StringReader(content))
                
                var eventType = xpp.eventType
                var currentString = ""
                
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    when (eventType) {
                        XmlPullParser.START_TAG -> {
                            if (xpp.name == "string") {
                                // A string tag without a name attribute leaves the key empty, so
                                // its text is ignored.
                                currentString = xpp.getAttributeValue(null, "name") ?: ""
                            }
                        }
                        XmlPullParser.TEXT -> {
                            if (currentString.isNotEmpty()) {
                                newStrings[currentString] = xpp.text
                            }
                        }
                        XmlPullParser.END_TAG -> {
                            // Tekst mellem elementerne hører ikke til den forrige string
                            if (xpp.name == "string") {
                                currentString = ""
                            }
                        }
                    }
                    eventType = xpp.next()
                }
                
                // Gem i cache
                languageCache[language] = newStrings.toMap()
                
                _strings.value = newStrings.toMap()
            } catch (ex: Exception) {
                // Hvis alt fejler, brug tom map
                languageCache[language] = emptyMap()
                _strings.value = emptyMap()
            }
        }
    }
    
    private fun loadStringsViaAndroidSystem(context: Context, language: String, strings: MutableMap<String, String>) {
        val resources = context.resources
        
        // Hent alle string ressourcer dynamisk
        val stringResources = R.string::class.java.fields
        
        // Opret en ny configuration med det specifikke sprog
        val config = Configuration(resources.configuration)
        // Any code other than "da" loads English resources, but it is still cached under its own
        // code.
        config.setLocale(when (language) {
            "da" -> Locale("da")
            "en" -> Locale("en")
            else -> Locale("en")
        })
        
        // Opret en ny resources instans med den nye configuration
        val localizedResources = context.createConfigurationContext(config).resources
        
        for (stringField in stringResources) {
            try {
                // Reads the static resource id from each R.string field by reflection. Fields that
                // fail are skipped, so the map may be partial.
                val stringValue = localizedResources.getString(stringField.getInt(null))
                
                strings[stringField.name] = stringValue
                
            } catch (e: Exception) {
                // Hvis en specifik string fejler, fortsæt med næste
            }
        }
    }
    
    fun getString(key: String, vararg formatArgs: Any?): String {
        // A missing key returns the key itself, so the UI shows the key instead of crashing.
        val rawString = _strings.value[key] ?: key
        return if (formatArgs.isEmpty()) {
            rawString
        } else {
            // Uses the default locale for number formatting. A format string that does not match
            // the arguments throws here.
            String.format(rawString, *formatArgs)
        }
    }
    
    // Tekst til notifikation om nye numre
    fun getNewTracksNotificationText(count: Int): String {
        // Only a count of exactly 1 uses the singular text, which is called without arguments.
        // Zero and all other counts get the plural text with the count.
        return if (count == 1) {
            getString("new_tracks_notification_text_singular")
        } else {
            getString("new_tracks_notification_text_plural", count)
        }
    }
}
