/*
 * Wraps the local ExoPlayer in a MediaSession and decides where each play, pause, skip and seek
 * command goes: to the player itself, to the CastManager while cast is flagged as connected, or,
 * for local skips, to MusicPlayerService as an intent. The routing flag changes only through
 * setCastConnected, so whoever tracks the cast connection must keep it in step. castManager is
 * internal and mutable, and while it is null, commands routed to cast do nothing. The session
 * exists only between initialize and release.
 */
package dk.bravotix.theoutskirtsplayer

import android.content.Context
import android.content.Intent
import android.util.Log

import androidx.media3.common.ForwardingPlayer
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.session.MediaSession

import dk.bravotix.theoutskirtsplayer.cast.CastManager

/**
 * context serves both to build the session and to start MusicPlayerService for local next and
 * previous.
 */
class MediaSessionManager(
    private val context: Context,
    private val player: ExoPlayer,
    internal var castManager: CastManager?
) {
    
    companion object {
        private const val TAG = "MediaSessionManager"
    }
    
    /**
     * Null before initialize and after release.
     */
    private var mediaSession: MediaSession? = null
    /**
     * Read on every forwarded command, so a change applies from the next command without
     * rebuilding the session; it starts false, so all commands go to the local player until
     * setCastConnected(true).
     */
    private var isCastConnected = false
    
    fun initialize() {
                // The session is always bound to the local player, even while casting; its
                // commands pass through this wrapper, which routes them to the cast device while
                // one is connected.
                mediaSession = MediaSession.Builder(context, object : ForwardingPlayer(player) {
                                override fun play() {
                                        Log.d(TAG, "MediaSession play kommando modtaget")
                                        // While casting there is no fallback to the local player,
                                        // so with castManager null the command is dropped.
                                        if (isCastConnected) {
                                                Log.d(TAG, "Cast forbundet - videresender play kommando til cast-enhed")
                                                castManager?.play()
                                        } else {
                                                player.play()
                                        }
                                }
                                override fun pause() {
                                        Log.d(TAG, "MediaSession pause kommando modtaget")
                                        if (isCastConnected) {
                                                Log.d(TAG, "Cast forbundet - videresender pause kommando til cast-enhed")
                                                castManager?.pause()
                                        } else {
                                                player.pause()
                                        }
                                }
                                // The same routing applies to seekToPrevious below.
                                override fun seekToNext() {
                                        Log.d(TAG, "MediaSession next kommando modtaget")
                                        if (isCastConnected) {
                                                Log.d(TAG, "Cast forbundet - videresender next kommando til cast-enhed")
                                                // Outside casting, the player's own queue is not
                                                // used; MusicPlayerService is started with a NEXT
                                                // action and chooses the following track.
                                                castManager?.skipNext()
                                        } else {
                                                // Lokal next logik
                                                val intent = Intent(context, MusicPlayerService::class.java).apply {
                                                        action = "dk.bravotix.theoutskirtsplayer.action.NEXT"
                                                }
                                                // startService hands the intent to the service,
                                                // starting it if needed; the intent carries only its
                                                // action, so that string alone identifies the step.
                                                context.startService(intent)
                                        }
                                }
                                override fun seekToPrevious() {
                                        Log.d(TAG, "MediaSession previous kommando modtaget")
                                        if (isCastConnected) {
                                                Log.d(TAG, "Cast forbundet - videresender previous kommando til cast-enhed")
                                                castManager?.skipPrevious()
                                        } else {
                                                // Lokal previous logik
                                                val intent = Intent(context, MusicPlayerService::class.java).apply {
                                                        action = "dk.bravotix.theoutskirtsplayer.action.PREVIOUS"
                                                }
                                                context.startService(intent)
                                        }
                                }
                                // Only this single-argument seekTo is overridden; ForwardingPlayer
                                // passes the other seek variants straight to the local player,
                                // even while casting.
                                override fun seekTo(positionMs: Long) {
                                        Log.d(TAG, "MediaSession seek kommando modtaget: $positionMs")
                                        if (isCastConnected) {
                                                Log.d(TAG, "Cast forbundet - ignorerer seek kommando")
                                                // For cast ignoreres seek kommandoer
                                        } else {
                                                player.seekTo(positionMs)
                                        }
                                }
                        })
                        .build()

        Log.d(TAG, "MediaSession initialiseret")
    }
    
    /**
     * Only logs; it changes neither the session nor the player.
     */
    fun updateMetadata() {
        Log.d(TAG, "MediaSession metadata opdateret")
    }
    
    /**
     * Routing depends on this flag alone, not on whether castManager is set, so it must be called
     * on both connect and disconnect.
     */
    fun setCastConnected(connected: Boolean) {
        isCastConnected = connected
        Log.d(TAG, "Cast status ændret: $connected")
    }
    
    /**
     * A second call finds the field null and does nothing; the ExoPlayer is not released here and
     * remains its owner's to release.
     */
    fun release() {
        mediaSession?.release()
        mediaSession = null
        Log.d(TAG, "MediaSession frigivet")
    }
}
