package dk.bravotix.theoutskirtsplayer

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import dk.bravotix.theoutskirtsplayer.cast.CastDeviceScanner
import dk.bravotix.theoutskirtsplayer.cast.CastManager
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

// Cast setup: creates the cast manager and the device scanner, then starts coroutines that
// collect their state flows.
class MusicPlayerViewModel(application: Application) : AndroidViewModel(application) {

    var castManager: CastManager? = null
        private set

    // Cast Scanner for lokal netwok enhed (local discovery)
    private var castDeviceScanner: CastDeviceScanner? = null

    val currentPosition: StateFlow<Long>

    val isWifiConnected: StateFlow<Boolean>

    private fun initializeCast() {
        try {
            // If this constructor throws, the catch below leaves castManager null and no scanner
            // is created; every later ?. chain then yields null and that coroutine ends without
            // collecting.
            castManager = CastManager(getApplication())
            castDeviceScanner = CastDeviceScanner(getApplication())

            // The scanner is initialized before its flows are collected below.
            castDeviceScanner?.initialize()

            // Observer Cast State
            viewModelScope.launch {
                // collect suspends until the flow completes, so each flow gets its own coroutine;
                // one shared coroutine would never reach the second collect. viewModelScope runs
                // on the main dispatcher, so these read-copy-assign updates to _uiState run one at
                // a time there.
                castManager?.isConnected?.collect { connected ->
                    _uiState.value = _uiState.value.copy(isCastConnected = connected)
                }
            }

            // Observer Cast Device Name
            viewModelScope.launch {
                castManager?.connectedDeviceName?.collect { name ->
                    Log.d("MusicPlayerViewModel", "Cast-enhed: $name")
                }
            }

            // Obeserver Cast Devices
            viewModelScope.launch {
                castDeviceScanner?.availableDevices?.collect { devices ->
                    _uiState.value = _uiState.value.copy(availableCastDevices = devices)
                }
            }

            // Observer scanning state
            viewModelScope.launch {
                castDeviceScanner?.isScanning?.collect { isScanning ->
                    _uiState.value = _uiState.value.copy(isScanningCast = isScanning)
                }
            }

            // Observer initiliazed state
            viewModelScope.launch {
                castManager?.isInitialized?.collect { isInitialized ->
                    _uiState.value = _uiState.value.copy(isCastInitialized = isInitialized)
                }
            }

            // Observer initializing state
            viewModelScope.launch {
                castManager?.isInitializing?.collect { isInitializing ->
                    _uiState.value = _uiState.value.copy(isCastInitializing = isInitializing)
                }
            }

            // Observer scanning errors
            viewModelScope.launch {
                castDeviceScanner?.scanningError?.collect { error ->
                    _uiState.value = _uiState.value.copy(castScanningError = error)
                }
            }

            // Observer initizlization errors
            viewModelScope.launch {
                castManager?.initializationError?.collect { error ->
                    _uiState.value = _uiState.value.copy(castInitializationError = error)
                }
            }

            // Observér network connection
            viewModelScope.launch {
                castManager?.isWifiConnected?.collect { connected ->
                    Log.d("MusicPlayerViewModel", "Wi-Fi tilsluttet: $connected")
                    _uiState.value = _uiState.value.copy(isWifiConnected = connected)
                }
            }

            // Observer afspilningsposition fra Cast
            viewModelScope.launch {
                // Position is written only while CAST is the source, so cast updates don't
                // overwrite the position of another source.
                castManager?.currentPosition?.collect { position ->
                    if (currentSource == PlaybackSource.CAST) {
                        _uiState.value = _uiState.value.copy(currentPosition = position)
                    }
                }
            }

            viewModelScope.launch {
                // Same rule as position: duration from the cast session applies only while CAST is
                // the source.
                castManager?.duration?.collect { duration ->
                    if (currentSource == PlaybackSource.CAST) {
                        _uiState.value = _uiState.value.copy(duration = duration)
                    }
                }
            }

            viewModelScope.launch {
                // Only true triggers the handler; false emissions are ignored.
                castManager?.mediaEnded?.collect { ended ->
                    if (ended) {
                        handleRemoteMediaEnded()
                    }
                }
            }

            // Placeholder: afspilning anmodet fra Cast
            viewModelScope.launch {
                // The request flags below act only on true, like mediaEnded.
                castManager?.placeholderPlayRequested?.collect { requested ->
                    if (requested) {
                        handlePlaceholderPlayRequested()
                    }
                }
            }

            // Placeholder: next track
            viewModelScope.launch {
                castManager?.skipNextRequested?.collect { requested ->
                    if (requested) {
                        handleCastSkipToNext()
                    }
                }
            }

            // Placeholder: previous track
            viewModelScope.launch {
                castManager?.skipPreviousRequested?.collect { requested ->
                    if (requested) {
                        handleCastSkipToPrevious()
                    }
                }
            }

            // Placeholder: næste sang som fallback
            viewModelScope.launch {
                castManager?.fallbackNextSongRequested?.collect { requested ->
                    if (requested) {
                        handleFallbackNextSongRequested()
                    }
                }
            }

            // Reached once both objects are built and initialize() returns. Exceptions thrown
            // later inside the launched coroutines are not caught here.
            Log.d("MusicPlayerViewModel", "Cast initialiseret")
        } catch (e: Exception) {
            Log.e("MusicPlayerViewModel", "Fejl ved initialisering af Cast", e)
        }
    }
}
