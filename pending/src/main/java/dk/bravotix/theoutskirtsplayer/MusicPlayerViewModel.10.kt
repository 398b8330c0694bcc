package dk.bravotix.theoutskirtsplayer

import android.app.Application
import android.content.Intent
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.google.android.gms.cast.CastDevice
import dk.bravotix.theoutskirtsplayer.cast.CastDeviceScanner
import dk.bravotix.theoutskirtsplayer.cast.CastManager
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.yield

/**
 * Holds Cast connection state for the player; _isCastConnected gates disconnect, play-stop
 * recording and recasting.
 */
class MusicPlayerViewModel(application: Application) : AndroidViewModel(application) {
    
    // Cast integration
    private var castManager: CastManager? = null
    private var castDeviceScanner: CastDeviceScanner? = null
    internal val _connectedCastDevice = MutableStateFlow<CastDevice?>(null)
    internal val _isCastConnected = MutableStateFlow(false)
    
    private val _showCastDialog = MutableStateFlow(false)
    
    // Track cast play start time for duration calculation
    internal var castPlayStartTime: Long = 0L
    
    internal val _castScanningError = MutableStateFlow<String?>(null)
    
    // --- Cast API ---
    fun openCastDialog() {
        _showCastDialog.value = true
        
        // Genstart ikke cast system, brug eksisterende
        _castScanningError.value = null
        
        // Tjek om cast system er klar før scanning
        if (castManager != null && castManager!!.isCastReady()) {
            Log.d("MusicPlayerViewModel", "Cast system klar - starter scanning øjeblikkeligt")
            startCastDeviceScan()
        } else {
            Log.w("MusicPlayerViewModel", "Cast system ikke klar - venter med scanning")
            
            // Start scanning med retry
            viewModelScope.launch {
                // Waits 1s, 2s, then 3s (6s in all) before the final check, in case the Cast
                // system becomes ready after the dialog opens.
                var retryCount = 0
                val maxRetries = 3
                
                while (retryCount < maxRetries) {
                    kotlinx.coroutines.delay(1000L * (retryCount + 1)) // 1s, 2s, 3s
                    
                    // Rechecks the dialog flag each round, so closing the dialog while waiting
                    // stops the scan from starting late.
                    if (_showCastDialog.value && getCastManager()?.isCastReady() == true) {
                        Log.d("MusicPlayerViewModel", "Cast system klar efter ${retryCount + 1} forsøg - starter scanning")
                        startCastDeviceScan()
                        return@launch
                    }
                    retryCount++
                }
                
                // The error is set only if the dialog is still open, so a closed dialog never gets
                // a stale error.
                if (_showCastDialog.value && getCastManager()?.isCastReady() != true) {
                    Log.e("MusicPlayerViewModel", "Cast system ikke klar efter $maxRetries forsøg")
                    _castScanningError.value = "Cast system not ready after multiple attempts"
                }
            }
        }
    }
    
    fun closeCastDialog() {
        _showCastDialog.value = false
        // Stop cast device scan
        stopCastDeviceScan()
    }
    
    fun startCastDeviceScan() {
        // Tjek at cast system er klar før scanning
        if (castManager == null || !castManager!!.isCastReady()) {
            // Returns quietly because openCastDialog retries on its own; only that retry sets an
            // error for the user.
            Log.w("MusicPlayerViewModel", "Cast system ikke klar for scanning")
            // Ingen error visning
            return
        }
        
        try {
            castDeviceScanner?.startScanning()
        } catch (e: Exception) {
            Log.e("MusicPlayerViewModel", "Fejl ved start af Cast device scan", e)
            // Ingen error visning
        }
    }
    
    fun stopCastDeviceScan() {
        try {
            castDeviceScanner?.stopScanning()
        } catch (e: Exception) {
            Log.e("MusicPlayerViewModel", "Fejl ved stop af Cast device scan", e)
        }
    }
    
    // Reset Cast systemet
    fun resetCastSystem() {
        Log.d("MusicPlayerViewModel", "Resetter Cast system...")
        
        // Launch i coroutine
        viewModelScope.launch {
            // Stops scanning before the Cast system and scanner are reset, so no scan runs during
            // the reset.
            try {
                // Stop al aktivitet først
                stopCastDeviceScan()
                
                // Reset Cast system
                getCastManager()?.resetCastSystem()
                
                // Reset scanner
                castDeviceScanner?.resetScanner()
                
                Log.d("MusicPlayerViewModel", "Cast system reset fuldført")
                
            } catch (e: Exception) {
                Log.e("MusicPlayerViewModel", "Fejl ved reset af Cast system", e)
            }
        }
    }
    
    fun connectToCastDevice(device: CastDevice, currentLocalPosition: Long = 0L) {
        viewModelScope.launch {
            // Lets the caller return before the connect work starts.
            yield()
            // Forbind til cast-enhed og vent på at Cast connection er stabil
            castManager?.connectToCastDevice(device)
            _connectedCastDevice.value = device
            _isCastConnected.value = true
            castLoadedUrl = null

            if (device != null) {
                // Indiker ny Cast session
                _isCastConnected.value = true

                Log.d("CastFlow", "Waiting for connectionStable before loadCurrentSongOnCast()")
                // Lyt til connectionStable en gang og preload aktuel sang
                val currentSong = getCurrentSong()
                // first { it } suspends until connectionStable emits true, so the preload runs
                // once the session can take media.
                castManager?.connectionStable
                    ?.first { it }
                    ?.let {
                        Log.d("CastFlow", "connectionStable true -> preload current song")
                        castManager?.preloadSpecificSong(currentSong)
                    }
            }
            
            Log.d("MusicPlayerViewModel", "Forbundet til Cast-enhed: ${device.getFriendlyName()}")
            if (device != null) {
                // Starts the sessionEnded collector only if none is running, so reconnecting
                // doesn't stack up duplicate handlers.
                if (castEventsJob == null || castEventsJob?.isActive != true) {
                    castEventsJob = viewModelScope.launch {
                        castManager!!.sessionEnded.collect { cid ->
                            try {
                                // Skipped when already disconnected, so ending the session
                                // ourselves doesn't run disconnectFromCast twice.
                                if (_isCastConnected.value) {
                                    disconnectFromCast()
                                }
                            } catch (e: Exception) {
                                Log.e("MusicPlayerViewModel", "Fejl på sessionEnded handler", e)
                            }
                        }
                    }
                }
                // Vent lidt længere for at sikre at cast er helt klar
                kotlinx.coroutines.delay(2000L)
                
                // Set castPlayStartTime for duration tracking
                castPlayStartTime = System.currentTimeMillis()
                // Set after the 2s wait; disconnectFromCast records a play stop only when this is
                // above zero.
                Log.d("MusicPlayerViewModel", "Set Cast play start time: $castPlayStartTime")
                
                // Preload current song on cast
                getCastManager()?.preloadSpecificSong(getSongList()[getCurrentSongIndex()])
            }
        }
        // Don't stop cast device scan yet - wait until playback starts successfully
    }
    
    fun disconnectFromCast() {
        try {
            // Gem information om aktuel cast-sang og position før afbrydelse
            val currentCastSong = if (_isCastConnected.value && castManager != null) {
                // Reads the song and position before castManager.disconnectFromCast, while the
                // Cast queue can still be read.
                val songIndex = castManager!!.getCurrentSongIndex()
                // A negative or too-large index yields no song, so local playback is not resumed.
                if (songIndex >= 0 && songIndex < castManager!!.getSongQueue().size) {
                    castManager!!.getSongQueue()[songIndex]
                } else null
            } else null
            
            val castPosition = if (_isCastConnected.value && castManager != null) {
                castManager!!.getCurrentPosition().value
            } else 0L
            
            // Record cast play stop before disconnecting
            if (_isCastConnected.value && castPlayStartTime > 0) {
                // Skipped while castPlayStartTime is still 0, e.g. a disconnect during the 2s wait
                // after connecting.
                recordCastPlayStop()
            }
            
            castManager?.disconnectFromCast()
            _connectedCastDevice.value = null
            _isCastConnected.value = false
            
            Log.d("MusicPlayerViewModel", "Afbrudt fra Cast-enhed")
            
            // Resume local playback of the cast song at the same position
            if (currentCastSong != null) {
                Log.d("MusicPlayerViewModel", "Resuming local playback: ${currentCastSong.name} at ${castPosition}ms")
                
                viewModelScope.launch {
                    try {
                        // Først sørg for at sangen er i den aktuelle playlist
                        val currentPlaylist = getSortedSongs().value
                        // Matched by url, because the song taken from the Cast queue need not be
                        // the same object as the playlist entry.
                        val songExists = currentPlaylist.any { it.url == currentCastSong.url }
                        
                        if (songExists) {
                            // Sangen eksisterer - spil den
                            setCurrentSong(currentCastSong)
                            
                            // Vent lidt for, at sangen er loadet
                            kotlinx.coroutines.delay(500)
                            if (castPosition > 0) {
                                seekTo(castPosition)
                            }
                            
                            Log.d("MusicPlayerViewModel", "Successfully resumed: ${currentCastSong.name} at ${castPosition}ms")
                        } else {
                            Log.w("MusicPlayerViewModel", "Cast song no longer exists in current playlist: ${currentCastSong.name}")
                            
                            // Fallback: Spil første sang i aktuel playlist
                            val firstSong = currentPlaylist.firstOrNull()
                            if (firstSong != null) {
                                setCurrentSong(firstSong)
                                Log.d("MusicPlayerViewModel", "Fallback: resumed with first song: ${firstSong.name}")
                            }
                        }
                    } catch (e: Exception) {
                        Log.e("MusicPlayerViewModel", "Failed to resume local playback", e)
                    }
                }
            } else {
                Log.d("MusicPlayerViewModel", "No Cast song to resume - disconnect completed")
            }
        } catch (e: Exception) {
            Log.e("MusicPlayerViewModel", "Fejl ved afbrydelse af Cast", e)
        }
    }
    
    // Function to disconnect from cast and close the app
    fun closeApp() {
        Log.d("MusicPlayerViewModel", "Lukker app - stopper casting og service")
        
        // Stop casting if connected
        if (_isCastConnected.value) {
            Log.d("MusicPlayerViewModel", "Stopper casting før app lukning")
            // Ends the Cast session first so the cast play stop is recorded before the service is
            // told to close.
            disconnectFromCast()
        }
        
        // Send close action til service
        val intent = Intent(getApplication<android.app.Application>(), MusicPlayerService::class.java)
        intent.action = "dk.bravotix.theoutskirtsplayer.action.CLOSE_APP"
        getApplication<android.app.Application>().startService(intent)
    }
    
    // Recast the given song to the connected cast device
    private fun castCurrentSongToCast(song: Song, currentLocalPosition: Long = 0L) {
        // Does nothing unless a Cast session is connected.
        if (!_isCastConnected.value) return
        
        viewModelScope.launch {
            try {
                // Preloads the song before the queue is cleared, keeping only that song.
                castQueueManager.preload(song)
                castQueueManager.clearAndPreserve(song)

                updateCastRepeatMode()
                
                // Start cast position tracking if playing
                if (_isPlaying.value) {
                    // Position tracking starts only while playing.
                    startCastPositionTracking()
                }
                Log.d("MusicPlayerViewModel", "Song casted successfully to Cast: ${song.name}")
                
            } catch (e: Exception) {
                Log.e("MusicPlayerViewModel", "Failed to start casting: ${song.name}", e)
            }
        }
    }
 
}
