/*
 * Copies Cast connection changes into the view model and hands playback between the phone and the
 * Cast device. It writes the view model's underscore state fields directly and reaches
 * MusicPlayerService only through startService intents. The service therefore acts asynchronously,
 * after emit may already have returned.
 */
package dk.bravotix.theoutskirtsplayer

import android.app.Application
import android.content.Intent
import android.util.Log
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

/**
 * Collector for Cast forbindelsesstatus
 */
class ViewModelCastConnectionCollector(
    private val viewModel: MusicPlayerViewModel
) : FlowCollector<Boolean> {

    /**
     * Runs on every change in connection state. On connect, local playback is paused and the
     * current song is handed to Cast at its saved local position. On disconnect, local playback
     * resumes from the last Cast position.
     */
    override suspend fun emit(isConnected: Boolean) {
        // Written first, so the UI and anything reading isCastConnected later in this call already
        // see the new state.
        viewModel._isCastConnected.value = isConnected
        if (isConnected) {
            Log.d("MusicPlayerViewModel", "Cast tilsluttet")
            // Når Cast forbinder, stop lokal afspilning og start Cast
            if (viewModel._isPlaying.value) {
                // Brug service til at pause lokal afspilning
                val intent = Intent(viewModel.getApplication<Application>(), MusicPlayerService::class.java).apply {
                    action = "dk.bravotix.theoutskirtsplayer.action.PAUSE"
                }
                // The pause intent is sent only when local playback is running.
                viewModel.getApplication<Application>().startService(intent)
            }

            // Cast nuværende sang
            val currentSongValue = viewModel._currentSong.value
            // With no current song, the Cast device gets the placeholder media instead.
            if (currentSongValue != null) {
                // Brug den gemte lokale position
                // Uses the position saved before casting rather than _currentPosition, which
                // reports Cast positions once connected.
                viewModel.castCurrentSongToCast(currentSongValue, viewModel.localPositionBeforeCast)

                // Opdater Cast playlist for at inkludere nuværende sang
                val currentPlaylist = viewModel.songs.value
                // Songs are matched by URL, not by identity. For example, with songs [A, B, C] and
                // B current, the index is 1 and the queue is sent starting at B.
                val songIndex = currentPlaylist.indexOfFirst { it.url == currentSongValue.url }
                // If the current song is missing from songs (index -1), the Cast queue is left
                // unchanged.
                if (songIndex != -1) {
                    viewModel.castManager?.updateSongQueue(currentPlaylist, songIndex)
                }
            } else {
                // Ingen sang valgt - vis bare placeholder på Cast
                Log.d("MusicPlayerViewModel", "Ingen sang valgt - viser placeholder på Cast")
                // Indlæs placeholder til Cast receiver
                viewModel.viewModelScope.launch {
                    // Launched in viewModelScope, so emit returns without waiting for the
                    // placeholder to load. If castManager is null, nothing is loaded.
                    viewModel.castManager?.loadPlaceholderMedia()
                }
            }
        } else {
            // The disconnect path records any open Cast play time before the device is cleared.
            // That way the recording still sees the session state.
            Log.d("MusicPlayerViewModel", "Cast afbrudt")

            // Registrer Cast afspilningstid hvis vi stopper nu
            if (viewModel.castPlayStartTime > 0L) {
                // A castPlayStartTime above zero marks a Cast play session whose time has not yet
                // been recorded.
                viewModel.recordCastPlayStop()
            }
            
            // Ryd Cast enheden når forbindelsen afbrydes
            viewModel._connectedCastDevice.value = null

            // Når Cast afbrydes, genoptag lokal afspilning fra samme position
            if (viewModel.castManager?.isPlaying?.value == true && viewModel._currentSong.value != null) {
                // Reached only when the Cast device was playing at disconnect and a song is
                // selected. A paused Cast session leaves local playback stopped.
                Log.d("MusicPlayerViewModel", "Genoptager lokal afspilning efter Cast afbrydelse")
                // Hent nuværende Cast position
                val currentCastPosition = viewModel._currentPosition.value
                // Read before the PLAY intent goes out, so it still holds the position last
                // reported while casting, in ms.
                Log.d("MusicPlayerViewModel", "Nuværende Cast position: ${currentCastPosition} ms")

                // Start lokal afspilning med samme position
                val intent = Intent(viewModel.getApplication<Application>(), MusicPlayerService::class.java).apply {
                    action = "dk.bravotix.theoutskirtsplayer.action.PLAY"
                    // The PLAY intent carries the song URL, the title and the Cast position as
                    // extras.
                    putExtra("dk.bravotix.theoutskirtsplayer.extra.SONG_URL", viewModel._currentSong.value!!.url)
                    putExtra("dk.bravotix.theoutskirtsplayer.extra.SONG_TITLE", viewModel._currentSong.value!!.name)
                    putExtra("dk.bravotix.theoutskirtsplayer.extra.SEEK_POSITION", currentCastPosition)
                }
                viewModel.getApplication<Application>().startService(intent)
                // Set right after sending the intent; startService does not wait for the service
                // to begin playing.
                viewModel._isPlaying.value = true
            }
        }
    }
}
