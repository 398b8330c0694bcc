package dk.bravotix.theoutskirtsplayer.cast

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.wifi.WifiManager
import android.util.Log
import com.google.android.gms.cast.CastDevice
import java.net.InetAddress
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Cast Device Manager til WiFi håndtering
 */
class CastDeviceManager(
    private val context: Context
) {
    companion object {
        private const val TAG = "CastDeviceManager"
    }
    // WiFi status
    private val _isWifiConnected = MutableStateFlow(false)
    val isWifiConnected: StateFlow<Boolean> = _isWifiConnected.asStateFlow()

    // Coroutine scope for periodic checks
    private val coroutineScope = CoroutineScope(Dispatchers.Main)

    init {
        Log.d(TAG, "CastDeviceManager oprettet")
        // Start WiFi monitoring
        coroutineScope.launch {
            // Runs on the main dispatcher until cleanup cancels the scope. The first check happens
            // immediately at construction, then every 10000 ms.
            while (true) {
                checkWifiStatus()
                delay(10000) // Tjek hvert 10. sekund
            }
        }
    }

    /**
     * Stopper WiFi-overvågningen. Ejeren kalder den, når den selv nedlægges, så løkken ikke kører
     * videre og holder på context.
     */
    fun cleanup() {
        coroutineScope.cancel()
    }

    /**
     * Tjek WiFi status
     */
    fun checkWifiStatus(): Boolean {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetwork = connectivityManager.activeNetwork
        val capabilities = connectivityManager.getNetworkCapabilities(activeNetwork)

        // Requires both a WiFi transport and internet capability. With no active network the
        // capabilities are null, so the result is false.
        val isConnected = capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true &&
                capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)

        _isWifiConnected.value = isConnected
        Log.d(TAG, "WiFi status: ${_isWifiConnected.value}")
        return _isWifiConnected.value
    }

    /**
     * Tjek om Cast device er tilgængelig
     */
    fun testCastDeviceConnectivity(device: CastDevice): Boolean {
        Log.d(TAG, "Tester connectivity til Cast device: ${device.friendlyName}")

        return try {
            val ipAddress = device.ipAddress
            // Without an IP address the device is reported unreachable and no network call is
            // made.
            if (ipAddress != null) {
                val address = InetAddress.getByName(ipAddress.hostAddress)
                // Blocks for up to 3000 ms. Any exception from the lookup or the probe yields
                // false.
                val isReachable = address.isReachable(3000)
                Log.d(TAG, "Cast device connectivity test: $isReachable")
                isReachable
            } else {
                Log.w(TAG, "Cast device har ikke IP adresse")
                false
            }
        } catch (e: Exception) {
            Log.e(TAG, "Fejl ved connectivity test", e)
            false
        }
    }

    /**
     * Hent Cast device information
     */
    fun getDeviceInfo(device: CastDevice): String {
        return buildString {
            appendLine("Device: ${device.friendlyName}")
            appendLine("Model: ${device.modelName}")
            // Shows "Unknown" when the device has no IP address.
            appendLine("IP: ${device.ipAddress?.hostAddress ?: "Unknown"}")
        }
    }

    /**
     * Hent WiFi manager
     */
    fun getWifiManager(): WifiManager? {
        // The safe cast returns null instead of throwing when the service is not a WifiManager.
        return context.getSystemService(Context.WIFI_SERVICE) as? WifiManager
    }

    /**
     * Hent ConnectivityManager
     */
    fun getConnectivityManager(): ConnectivityManager? {
        return context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
    }

    /**
     * Tjek om Cast device er kompatibel med vores applikation
     */
    fun isDeviceCompatible(device: CastDevice): Boolean {
        // Accepter alle Cast devices
        return true
    }
}
