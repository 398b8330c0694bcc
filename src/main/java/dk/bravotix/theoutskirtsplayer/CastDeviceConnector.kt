package dk.bravotix.theoutskirtsplayer

import android.util.Log
import com.google.android.gms.cast.CastDevice
import kotlinx.coroutines.delay

class CastDeviceConnector(
	private val device: CastDevice,
	private val model: MusicPlayerViewModel,
	private val currentLocalPosition: Long
) {
	suspend operator fun invoke() {
		try {
			Log.d("MusicPlayerViewModel", "Forsøger at tilslutte til Cast-enhed: ${device.friendlyName}")
			
			// Hvis vi allerede er forbundet til en anden enhed, afbryd først
			val currentDevice = model._connectedCastDevice.value
			// Reconnecting to the same device skips the disconnect and the 500 ms wait.
			if (currentDevice != null && currentDevice.deviceId != device.deviceId) {
				Log.d("MusicPlayerViewModel", "Afbryder eksisterende forbindelse til: ${currentDevice.friendlyName}")
				model.castManager?.disconnectFromCast()
				delay(500) // Giv tid til at afbryde
			}
			
			// Gem lokal position inden Cast starter
			// Saved before connecting, so the position survives the switch to Cast.
			model.localPositionBeforeCast = currentLocalPosition
			
			// Tilslut til den valgte enhed vha. castManager
			model.castManager?.connectToDevice(device)
			
			// Opdater UI-state med det samme for at vise at vi forsøger at forbinde
			model._connectedCastDevice.value = device
		} catch (e: Exception) {
			Log.e("MusicPlayerViewModel", "Fejl ved tilslutning til Cast-enhed", e)
		}
	}
}
