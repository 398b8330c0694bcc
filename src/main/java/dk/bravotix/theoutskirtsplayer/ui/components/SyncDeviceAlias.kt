package dk.bravotix.theoutskirtsplayer.ui.components

import android.content.Context
import android.util.Log

import androidx.compose.runtime.MutableState

import dk.bravotix.theoutskirtsplayer.utils.KEY_DEVICE_ALIAS
import dk.bravotix.theoutskirtsplayer.utils.TelemetryManager
import dk.bravotix.theoutskirtsplayer.utils.saveStringSetting

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Stores the new device alias locally, pushes it to the server (a blank alias clears it)
 * and then updates the UI state on the main thread.
 */
internal suspend fun syncDeviceAlias(
    context: Context,
    newAlias: String,
    deviceAlias: MutableState<String>,
    showDeviceAliasDialog: MutableState<Boolean>
) {
    // Saved locally first, so the alias is kept even when the server update below fails.
    saveStringSetting(context, KEY_DEVICE_ALIAS, newAlias)
    // Any exception is only logged, and the UI state below is updated either way.
    try {
        val manager = TelemetryManager(context)
        val synced = manager.updateDeviceAlias(if (newAlias.isBlank()) null else newAlias)
        if (synced) {
            Log.d("SettingsMenu", "Device alias synkroniseret med server: ${newAlias.ifBlank { "NULL" }}")
        } else {
            Log.w("SettingsMenu", "Kunne ikke synkronisere device alias med server")
        }
    } catch (e: Exception) {
        Log.e("SettingsMenu", "Fejl ved synkronisering af device alias", e)
    }
    // State changes run on the main thread whatever dispatcher called this; the dialog closes only
    // after the server attempt ends.
    withContext(Dispatchers.Main) {
        deviceAlias.value = newAlias
        showDeviceAliasDialog.value = false
    }
}
