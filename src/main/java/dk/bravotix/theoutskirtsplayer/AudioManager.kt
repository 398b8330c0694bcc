/*
 * Requests media audio focus for an ExoPlayer, pauses or resumes it as focus changes, and holds
 * the player's volume. setupAudioRouting builds the focus request, asks for focus once and applies
 * the stored volume, and it has to run before releaseAudioFocus has anything to abandon. The focus
 * listener reads two flags kept by the other methods: isCastConnected from setCastConnected and
 * wasManuallyPaused from onManualPause and onManualPlay. Callers therefore report user pauses and
 * cast changes here so that automatic resumption follows them.
 */
package dk.bravotix.theoutskirtsplayer

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.util.Log
import androidx.media3.exoplayer.ExoPlayer

class AudioManager(
    private val context: Context,
    private val player: ExoPlayer
) {
    
    /**
     * The platform class is fully qualified throughout because this class shares its name.
     */
    private val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as android.media.AudioManager
    private var audioFocusRequest: AudioFocusRequest? = null
    /**
     * Default volume applied to the player in setupAudioRouting until setVolume changes it.
     */
    private var currentVolume = 0.5f
    private var isCastConnected = false
    /**
     * True when playback should stay paused on regaining focus: set by a user pause, cleared by a
     * user play, and overwritten on a transient loss.
     */
    private var wasManuallyPaused = false
    
    fun setupAudioRouting() {
        val audioAttributes = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_MEDIA)
            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
            .build()
        
        audioFocusRequest = AudioFocusRequest.Builder(android.media.AudioManager.AUDIOFOCUS_GAIN)
            .setAudioAttributes(audioAttributes)
            .setOnAudioFocusChangeListener { focusChange ->
                when (focusChange) {
                    android.media.AudioManager.AUDIOFOCUS_GAIN -> {
                        Log.d("AudioManager", "Audio focus genvundet")
                        // Genoptag afspilning hvis den var paused pga. focus loss
                        if (!isCastConnected && !wasManuallyPaused) {
                            player.play()
                            Log.d("AudioManager", "Genoptager automatisk afspilning efter audio focus genvundet")
                        } else {
                            Log.d("AudioManager", "Genoptager ikke afspilning - cast forbundet eller manuel pause")
                        }
                    }
                    android.media.AudioManager.AUDIOFOCUS_LOSS -> {
                        Log.d("AudioManager", "Audio focus tabt")
                        // A permanent loss pauses without touching wasManuallyPaused; any focus
                        // change without a branch here is ignored.
                        player.pause()
                    }
                    android.media.AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> {
                        Log.d("AudioManager", "Audio focus tabt midlertidigt")
                        // Records whether the player was already stopped when focus was briefly
                        // lost, so a later gain resumes only playback that this loss interrupted.
                        wasManuallyPaused = !player.isPlaying
                        player.pause()
                    }
                }
            }
            .build()
        
        // The result is only logged; volume setup goes ahead either way, and the listener stays
        // attached to the request.
        val result = audioManager.requestAudioFocus(audioFocusRequest!!)
        if (result == android.media.AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            Log.d("AudioManager", "Audio focus opnået")
        } else {
            Log.d("AudioManager", "Audio focus ikke opnået")
        }
        
        // Sæt initial volume
        player.volume = currentVolume
        
        Log.d("AudioManager", "Audio routing opsat")
    }
    
    fun getCurrentVolume(): Float = currentVolume
    
    fun setVolume(volume: Float) {
        currentVolume = volume
        player.volume = volume
        Log.d("AudioManager", "Volume sat til: $volume")
    }
    
    fun setCastConnected(connected: Boolean) {
        isCastConnected = connected
        if (connected) {
            Log.d("AudioManager", "Cast forbundet - audio routing tilpasset")
        } else {
            Log.d("AudioManager", "Cast afbrudt - normal audio routing")
        }
    }
    
    fun onManualPause() {
        wasManuallyPaused = true
        Log.d("AudioManager", "Manuel pause registreret")
    }
    
    fun onManualPlay() {
        wasManuallyPaused = false
        Log.d("AudioManager", "Manuel play registreret")
    }
    
    /**
     * Only logs if setupAudioRouting was never called; the request object is kept after being
     * abandoned.
     */
    fun releaseAudioFocus() {
        audioFocusRequest?.let {
            audioManager.abandonAudioFocusRequest(it)
        }
        Log.d("AudioManager", "Audio focus frigivet")
    }
}
