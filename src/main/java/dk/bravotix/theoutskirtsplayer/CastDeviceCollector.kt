/*
 * Collects a flow of cast devices and copies each emitted device's friendly name onto the service,
 * where later reads can find it.
 */
package dk.bravotix.theoutskirtsplayer

import android.util.Log
import com.google.android.gms.cast.CastDevice
import kotlinx.coroutines.flow.FlowCollector

internal class CastDeviceCollector(
    private val service: MusicPlayerService
) : FlowCollector<CastDevice?> {
    override suspend fun emit(value: CastDevice?) {
        Log.d("MusicPlayerService", "Cast device observer triggered: ${value?.friendlyName ?: "NULL"}")
        // A null emission clears the stored name.
        service.connectedCastDeviceName = value?.friendlyName
        Log.d("MusicPlayerService", "Cast device opdateret: ${service.connectedCastDeviceName ?: "ingen"}")
    }
}
