/*
 * A modal dialog drawn entirely from its parameters. It keeps no state and reports every action
 * through callbacks, leaving scanning, connecting and resetting to the caller. Sections stack in a
 * fixed order: connected device, Wi-Fi warning, error, scan progress, device list or empty hint,
 * then the action row. Several of them can show at once. The lazy list takes its item key, content
 * type and row content from CastDeviceItemKey with a deviceId selector, CastDeviceItemContentType
 * and CastDeviceItemContent.
 */
package dk.bravotix.theoutskirtsplayer.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cast
import androidx.compose.material.icons.filled.CastConnected
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.google.android.gms.cast.CastDevice
import dk.bravotix.theoutskirtsplayer.utils.StringManager

/**
 * Lists the Cast devices found by the scan; a tap connects. Shows the connected device with a
 * disconnect button, and the Wi-Fi, error, scanning and no-device states.
 */
@Composable
fun CastDeviceDialog(
    devices: List<CastDevice>,
    connectedDevice: CastDevice?,
    isScanning: Boolean,
    isWifiConnected: Boolean,
    error: String?,
    onDeviceSelected: (CastDevice) -> Unit,
    onDisconnect: () -> Unit,
    onRescan: () -> Unit,
    onReset: () -> Unit,
    onDismiss: () -> Unit
) {
    Dialog(onDismissRequest = onDismiss) {
        Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(20.dp)) {
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(StringManager.getString("cast_devices_title"), style = MaterialTheme.typography.titleLarge)
                // The connected-device line and its disconnect button appear only while a device
                // is connected.
                if (connectedDevice != null) {
                    Text("${StringManager.getString("casting_to")} ${connectedDevice.friendlyName}", fontWeight = FontWeight.Bold)
                    TextButton(onClick = onDisconnect) { Text(StringManager.getString("cast_disconnect")) }
                }
                // The Wi-Fi warning is text only and does not disable any button.
                if (!isWifiConnected) Text(StringManager.getString("wifi_required_for_cast"), color = MaterialTheme.colorScheme.error)
                if (error != null) Text(error, color = MaterialTheme.colorScheme.error)
                if (isScanning) Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    CircularProgressIndicator(Modifier.size(20.dp))
                    Text(StringManager.getString("scanning_for_devices"))
                }
                // With no devices, the not-found line appears only after scanning stops. During a
                // scan, only the progress row and the same-network hint show.
                if (devices.isEmpty()) {
                    if (!isScanning) Text(StringManager.getString("no_cast_devices_found"), fontWeight = FontWeight.Bold)
                    Text(StringManager.getString("make_sure_devices_same_network"), style = MaterialTheme.typography.bodySmall)
                } else LazyColumn(Modifier.heightIn(max = 320.dp)) {
                    // Keying rows by deviceId keeps row identity when a new scan reorders the
                    // list. Compose requires these keys to be unique within the list.
                    items(devices.size, CastDeviceItemKey({ it.deviceId }, devices), CastDeviceItemContentType(CastDeviceNoContentType, devices)) {
                        CastDeviceItemContent(devices, connectedDevice, onDeviceSelected)(this, it)
                    }
                }
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                    TextButton(onClick = onReset) { Text(StringManager.getString("reset_cast")) }
                    // Rescan is disabled while a scan is running. Reset and Close stay available.
                    TextButton(onClick = onRescan, enabled = !isScanning) { Text(StringManager.getString("scan_for_devices")) }
                    TextButton(onClick = onDismiss) { Text(StringManager.getString("close")) }
                }
            }
        }
    }
}

/**
 * One Cast device: name and model, highlighted when it is the connected one.
 */
@Composable
fun DeviceItem(device: CastDevice, isConnected: Boolean, onDeviceSelected: () -> Unit) {
    // The whole card is clickable. Tapping the device that is already connected also calls
    // onDeviceSelected.
    Card(
        onClick = onDeviceSelected,
        modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
        colors = CardDefaults.cardColors(
            containerColor = if (isConnected) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surfaceVariant
        )
    ) {
        Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(if (isConnected) Icons.Default.CastConnected else Icons.Default.Cast, contentDescription = null)
            Column(Modifier.padding(start = 12.dp)) {
                // A null friendlyName falls back to a generic label. The second line shows the
                // model, or a connected label for the active device.
                Text(device.friendlyName ?: StringManager.getString("cast_device_fallback"), fontWeight = FontWeight.Bold)
                Text(if (isConnected) StringManager.getString("cast_connected") else device.modelName, style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}
