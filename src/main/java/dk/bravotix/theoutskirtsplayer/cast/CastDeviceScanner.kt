/*
 * Finds Chromecast devices that can run the app's custom receiver and publishes them, together
 * with scan status and error text, as StateFlows. initialize() must run first: it fetches the
 * MediaRouter, builds a selector for the receiver's Cast control category and creates the route
 * callback. startScanning() registers that callback with active discovery, loads routes the router
 * already knows, and launches a main-dispatcher timer that ends the scan after two 15-second
 * waits. Route added, removed and changed events rebuild the whole device list from the router's
 * current routes instead of patching it. stopScanning(), cleanup() and resetScanner() undo
 * progressively more of this state.
 */
package dk.bravotix.theoutskirtsplayer.cast

import android.content.Context
import android.util.Log
import androidx.mediarouter.media.MediaRouteSelector
import androidx.mediarouter.media.MediaRouter
import com.google.android.gms.cast.CastDevice
import com.google.android.gms.cast.CastMediaControlIntent
import dk.bravotix.theoutskirtsplayer.utils.StringManager
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Manager for at scanne og opdage tilgængelige Chromecast-enheder på netværket.
 * Bruger MediaRouter API til at finde Cast-understøttede enheder.
 */
class CastDeviceScanner(private val context: Context) {

    companion object {
        private const val TAG = "CastDeviceScanner"
        /**
         * The scan timer waits on this value twice, so a scan that nothing stops ends after 15000
         * + 15000 = 30000 ms.
         */
        private const val ACTIVE_SCAN_TIMEOUT_MS = 15000L // 15 sekunder aktiv Cast discovery
        /**
         * This value appears only in a log message. Changing it does not change how long a scan
         * runs, because the timer uses ACTIVE_SCAN_TIMEOUT_MS.
         */
        private const val MAX_SCAN_TIME_MS = 30000L // Maksimal scanningstid 30 sekunder
    }

    // MediaRouter for Cast enhedsopdagelse
    private var mediaRouter: MediaRouter? = null
    /**
     * This stays null until initialize() reaches the builder. While it or callback is null,
     * startScanning() registers nothing and sets the not-ready error.
     */
    private var mediaRouteSelector: MediaRouteSelector? = null
    /**
     * The same instance is added in startScanning() and removed in stopScanning(). MediaRouter
     * matches the removal by object identity, so the instance must not be replaced while it is
     * registered.
     */
    private var callback: CastDeviceCallback? = null
    
    // Timer job til at stoppe scanning
    private var scanTimeoutJob: Job? = null
    
    // State for tilgængelige Cast enheder
    private val _availableDevices = MutableStateFlow<List<CastDevice>>(emptyList())
    /**
     * Every update assigns a freshly built list rather than mutating one. Collectors get a new
     * value per rebuild unless the result equals the previous list, because StateFlow skips equal
     * values.
     */
    val availableDevices: StateFlow<List<CastDevice>> = _availableDevices.asStateFlow()
    
    // State for scanning status
    private val _isScanning = MutableStateFlow(false)
    /**
     * This is set once discovery is registered and cleared by stopScanning(). startScanning() uses
     * it to ignore repeat calls, and the timer checks it before ending the scan.
     */
    val isScanning: StateFlow<Boolean> = _isScanning.asStateFlow()
    
    // State for fejlmeddelelse
    private val _scanningError = MutableStateFlow<String?>(null)
    /**
     * Null means no error. It holds a StringManager message, or the raw exception text after a
     * failed initialize(). A new scan and cleanup() both reset it.
     */
    val scanningError: StateFlow<String?> = _scanningError.asStateFlow()
    
    // CoroutineScope til Cast operationer
    private val coroutineScope = CoroutineScope(Dispatchers.Main)


    /**
     * Selector construction, route filtering and every debug path all get
     * CastManager.CUSTOM_RECEIVER_ID from here. This keeps discovery and filtering on the same
     * control category.
     */
    private fun getCurrentReceiverID(): String {
        // Always use custom receiver for discovery to find devices that support our custom app
        val receiverId = CastManager.CUSTOM_RECEIVER_ID
        Log.d(TAG, "getCurrentReceiverID() - Bruger altid custom receiver: $receiverId")
        return receiverId
    }
    
    /**
     * Initialiserer Cast device scanneren og MediaRouteSelector.
     */
    fun initialize() {
        // Exceptions are reported through scanningError rather than thrown. Fields assigned before
        // the failure keep their new values. If a first call fails before callback is set, later
        // startScanning() calls report not ready.
        try {
            Log.d(TAG, "Initialiserer Cast device scanner...")

            mediaRouter = MediaRouter.getInstance(context)
            Log.d(TAG, "MediaRouter hentet: ${mediaRouter != null}")

            val receiverId = getCurrentReceiverID()
            Log.d(TAG, "Bruger receiver ID: $receiverId")

            // The selector matches only routes that support the custom receiver's category.
            // Discovery requested with it therefore targets devices that can run that receiver.
            mediaRouteSelector = MediaRouteSelector.Builder()
                .addControlCategory(CastMediaControlIntent.categoryForCast(receiverId))
                .build()

            callback = CastDeviceCallback()

            // Routes already known to the router are only counted here. They reach
            // availableDevices when a scan starts.
            Log.d(TAG, "Eksisterende MediaRouter routes: ${mediaRouter?.routes?.size ?: 0}")

            Log.d(TAG, "Cast device scanner initialiseret succesfuldt")

        } catch (e: Exception) {
            Log.e(TAG, "Fejl ved initialisering af Cast device scanner", e)
            // Unlike the other error values, this one is an untranslated string built from the
            // exception message.
            _scanningError.value = "Scanner initialization failed: ${e.message}"
        }
    }
    
    /**
     * Starter scanningen efter Cast enheder på netværket.
     */
    fun startScanning() {
        // A repeat call while scanning returns before the error reset and before the timer
        // restart. The running scan therefore keeps its original 30-second window.
        if (_isScanning.value) {
            Log.d(TAG, "Scanning er allerede i gang")
            return
        }
        
        // Reset tidligere fejl
        _scanningError.value = null
        
        // An exception during registration, the snapshot or the launch falls to the outer catch.
        // That catch clears isScanning so a later call is not blocked by the guard above.
        try {
            Log.d(TAG, "Starter Cast device scanning...")
            
            // Annuller tidligere timeout job hvis eksisterer
            scanTimeoutJob?.cancel()
            
            // Both the callback and the selector must exist, which means initialize() has run. If
            // either is missing, the matching run block sets the not-ready error and isScanning
            // stays false.
            callback?.let { cb ->
                mediaRouteSelector?.let { selector ->
                    mediaRouter?.addCallback(selector, cb, MediaRouter.CALLBACK_FLAG_REQUEST_DISCOVERY)
                    
                    // The flag is set before the snapshot and before the timer launch, so the
                    // timer's isScanning checks see an active scan.
                    _isScanning.value = true
                    
                    // Opdater liste med det samme efter scanning starter
                    updateDeviceListImmediately()
                    
                    // Log debug information for custom receiver scanning
                    Log.d(TAG, "Starting custom receiver scan - logging debug info...")
                    logCustomReceiverDebug()
                    
                    // The job is stored so stopScanning() can cancel it. Cancelling ends whichever
                    // delay is pending and skips the self-stop below.
                    scanTimeoutJob = coroutineScope.launch {
                        try {
                            // Fase 1: Aktiv scanning i 15 sekunder
                            Log.d(TAG, "Fase 1: Aktiv Cast discovery startet")
                            // Example: a scan started at t=0 reaches the check below at t=15000
                            // ms. If it is still marked active, it waits again and decides at
                            // t=30000 ms.
                            delay(ACTIVE_SCAN_TIMEOUT_MS)
                            
                            // Check om vi stadig scanner
                            if (!_isScanning.value) return@launch
                            
                            // Fase 2: Fortsæt scanning i yderligere 15 sekunder
                            Log.d(TAG, "Fortsætter Cast discovery - beholder enhedsliste")
                            delay(ACTIVE_SCAN_TIMEOUT_MS)
                            
                            // Stop scanning efter maksimal tid
                            if (_isScanning.value) {
                                Log.d(TAG, "Cast device scanning fuldført")
                                val deviceCount = _availableDevices.value.size
                                // The debug dump and the timeout error are produced only when
                                // 30000 ms passed with no matching device. A non-empty list ends
                                // the scan without an error.
                                if (deviceCount == 0) {
                                    Log.w(TAG, "Ingen Cast-enheder fundet efter $MAX_SCAN_TIME_MS ms")
                                    logCustomReceiverDebug()
                                    _scanningError.value = StringManager.getString("scanning_timeout_error")
                                } else {
                                    Log.d(TAG, "Cast scanning fuldført - fundet $deviceCount enheder")
                                }
                                // stopScanning() cancels scanTimeoutJob, which is this coroutine.
                                // Nothing suspends afterwards, so the coroutine simply completes.
                                stopScanning()
                            }
                        } catch (e: CancellationException) {
                            // A stopped scan's timer ends here; a scan started since is left running.
                            throw e
                        } catch (e: Exception) {
                            // A non-cancellation failure stops discovery and publishes an error
                            // only while the scan is still marked active. A timer that fails after
                            // its scan ended changes nothing.
                            Log.e(TAG, "Fejl under scanning timeout", e)
                            if (_isScanning.value) {
                                stopScanning()
                                _scanningError.value = StringManager.getString("cast_scanning_error", e.message ?: "Unknown error")
                            }
                        }
                    }
                    
                    Log.d(TAG, "Cast device scanning startet (aktiv: ${ACTIVE_SCAN_TIMEOUT_MS}ms, passiv: ${ACTIVE_SCAN_TIMEOUT_MS}ms)")
                } ?: run {
                    Log.e(TAG, "MediaRouteSelector er null - kan ikke starte scanning")
                    _scanningError.value = StringManager.getString("cast_system_not_ready_error")
                }
            } ?: run {
                Log.e(TAG, "Callback er null - kan ikke starte scanning")
                _scanningError.value = StringManager.getString("cast_system_not_ready_error")
            }
            
        } catch (e: Exception) {
            Log.e(TAG, "Fejl ved start af Cast device scanning", e)
            _isScanning.value = false
            _scanningError.value = StringManager.getString("cast_scanning_error", e.message ?: "Unknown error")
        }
    }
    
    /**
     * Stopper scanningen efter Cast enheder.
     */
    fun stopScanning() {
        try {
            // Annuller timeout job
            scanTimeoutJob?.cancel()
            // Clearing the field means later cancels in cleanup() or startScanning() find no stale
            // job.
            scanTimeoutJob = null

            // isScanning is cleared only inside this block on the normal path. Without a callback,
            // the flag is left as it was.
            callback?.let { cb ->
                mediaRouter?.removeCallback(cb)
                _isScanning.value = false
                Log.d(TAG, "Cast device scanning stoppet")
            }

        } catch (e: Exception) {
            Log.e(TAG, "Fejl ved stop af Cast device scanning", e)
            // On failure the flag is still forced false, so startScanning()'s already-scanning
            // guard cannot block a retry.
            _isScanning.value = false
        }
    }
    
    /**
     * Ryd ressourcer og stop scanning.
     */
    fun cleanup() {
        // Beyond stopScanning(), this empties the device list and clears the error. It keeps
        // mediaRouter, the selector and the callback, so startScanning() can run again without
        // initialize().
        try {
            stopScanning()
            _availableDevices.value = emptyList()
            _scanningError.value = null

            // Ryd timeout job
            scanTimeoutJob?.cancel()

            Log.d(TAG, "CastDeviceScanner cleanup fuldført")
        } catch (e: Exception) {
            Log.e(TAG, "Fejl ved cleanup af CastDeviceScanner", e)
        }
    }
    
    /**
     * Reset scanneren: ryd op og initialiser igen.
     */
    fun resetScanner() {
        // The function returns at once. The work is queued on the main dispatcher, so anything the
        // caller does right after this call runs before cleanup() does.
        Log.d(TAG, "Resetter CastDeviceScanner...")
        
        // Cleanup og reinitialiser
        coroutineScope.launch {
            // cleanup() must come first. initialize() replaces the callback field, and the old
            // callback has to be removed while the field still refers to it.
            try {
                cleanup()
                
                // Lille delay før geninitialisering
                delay(1000)
                
                // Geninitialiser
                initialize()
                
                Log.d(TAG, "CastDeviceScanner reset fuldført")
                
            } catch (e: Exception) {
                Log.e(TAG, "Fejl ved reset af CastDeviceScanner", e)
            }
        }
    }
    
    /**
     * Opdaterer enhedslisten øjeblikkeligt med eksisterende routes.
     */
    private fun updateDeviceListImmediately() {
        // This loads routes the router already knew before registration, so earlier-discovered
        // devices appear without waiting for a route event. Its filter matches updateDeviceList()
        // but without the detailed logging.
        try {
            val routes = mediaRouter?.routes ?: emptyList()
            val newDevices = mutableListOf<CastDevice>()
            
            Log.d(TAG, "Scanner eksisterende routes øjeblikkeligt (${routes.size} routes)")
            
            routes.forEach { route ->
                try {
                    // Check om route understøtter aktuelle Cast receiver
                    if (route.supportsControlCategory(CastMediaControlIntent.categoryForCast(getCurrentReceiverID()))) {
                        // A route is kept only if it supports the custom category, has CastDevice
                        // data in its extras, and is not named Default Route. Example: routes A
                        // (supported, Living Room), B (supported, Default Route) and C
                        // (unsupported) give [Living Room].
                        val castDevice = CastDevice.getFromBundle(route.extras)
                        if (castDevice != null && castDevice.friendlyName != "Default Route") {
                            newDevices.add(castDevice)
                            Log.d(TAG, "Fundet eksisterende Cast-enhed: ${castDevice.friendlyName} (${castDevice.modelName})")
                        }
                    }
                } catch (e: Exception) {
                    // A failing route is logged and skipped, so one unreadable route does not
                    // discard the rest of the list.
                    Log.w(TAG, "Fejl ved behandling af route: ${route.name}", e)
                }
            }
            
            // The list is replaced, not merged, so devices no longer among the routes disappear. A
            // failure in the outer try leaves the previous list in place.
            _availableDevices.value = newDevices
            Log.d(TAG, "Øjeblikkelig scanning fuldført: ${newDevices.size} enheder fundet")
            
        } catch (e: Exception) {
            Log.e(TAG, "Fejl ved øjeblikkelig scanning af enheder", e)
        }
    }
    
    /**
     * Henter en specifik device baseret på deviceId.
     * @param deviceId Unikt device ID
     * @return CastDevice eller null hvis ikke fundet
     */
    fun getDeviceById(deviceId: String): CastDevice? {
        // This searches only the last published list. It returns null for devices no scan has
        // reported yet, and after cleanup() emptied the list.
        return _availableDevices.value.find { it.deviceId == deviceId }
    }
    

    
    /**
     * Henter en enhed baseret på friendly name.
     * @param deviceName Enhedsnavn
     * @return CastDevice eller null hvis ikke fundet
     */
    fun getDeviceByName(deviceName: String): CastDevice? {
        // If several devices share a friendly name, the first one in list order is returned.
        return _availableDevices.value.find { it.friendlyName == deviceName }
    }
    
    /**
     * Henter antallet af tilgængelige enheder.
     * @return Antal fundne enheder
     */
    fun getDeviceCount(): Int {
        // This counts the last published list; it does not query the routes again.
        return _availableDevices.value.size
    }
    
    /**
     * Debug metode til at printe scanner state.
     */
    fun debugScannerState(): String {
        // The report uses the current fields plus a live read of the router's routes. Unlike the
        // device list, it includes routes without custom receiver support, each with its support
        // flag.
        return buildString {
            appendLine("=== CastDeviceScanner Debug Info ===")
            appendLine("IsScanning: ${_isScanning.value}")
            appendLine("Available Devices: ${_availableDevices.value.size}")
            appendLine("Scanning Error: ${_scanningError.value}")
            appendLine("MediaRouter: ${mediaRouter != null}")
            appendLine("MediaRouteSelector: ${mediaRouteSelector != null}")
            appendLine("Callback: ${callback != null}")
            
            val currentReceiverId = getCurrentReceiverID()
            appendLine("Current Receiver ID: $currentReceiverId")
            
            // Print alle routes
            val routes = mediaRouter?.routes ?: emptyList()
            appendLine("Total Routes: ${routes.size}")
            routes.forEachIndexed { index, route ->
                appendLine("Route $index: ${route.name} (ID: ${route.id})")
                appendLine("  Categories: ${route.controlFilters}")
                appendLine("  Selected: ${route.isSelected}")
                appendLine("  Enabled: ${route.isEnabled}")
                
                // Check for specific receiver support
                appendLine("  Supports Current Receiver ($currentReceiverId): ${route.supportsControlCategory(CastMediaControlIntent.categoryForCast(currentReceiverId))}")
                
                // Vis device info hvis tilgængelig
                try {
                    // Device data is read per route inside try, so an unreadable bundle produces
                    // an error line instead of aborting the report.
                    val castDevice = CastDevice.getFromBundle(route.extras)
                    if (castDevice != null) {
                        appendLine("  Cast Device: ${castDevice.friendlyName} (${castDevice.modelName})")
                        appendLine("  Device ID: ${castDevice.deviceId}")
                        appendLine("  Device IP: ${castDevice.ipAddress}")
                        appendLine("  Device Version: ${castDevice.deviceVersion}")
                    } else {
                        appendLine("  No Cast Device data")
                    }
                } catch (e: Exception) {
                    appendLine("  Error reading Cast Device: ${e.message}")
                }
            }
            
            appendLine("=== End Debug Info ===")
        }
    }
    
    /**
     * Specialized debug method for custom receiver discovery issues.
     */
    fun logCustomReceiverDebug() {
        // Output goes only to the log. startScanning() calls this when discovery starts, and the
        // timer calls it again when a 30-second scan finds no device.
        val receiverId = getCurrentReceiverID()
        
        Log.d(TAG, "=== CUSTOM RECEIVER DEBUG ===")
        Log.d(TAG, "Custom receiver scanning debug information:")
        Log.d(TAG, "✅ Receiver ID (altid custom): $receiverId")
        
        try {
            // Check available routes
            val routes = mediaRouter?.routes ?: emptyList()
            Log.d(TAG, "Total available routes: ${routes.size}")
            
            var customReceiverFound = false
            
            routes.forEachIndexed { index, route ->
                val supportsCustom = route.supportsControlCategory(CastMediaControlIntent.categoryForCast(receiverId))
                // Checking the default media receiver next to the custom one shows which routes
                // are Cast devices at all but cannot run the custom receiver.
                val supportsStandard = route.supportsControlCategory(CastMediaControlIntent.categoryForCast(CastMediaControlIntent.DEFAULT_MEDIA_RECEIVER_APPLICATION_ID))
                
                Log.d(TAG, "Route $index (${route.name}):")
                Log.d(TAG, "  Supports Custom ($receiverId): $supportsCustom")
                Log.d(TAG, "  Supports Standard (CC1AD845): $supportsStandard")
                
                if (supportsCustom) {
                    try {
                        val castDevice = CastDevice.getFromBundle(route.extras)
                        if (castDevice != null) {
                            Log.d(TAG, "  ✓ Cast device found: ${castDevice.friendlyName}")
                            Log.d(TAG, "    Model: ${castDevice.modelName}")
                            Log.d(TAG, "    Firmware: ${castDevice.deviceVersion}")
                        }
                    } catch (e: Exception) {
                        Log.w(TAG, "  ✗ Error reading device info: ${e.message}")
                    }
                    // The flag is set even if reading device info throws. Category support alone
                    // decides the verdict below.
                    customReceiverFound = true
                }
            }
            
            if (!customReceiverFound) {
                Log.w(TAG, "⚠️  NO CUSTOM RECEIVER SUPPORT FOUND!")
                Log.w(TAG, "Possible causes:")
                Log.w(TAG, "- Cast devices don't support custom receivers (too old firmware)")
                Log.w(TAG, "- Custom receiver app not properly published in Cast Developer Console")
                Log.w(TAG, "- Network connectivity issues")
                Log.w(TAG, "- Cast devices need to refresh their app list")
            } else {
                Log.d(TAG, "✅ Custom receiver support detected on network")
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error in custom receiver debug: ${e.message}", e)
        }
        
        Log.d(TAG, "=== END CUSTOM RECEIVER DEBUG ===")
    }
    
    /**
     * Custom callback til at håndtere Cast device events.
     */
    private inner class CastDeviceCallback : MediaRouter.Callback() {

        /**
         * Added, removed and changed events each trigger a full rebuild from mediaRouter.routes.
         * The route passed in is only logged.
         */
        override fun onRouteAdded(router: MediaRouter, route: MediaRouter.RouteInfo) {
            super.onRouteAdded(router, route)
            Log.d(TAG, "Cast route tilføjet: ${route.name} (ID: ${route.id})")
            Log.d(TAG, "Route categories: ${route.controlFilters}")
            updateDeviceList()
        }

        override fun onRouteRemoved(router: MediaRouter, route: MediaRouter.RouteInfo) {
            super.onRouteRemoved(router, route)
            Log.d(TAG, "Cast route fjernet: ${route.name} (ID: ${route.id})")
            updateDeviceList()
        }

        override fun onRouteChanged(router: MediaRouter, route: MediaRouter.RouteInfo) {
            super.onRouteChanged(router, route)
            Log.d(TAG, "Cast route ændret: ${route.name} (ID: ${route.id})")
            updateDeviceList()
        }

        /**
         * Selection changes are only logged and leave the device list as it is.
         */
        override fun onRouteSelected(router: MediaRouter, route: MediaRouter.RouteInfo) {
            super.onRouteSelected(router, route)
            Log.d(TAG, "Cast route valgt: ${route.name}")
        }

        override fun onRouteUnselected(router: MediaRouter, route: MediaRouter.RouteInfo) {
            super.onRouteUnselected(router, route)
            Log.d(TAG, "Cast route fravalgt: ${route.name}")
        }

        /**
         * Opdaterer listen over tilgængelige Cast enheder.
         */
        private fun updateDeviceList() {
            // The rebuild reads the outer mediaRouter field, not the router argument of the event.
            // A route with the category but no Cast data, or named Default Route, is logged and
            // dropped.
            try {
                val routes = mediaRouter?.routes ?: emptyList()
                val newDevices = mutableListOf<CastDevice>()
                
                // Use the current receiver ID for filtering
                val currentReceiverId = getCurrentReceiverID()
                
                Log.d(TAG, "=== UPDATE DEVICE LIST ===")
                Log.d(TAG, "Total routes: ${routes.size}")
                Log.d(TAG, "Scanning for receiver ID: $currentReceiverId")
                
                routes.forEachIndexed { index, route ->
                    Log.d(TAG, "Route $index: ${route.name}")
                    Log.d(TAG, "  ID: ${route.id}")
                    Log.d(TAG, "  Selected: ${route.isSelected}")
                    Log.d(TAG, "  Enabled: ${route.isEnabled}")
                    Log.d(TAG, "  Categories: ${route.controlFilters}")
                    
                    // Brug den konfigurerede receiver ID
                    val supportsCurrentReceiver = route.supportsControlCategory(CastMediaControlIntent.categoryForCast(currentReceiverId))
                    Log.d(TAG, "  Supports receiver $currentReceiverId: $supportsCurrentReceiver")
                    
                    if (supportsCurrentReceiver) {
                        try {
                            val castDevice = CastDevice.getFromBundle(route.extras)
                            if (castDevice != null) {
                                Log.d(TAG, "  Cast Device: ${castDevice.friendlyName}")
                                Log.d(TAG, "    Model: ${castDevice.modelName}")
                                Log.d(TAG, "    Device ID: ${castDevice.deviceId}")
                                Log.d(TAG, "    IP: ${castDevice.ipAddress}")
                                Log.d(TAG, "    Version: ${castDevice.deviceVersion}")
                                
                                // Filtrer Default Route fra
                                if (castDevice.friendlyName != "Default Route") {
                                    newDevices.add(castDevice)
                                    Log.d(TAG, "  ✓ Tilføjet til Cast device liste")
                                } else {
                                    Log.d(TAG, "  ✗ Ignoreret (Default Route)")
                                }
                            } else {
                                Log.d(TAG, "  ✗ Ingen Cast device data i route")
                            }
                        } catch (e: Exception) {
                            Log.w(TAG, "  ✗ Fejl ved læsning af Cast device fra route", e)
                        }
                    } else {
                        Log.d(TAG, "  ✗ Route understøtter ikke target receiver")
                        // Ekstraher debug information for ikke-understøttede routes
                        try {
                            // For a rejected route, every control filter it offers is logged,
                            // showing which categories the device supports instead.
                            route.controlFilters.forEach { filter ->
                                Log.d(TAG, "    Supports category: $filter")
                            }
                        } catch (e: Exception) {
                            Log.w(TAG, "    Kunne ikke læse categories", e)
                        }
                    }
                }
                
                // As in updateDeviceListImmediately(), the new list replaces the old one. An
                // exception before this point leaves the previous list published.
                _availableDevices.value = newDevices
                Log.d(TAG, "=== DEVICE LIST UPDATE DONE ===")
                Log.d(TAG, "Found ${newDevices.size} Cast devices for receiver $currentReceiverId")
            } catch (e: Exception) {
                Log.e(TAG, "Fejl ved opdatering af enhedsliste", e)
            }
        }
    }
}
