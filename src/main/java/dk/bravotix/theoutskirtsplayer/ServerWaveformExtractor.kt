/*
 * Fetches a per-URI waveform (sample values plus a duration) from a remote HTTP JSON endpoint and
 * keeps parsed results in an in-memory map shared by every caller in the process. extractWaveform
 * is the entry point: it checks that map, coordinates concurrent requests for the same key through
 * a second shared set, then calls fetchWaveformFromServer and stores what comes back. The map and
 * the set have separate lock objects, and each lock is held only for short map or set operations,
 * never across the network call. Failures become an empty waveform instead of an exception to the
 * caller.
 */
package dk.bravotix.theoutskirtsplayer

import android.content.Context
import android.net.Uri
import android.util.Log

import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

import org.json.JSONObject

/**
 * Server-baseret waveform extractor der henter waveform data fra PHP API
 */
class ServerWaveformExtractor {
    
    companion object {
        private const val TAG = "ServerWaveformExtractor"
        private const val SERVER_BASE_URL = "http://www.music-site.example/mp3archive/stats/feeder.php"
        
        // Cache til waveform data (per URL)
        private val waveformCache = mutableMapOf<String, ServerWaveformData>()
        /**
         * Every read or write of waveformCache in this file happens inside synchronized on this
         * object.
         */
        private val cacheLock = Any()
        /**
         * Holds URI strings whose fetch is treated as in progress; a second caller for the same
         * key polls this set instead of starting its own request at once.
         */
        private val generatingKeys = mutableSetOf<String>()
        /**
         * Kept apart from cacheLock; no code here holds both locks at the same time.
         */
        private val generatingLock = Any()
        
        /**
         * Udtrækker waveform data fra server for en MP3 fil
         */
        suspend fun extractWaveform(
            context: Context,
            uri: Uri,
            onProgress: ((Int, Int) -> Unit)? = null
        ): WaveformData {
            // The IO dispatcher carries the blocking network read and the polling loop below.
            return withContext(Dispatchers.IO) {
                try {
                    Log.d(TAG, "=== STARTER SERVER WAVEFORM UDTRÆKNING ===")
                    Log.d(TAG, "URI: $uri")
                    Log.d(TAG, "Thread: ${Thread.currentThread().name}")
                    
                    // The full URI string is both the cache key and the song_url sent to the
                    // server, so URIs that differ only in textual form get separate entries.
                    val cacheKey = uri.toString()
                    Log.d(TAG, "Cache key: $cacheKey")
                    
                    // Tjek cache først
                    synchronized(cacheLock) {
                        Log.d(TAG, "Cache size: ${waveformCache.size}")
                        Log.d(TAG, "Cache contains key: ${waveformCache.containsKey(cacheKey)}")
                        
                        // A hit is returned as a new WaveformData built from the stored samples
                        // and duration only; return@withContext leaves the whole extraction from
                        // inside the lock.
                        waveformCache[cacheKey]?.let { cachedData ->
                            Log.d(TAG, "Bruger cached server waveform - RETURNERER CACHED DATA")
                            return@withContext WaveformData(
                                cachedData.samples,
                                cachedData.duration
                            )
                        }
                    }

                    // Tjek om der allerede genereres data for denne key
                    synchronized(generatingLock) {
                        // The block yields a Boolean: true means another caller already claimed
                        // this key, false means this caller has just claimed it. Checking and
                        // adding under one lock hold keeps two callers from both seeing the key
                        // absent and both claiming it.
                        if (generatingKeys.contains(cacheKey)) {
                            Log.d(TAG, "Server waveform er allerede under generering for denne nøgle, venter...")
                            return@synchronized true // Signalerer at vi skal vente
                        } else {
                            generatingKeys.add(cacheKey)
                            Log.d(TAG, "Markeret nøgle som under generering: $cacheKey")
                            return@synchronized false // Signalerer at vi kan fortsætte
                        }
                    }.let { shouldWait ->
                        if (shouldWait) {
                            // Vent på færdiggørelse
                            while (synchronized(generatingLock) { generatingKeys.contains(cacheKey) }) {
                                // Checked on every round so a cancelled waiter stops polling; with
                                // the 100 ms delay, a fetch lasting 3 seconds is checked about 30
                                // times.
                                if (!isActive) {
                                    Log.d(TAG, "Server waveform generering annulleret under venten - rydder nøgle")
                                    synchronized(generatingLock) { generatingKeys.remove(cacheKey) }
                                    throw CancellationException("Server waveform generation cancelled during wait")
                                }
                                kotlinx.coroutines.delay(100) // Lille delay før vi tjekker igen
                            }

                            // Tjek cache igen efter venten
                            synchronized(cacheLock) {
                                // The other caller's result is normally in the map by now; if its
                                // fetch failed nothing was cached, and this caller goes on to
                                // fetch the waveform itself.
                                waveformCache[cacheKey]?.let { cachedData ->
                                    Log.d(TAG, "Bruger cached server waveform efter ventetid - RETURNERER CACHED DATA")
                                    return@withContext WaveformData(
                                        cachedData.samples,
                                        cachedData.duration
                                    )
                                }
                            }

                            // Ryd nøglen, hvis den stadig er markeret efter ventetiden
                            if (synchronized(generatingLock) { generatingKeys.contains(cacheKey) }) {
                                Log.d(TAG, "Nøgle stadig i generatingKeys efter venten - rydder nøgle")
                                synchronized(generatingLock) { generatingKeys.remove(cacheKey) }
                            }
                        }
                    }

                    Log.d(TAG, "Ingen cached data fundet, starter server generering")

                    // Hent waveform fra server
                    val serverUrl = uri.toString()
                    
                    // The finally below removes the key on success and on exception alike, which
                    // is what ends the wait loop of any other caller polling for this key.
                    try {
                        // Any exception thrown here passes through the finally and reaches the
                        // outer catch.
                        val serverData = fetchWaveformFromServer(serverUrl)
                        
                        val waveformData = WaveformData(
                            samples = serverData.samples,
                            duration = serverData.duration
                        )
                        
                        // Gem i cache
                        synchronized(cacheLock) {
                            // Only a fully parsed response is stored, so a failed call leaves no
                            // entry and the next call for the key fetches again.
                            waveformCache[cacheKey] = serverData
                            Log.d(TAG, "Server waveform cached for key: $cacheKey (${serverData.samples.size} samples)")
                            Log.d(TAG, "Cache size efter caching: ${waveformCache.size}")
                        }
                        
                        Log.d(TAG, "=== SERVER WAVEFORM UDTRÆKNING FÆRDIG ===")
                        return@withContext waveformData
                        
                    } finally {
                        // ALTID fjern nøglen fra generatingKeys
                        synchronized(generatingLock) {
                            generatingKeys.remove(cacheKey)
                            Log.d(TAG, "Fjernet nøgle fra generatingKeys (finally): $cacheKey")
                        }
                    }
                    
                } catch (e: Exception) {
                    // Every exception from the steps above ends here; the key is removed from both
                    // collections, and the result has an empty sample list with duration 0, which
                    // callers must read as failure.
                    Log.e(TAG, "Fejl ved server waveform udtrækning", e)
                    e.printStackTrace()
                    
                    // Sikr at vi altid rydder op ved fejl
                    val cacheKey = uri.toString()
                    synchronized(generatingLock) {
                        generatingKeys.remove(cacheKey)
                        Log.d(TAG, "Fjernet nøgle fra generatingKeys ved fejl: $cacheKey")
                    }
                    synchronized(cacheLock) {
                        waveformCache.remove(cacheKey)
                        Log.d(TAG, "Ryddet ufærdige data fra cache for: $cacheKey")
                    }
                    
                    // Returner tom waveform ved fejl
                    WaveformData(emptyList(), 0)
                }
            }
        }
        
        /**
         * Henter waveform data fra server for en specifik MP3 fil
         */
        private suspend fun fetchWaveformFromServer(songUrl: String): ServerWaveformData {
            return withContext(Dispatchers.IO) {
                try {
                    Log.d(TAG, "Kaller server API for waveform: $songUrl")
                    
                    // Byg API-kald
                    val encodedUrl = URLEncoder.encode(songUrl, "UTF-8")
                    val apiUrl = "$SERVER_BASE_URL?action=get_waveform&song_url=$encodedUrl"
                    
                    Log.d(TAG, "API URL: $apiUrl")
                    
                    // Lav HTTP request
                    val url = URL(apiUrl)
                    val connection = url.openConnection()
                    // Connect and read each get 30000 ms; a timeout surfaces as an exception and
                    // so as an empty waveform from extractWaveform.
                    connection.connectTimeout = 30000 // 30 sekunder timeout
                    connection.readTimeout = 30000
                    
                    // Læs respons
                    val response = connection.getInputStream().bufferedReader().use { it.readText() }
                    
                    Log.d(TAG, "Server response length: ${response.length}")
                    
                    // Parse JSON respons
                    val jsonResponse = JSONObject(response)
                    
                    // A missing or non-boolean "success" counts as false, so the call fails with
                    // the server's "error" text or "Unknown error".
                    if (!jsonResponse.optBoolean("success", false)) {
                        val error = jsonResponse.optString("error", "Unknown error")
                        throw Exception("Server API fejl: $error")
                    }
                    
                    // These strict getters throw if a field is missing or of the wrong type, so
                    // waveform, samples and the five other fields read below are all required.
                    val waveformObj = jsonResponse.getJSONObject("waveform")
                    val samplesArray = waveformObj.getJSONArray("samples")
                    val samples = mutableListOf<Float>()
                    
                    // Each JSON number is read as a double and narrowed to Float, for example
                    // [0.25, 1] becomes [0.25f, 1.0f].
                    for (i in 0 until samplesArray.length()) {
                        samples.add(samplesArray.getDouble(i).toFloat())
                    }
                    
                    // sample_count is taken as the server sends it and is not compared with
                    // samples.size.
                    val serverData = ServerWaveformData(
                        samples = samples,
                        duration = waveformObj.getLong("duration"),
                        sample_count = waveformObj.getInt("sample_count"),
                        original_file = waveformObj.getString("original_file"),
                        generated_at = waveformObj.getString("generated_at"),
                        version = waveformObj.getString("version")
                    )
                    
                    Log.d(TAG, "Server waveform data parsed. Samples: ${samples.size}, Duration: ${serverData.duration}ms")
                    
                    serverData
                    
                } catch (e: Exception) {
                    Log.e(TAG, "Fejl ved server API kald", e)
                    // The new exception carries only the original message; the original exception
                    // itself is logged above but not attached as a cause.
                    throw Exception("Kunne ikke hente waveform fra server: ${e.message}")
                }
            }
        }
        
        /**
         * Rydder cache for server waveforms
         */
        fun clearCache() {
            // Emptying generatingKeys as well ends the wait of any caller polling for a key, which
            // then finds no cached data and fetches itself; the two locks are taken one after the
            // other.
            synchronized(cacheLock) {
                waveformCache.clear()
                Log.d(TAG, "Server waveform cache ryddet")
            }
            synchronized(generatingLock) {
                generatingKeys.clear()
                Log.d(TAG, "Server generatingKeys ryddet")
            }
        }
        
        /**
         * Henter cache statistik
         */
        fun getCacheStats(): Map<String, Any> {
            // Size and key list are read under one lock hold, and toList copies the keys so later
            // cache changes do not alter the returned map.
            return synchronized(cacheLock) {
                mapOf(
                    "cache_size" to waveformCache.size,
                    "cache_keys" to waveformCache.keys.toList()
                )
            }
        }
    }
}
