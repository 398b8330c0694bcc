/*
 * Copies each device list it receives into the view model's available Cast devices and logs how
 * many arrived.
 */
package dk.bravotix.theoutskirtsplayer

import com.google.android.gms.cast.CastDevice
import kotlinx.coroutines.flow.FlowCollector

/**
 * Collector for tilgængelige Cast enheder
 */
class CastDevicesCollector(
    private val viewModel: MusicPlayerViewModel
) : FlowCollector<List<CastDevice>> {

    override suspend fun emit(devices: List<CastDevice>) {
        // An empty list replaces the previous one.
        viewModel._availableCastDevices.value = devices
        android.util.Log.d("MusicPlayerViewModel", "Tilgængelige Cast-enheder: ${devices.size}")
    }
}
