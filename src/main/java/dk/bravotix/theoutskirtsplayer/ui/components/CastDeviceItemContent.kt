/*
 * Renders one cast device row by list index and flags it as connected when its device id matches
 * the connected device's.
 */
package dk.bravotix.theoutskirtsplayer.ui.components

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.google.android.gms.cast.CastDevice

internal class CastDeviceItemContent(
    private val items: List<CastDevice>,
    private val connectedDevice: CastDevice?,
    private val onDeviceSelected: (CastDevice) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val device = items[index]
        // The click lambda captures this row's device, so selection reports the device that was
        // tapped.
        DeviceItem(
            device = device,
            isConnected = device.deviceId == connectedDevice?.deviceId,
            onDeviceSelected = { onDeviceSelected(device) }
        )
    }
}
