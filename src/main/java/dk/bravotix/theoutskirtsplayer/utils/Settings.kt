/*
 * Keeps the app's settings in one Preferences DataStore and offers typed keys and suspend helpers
 * to save and read them. Every save and read goes through the generic save and read functions, so
 * all settings share the same file and the same rule of falling back to a default when a key is
 * missing. The typed wrappers only tie the value type to the key's type.
 */
package dk.bravotix.theoutskirtsplayer.utils

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.floatPreferencesKey
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.first

/**
 * preferencesDataStore gives one DataStore per process for this name; a second DataStore on the
 * same file would conflict, so all access goes through this property.
 */
private val Context.settingsStore by preferencesDataStore(name = "settings")

/**
 * The app's one Preferences DataStore; LocaleHelper keeps "language" in it too.
 */
fun Context.getDataStore(): DataStore<Preferences> = settingsStore

/**
 * The key names are the stored identifiers, so renaming one leaves earlier saved values unreadable
 * under the new key.
 */
val KEY_DARKTHEME = booleanPreferencesKey("dark_theme")
val KEY_AUTOPLAY = booleanPreferencesKey("autoplay")
val KEY_EXPERIMENTAL_FEATURES = booleanPreferencesKey("experimental_features")
val KEY_AUTO_UPDATE_CHECK = booleanPreferencesKey("auto_update_check")
val KEY_NOTIFY_NEW_TRACKS = booleanPreferencesKey("notify_new_tracks")
val KEY_SHOW_COVER_ART_BACKGROUND = booleanPreferencesKey("show_cover_art_background")
val KEY_SHOW_SORT_OPTIONS = booleanPreferencesKey("show_sort_options")
/** JSON array of songs; only each entry's "url" is read back. */
val KEY_LAST_CHECKED_SONGS = stringPreferencesKey("last_checked_songs")
/** Enum constants are stored by name. */
val KEY_SCRUBBER_TYPE = stringPreferencesKey("scrubber_type")
val KEY_VISUALIZER_TYPE = stringPreferencesKey("visualizer_type")
val KEY_WAVEFORM_GENERATION_MODE = stringPreferencesKey("waveform_generation_mode")
val KEY_BRANCH_PREFERENCE = stringPreferencesKey("branch_preference")
val KEY_DEVICE_ALIAS = stringPreferencesKey("device_alias")
val KEY_VISUALIZER_FPS = intPreferencesKey("visualizer_fps")
/** The player's share of the screen height. */
val KEY_PLAYER_HEIGHT = floatPreferencesKey("player_height")

private suspend fun <T> save(context: Context, key: Preferences.Key<T>, value: T) {
    // edit applies the change as one atomic transaction and suspends until it is written.
    context.getDataStore().edit { it[key] = value }
}

/**
 * first takes the current stored snapshot once rather than following later changes; an absent key
 * gives the default, which is never written back.
 */
private suspend fun <T> read(context: Context, key: Preferences.Key<T>, default: T): T =
    context.getDataStore().data.first()[key] ?: default

/**
 * Save and read one setting by type; a read gives default when the key was never written.
 */
suspend fun saveSetting(context: Context, key: Preferences.Key<Boolean>, value: Boolean) = save(context, key, value)
/**
 * Each wrapper only fixes T, so the compiler rejects a key of another type, such as an Int key
 * passed to readSetting.
 */
suspend fun readSetting(context: Context, key: Preferences.Key<Boolean>, default: Boolean) = read(context, key, default)
suspend fun saveStringSetting(context: Context, key: Preferences.Key<String>, value: String) = save(context, key, value)
suspend fun readStringSetting(context: Context, key: Preferences.Key<String>, default: String) = read(context, key, default)
suspend fun saveIntSetting(context: Context, key: Preferences.Key<Int>, value: Int) = save(context, key, value)
suspend fun readIntSetting(context: Context, key: Preferences.Key<Int>, default: Int) = read(context, key, default)
suspend fun saveFloatSetting(context: Context, key: Preferences.Key<Float>, value: Float) = save(context, key, value)
suspend fun readFloatSetting(context: Context, key: Preferences.Key<Float>, default: Float) = read(context, key, default)
