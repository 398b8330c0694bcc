package dk.bravotix.theoutskirtsplayer

import android.content.Context
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.net.Uri
import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import java.io.File
import java.io.FileOutputStream
import java.net.URL
import java.nio.ByteBuffer
import java.security.MessageDigest
import java.util.concurrent.CancellationException

/**
 * Hjælperklasse, der udtrækker waveform data fra en lydfil.
 * Fjernfiler downloades til en lokal cache, hvorefter lyden dekodes og
 * peak-amplituder samles for faste tidsintervaller.
 */
class WaveformExtractor {
    /**
     * All state lives in the companion, so both caches are shared process-wide, not per instance.
     */
    companion object {
        private const val TAG = "WaveformExtractor"
        private const val BUFFER_SIZE = 4096
        /**
         * Width of one waveform bar. Each stored amplitude is the peak over this span.
         */
        private const val SAMPLE_INTERVAL_MS = 300
        
        // InMemory cache for anvendte waveform data (per song path/URI)
        private val waveformCache = mutableMapOf<String, WaveformData>()
        /**
         * Guards waveformCache. The map itself is not thread-safe, so every access goes through
         * this lock.
         */
        private val cacheLock = Any()
        
        // Set til at holde styr på hvilke nøgler der allerede er i gang med at blive genereret
        private val generatingKeys = mutableSetOf<String>()
        /**
         * Guards generatingKeys and also serves as the monitor that waiting callers sleep on.
         */
        private val generatingLock = Any()
        
        // Funktion til at generere MD5 hash fra en URL
        private fun getMD5Hash(input: String): String {
            val md = MessageDigest.getInstance("MD5")
            val digest = md.digest(input.toByteArray())
            // Each digest byte becomes two lowercase hex digits, giving a 32-character name safe
            // for the filesystem.
            return digest.joinToString("") { "%02x".format(it) }
        }
        
        // Funktion til at downloade filen til cache
        private suspend fun downloadToCache(context: Context, url: String): File? = withContext(Dispatchers.IO) {
            try {
                // Opret cache mappe hvis den ikke findes
                val cacheDir = File(context.cacheDir, "waveform_cache")
                if (!cacheDir.exists()) {
                    cacheDir.mkdirs()
                }
                
                // Generer MD5 hash fra URL'en
                val fileName = getMD5Hash(url)
                val cacheFile = File(cacheDir, fileName)
                
                // Hvis filen allerede er i cache, returner den
                if (cacheFile.exists()) {
                    Log.d(TAG, "Bruger cached fil: $fileName")
                    return@withContext cacheFile
                }
                
                // Download filen
                Log.d(TAG, "Downloader fil: $url")
                val connection = URL(url).openConnection()
                connection.connect()
                
                // Gem filen til cache. It is written under a temporary name and renamed once
                // complete, so a broken download is never taken for the cached file.
                val partFile = File(cacheDir, "$fileName.part")
                connection.getInputStream().use { input ->
                    FileOutputStream(partFile).use { output ->
                        input.copyTo(output)
                    }
                }
                partFile.renameTo(cacheFile)
                
                Log.d(TAG, "Download færdig: $fileName")
                return@withContext cacheFile
            } catch (e: Exception) {
                Log.e(TAG, "Fejl ved download af fil: $url", e)
                return@withContext null
            }
        }
        
        // Hjælpefunktion til at beregne peak amplitude for en sample chunk
        private fun calculatePeakAmplitude(buffer: ByteBuffer, samplesRead: Int, bytesPerSample: Int): Float {
            buffer.position(0)
            var peakAmplitude = 0f
            // The loop bound counts bytes, not samples. The i + 1 check keeps getShort from
            // reading past the last full 16-bit value. getShort(i) reads at an absolute index in
            // the buffer's own byte order.
            for (i in 0 until samplesRead step bytesPerSample) {
                if (i + 1 < samplesRead) {
                    val sampleValue = buffer.getShort(i).toFloat()
                    peakAmplitude = maxOf(peakAmplitude, Math.abs(sampleValue) / Short.MAX_VALUE)
                }
            }
            return peakAmplitude
        }
        
        /**
         * Asynkron funktion, der returnerer waveform data baseret på URI.
         * Fjernfiler downloades til cache først, og waveform beregnes fra det downloadede data.
         * Download sker kun én gang, og derefter bruges cachen.
         * 
         * @param context Applikationskonteksten
         * @param uri URI til lydkilden
         * @param onProgress Kaldes med antal samlede samples og forventet antal samples
         * @return WaveformData objekt med amplitude-værdier og varighed
         */
        suspend fun extractWaveform(context: Context, uri: Uri, onProgress: ((Int, Int) -> Unit)? = null): WaveformData = withContext(Dispatchers.IO) {
            // Declared out here so the catch below can release them
            var extractor: MediaExtractor? = null
            var codec: MediaCodec? = null
            try {
                Log.d(TAG, "=== STARTER WAVEFORM UDTRÆKNING ===")
                Log.d(TAG, "URI: $uri")
                Log.d(TAG, "Thread: ${Thread.currentThread().name}")
                
                // Generer en unik nøgle baseret på URI
                val cacheKey = uri.toString()
                Log.d(TAG, "Cache key: $cacheKey")
                
                // Tjek først cachen med samme nøgle
                synchronized(cacheLock) {
                    Log.d(TAG, "Cache size: ${waveformCache.size}")
                    Log.d(TAG, "Cache contains key: ${waveformCache.containsKey(cacheKey)}")
                    Log.d(TAG, "Cache keys: ${waveformCache.keys.toList()}")
                    
                    val cachedData = waveformCache[cacheKey]
                    if (cachedData != null) {
                        Log.d(TAG, "Bruger cached waveform - RETURNERER CACHED DATA")
                        return@withContext cachedData
                    }
                }
                
                // Tjek om denne nøgle allerede er i gang med at blive genereret
                synchronized(generatingLock) {
                    // A second caller for the same key polls here until the key disappears.
                    // wait(100) releases generatingLock while sleeping, so the generating call can
                    // take the lock and remove its key.
                    if (generatingKeys.contains(cacheKey)) {
                        Log.d(TAG, "Waveform er allerede under generering for denne nøgle, venter...")
                        // Vent på at den eksisterende generering er færdig
                        while (generatingKeys.contains(cacheKey)) {
                            // Tjek for cancellation før hver ventetid
                            if (!isActive) {
                                Log.d(TAG, "Waveform generering annulleret under venten - rydder nøgle")
                                generatingKeys.remove(cacheKey)
                                // java.util.concurrent.CancellationException is an Exception, so
                                // the catch below handles it. The caller gets empty data, and the
                                // key and any cached entry are removed.
                                throw CancellationException("Waveform generation cancelled during wait")
                            }
                            // Tjek hvert 100ms; låsen frigives under ventetiden, så den anden generering kan afslutte
                            (generatingLock as java.lang.Object).wait(100)
                        }
                        
                        // Nu skulle waveformen være i cache
                        synchronized(cacheLock) {
                            // If the other generation failed or was cancelled, nothing was cached,
                            // and this caller falls through to generate the waveform itself.
                            val cachedData = waveformCache[cacheKey]
                            if (cachedData != null) {
                                Log.d(TAG, "Bruger cached waveform efter ventetid - RETURNERER CACHED DATA")
                                return@withContext cachedData
                            }
                        }
                        
                        // Hvis vi når hertil og nøglen stadig er i generatingKeys, fjern den
                        if (generatingKeys.contains(cacheKey)) {
                            Log.d(TAG, "Nøgle stadig i generatingKeys efter venten - rydder nøgle")
                            generatingKeys.remove(cacheKey)
                        }
                    }
                    // Marker at vi starter generering for denne nøgle
                    generatingKeys.add(cacheKey)
                    Log.d(TAG, "Markeret nøgle som under generering: $cacheKey")
                }
                
                Log.d(TAG, "Ingen cached data fundet, starter ny generering")
                
                // Download eller brug lokal fil
                val file = if (uri.scheme == "http" || uri.scheme == "https") {
                    // Download til cache
                    val downloadedFile = downloadToCache(context, uri.toString())
                    // From here on, every exit must remove cacheKey from generatingKeys, or
                    // callers waiting on it keep polling until they are cancelled.
                    if (downloadedFile == null) {
                        Log.e(TAG, "Kunne ikke downloade filen: $uri")
                        // Ryd generatingKeys ved fejl
                        synchronized(generatingLock) {
                            generatingKeys.remove(cacheKey)
                        }
                        return@withContext WaveformData(emptyList(), 0)
                    }
                    Log.d(TAG, "Bruger downloaded fil: ${downloadedFile.absolutePath}")
                    downloadedFile
                } else {
                    // Lokal fil
                    val localFile = File(uri.path ?: "")
                    Log.d(TAG, "Bruger lokal fil: ${localFile.absolutePath}")
                    localFile
                }
                
                // Opret MediaExtractor og sæt data source
                Log.d(TAG, "Opretter MediaExtractor")
                extractor = MediaExtractor()
                extractor.setDataSource(file.absolutePath)
                
                // Vis alle spor for at hjælpe med differentiering
                Log.d(TAG, "Antal spor: ${extractor.trackCount}")
                var audioTrackIndex: Int? = null
                // Find det første audio-spor og sæt det
                for (i in 0 until extractor.trackCount) {
                    val format = extractor.getTrackFormat(i)
                    val mime = format.getString(MediaFormat.KEY_MIME)
                    Log.d(TAG, "Spor $i: $mime")
                    // Only the first audio track is used. Video or other tracks before it are
                    // skipped.
                    if (mime?.startsWith("audio/") == true) {
                        audioTrackIndex = i
                        break
                    }
                }
                
                // Brug den fundne audio-track eller returner fejl hvis ingen findes
                if (audioTrackIndex == null) {
                    Log.e(TAG, "Ingen lydspor fundet")
                    extractor.release()
                    synchronized(generatingLock) {
                        generatingKeys.remove(cacheKey)
                    }
                    return@withContext WaveformData(emptyList(), 0)
                }
                
                Log.d(TAG, "Lydspor fundet på index: $audioTrackIndex")
                extractor.selectTrack(audioTrackIndex)
                val format = extractor.getTrackFormat(audioTrackIndex)
                
                // Hent varighed og andre formatinfo
                val durationUs = format.getLong("durationUs")
                val sampleRate = format.getInteger("sample-rate")
                val channelCount = format.getInteger("channel-count")
                
                // Beregn varighed og SAMPLE_INTERVAL_MS i samme enhed
                val durationMs = durationUs / 1000
                // Integer division drops a partial interval: 185000 ms / 300 = 616. A track
                // shorter than 300 ms gives 0, which makes the stop check below true after the
                // first amplitude.
                val expectedSamples = (durationMs / SAMPLE_INTERVAL_MS).toInt() // Antal forventede samples
                
                Log.d(TAG, "Format info - Duration: ${durationUs}us, SampleRate: $sampleRate, Channels: $channelCount")
                Log.d(TAG, "Beregninger - DurationMs: $durationMs, SamplesPerInterval: ${(sampleRate * SAMPLE_INTERVAL_MS / 1000.0).toLong()}, ExpectedSamples: $expectedSamples")
                
                // Opret decoder for at dekode lydformatet
                val mime = format.getString(MediaFormat.KEY_MIME)!!
                codec = MediaCodec.createDecoderByType(mime)
                // No surface is given, so decoded PCM comes back in byte buffers.
                codec.configure(format, null, null, 0)
                codec.start()
                codec.dequeueOutputBuffer(MediaCodec.BufferInfo(), 10000)
                
                // Variabler til at akkumulere samples
                val amplitudes = mutableListOf<Float>()
                var currentIntervalPeak = 0f
                var currentSampleTime = 0L
                var isEOS = false
                // Set when the decoder hands back its end-of-stream buffer, after the output still
                // pending behind the last input
                var isOutputEOS = false
                var wasCancelled = false
                
                // Læs og dekod audio-data
                Log.d(TAG, "Starter dekoding af lyddata")
                while (!isOutputEOS) {
                    // Tjek for cancellation
                    if (!isActive) {
                        Log.d(TAG, "Waveform generering annulleret - BREAKER LOOP")
                        // Ryd cache og generatingKeys ved cancellation
                        synchronized(cacheLock) {
                            waveformCache.remove(cacheKey)
                            Log.d(TAG, "Ryddet ufærdige data fra cache ved cancellation: $cacheKey")
                        }
                        synchronized(generatingLock) {
                            generatingKeys.remove(cacheKey)
                            Log.d(TAG, "Fjernet nøgle fra generatingKeys ved cancellation: $cacheKey")
                        }
                        // After this break the partial amplitudes are still normalized and
                        // returned, but the wasCancelled check keeps them out of the cache.
                        wasCancelled = true
                        break
                    }
                    
                    // Læs audio-data ind i dekoderen
                    val inputBufferIndex = if (isEOS) -1 else codec.dequeueInputBuffer(10000)
                    if (inputBufferIndex >= 0) {
                        val inputBuffer = codec.getInputBuffer(inputBufferIndex)
                        if (inputBuffer != null) {
                            val sampleSize = extractor.readSampleData(inputBuffer, 0)
                            // A negative size means the extractor has no more samples. An empty
                            // buffer flagged END_OF_STREAM tells the decoder that input is
                            // finished.
                            if (sampleSize < 0) {
                                // Sæt flag til at stoppe dekoding
                                codec.queueInputBuffer(inputBufferIndex, 0, 0, 0, 
                                    MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                                isEOS = true
                            } else {
                                // The extractor's presentation time is passed through with each
                                // compressed sample.
                                codec.queueInputBuffer(inputBufferIndex, 0, sampleSize, 
                                    extractor.sampleTime, 0)
                                extractor.advance()
                            }
                        }
                    }
                    
                    // Få output fra decoderen
                    val bufferInfo = MediaCodec.BufferInfo()
                    val outputBufferIndex = codec.dequeueOutputBuffer(bufferInfo, 10000)
                    if (outputBufferIndex >= 0) {
                        val outputBuffer = codec.getOutputBuffer(outputBufferIndex)
                        // Output buffers can carry zero bytes, for example the end-of-stream
                        // buffer, and those add no amplitude or time.
                        if (outputBuffer != null && bufferInfo.size > 0) {
                            // Læs dekodede data
                            val decodedData = ByteArray(bufferInfo.size)
                            outputBuffer.get(decodedData)
                            
                            // Beregn peak amplitude for denne chunk
                            val amplitude = calculatePeakAmplitudeFromDecoded(decodedData, channelCount)
                            currentIntervalPeak = maxOf(currentIntervalPeak, amplitude)
                            
                            // Opdater aktuel sample tid
                            currentSampleTime += bufferInfo.size / (2 * channelCount)
                            
                            // Hvis vi har nået slutningen af intervallet (i millisekunder)
                            val currentTimeMs = currentSampleTime * 1000 / sampleRate
                            
                            // One amplitude is appended each time decoded time crosses the next
                            // 300 ms boundary (amplitudes.size * 300). The first decoded chunk
                            // always appends, since 0 >= 0. Decoded time counts 16-bit frames: at
                            // 44100 Hz stereo, a 4096-byte buffer is 4096 / 4 = 1024 frames, about
                            // 23 ms.
                            if (currentTimeMs >= amplitudes.size * SAMPLE_INTERVAL_MS) {
                                // Tilføj det endelige intervals peak til listen
                                amplitudes.add(currentIntervalPeak)
                                
                                // Log med mere detaljer
                                val sampleCount = amplitudes.size
                                // Log hvert 100. sample
                                if (sampleCount == 1 || sampleCount % 100 == 0 || sampleCount >= expectedSamples || currentTimeMs >= durationMs) {
                                    Log.d(TAG, "Sample $sampleCount: Peak=$currentIntervalPeak, time=${currentTimeMs}ms")
                                }
                                
                                // Kald progress callback
                                onProgress?.invoke(amplitudes.size, expectedSamples)
                                
                                // Tjek om vi er færdige
                                if (amplitudes.size >= expectedSamples || currentTimeMs >= durationMs) {
                                    Log.d(TAG, "Nok samples samlet eller slut nået, stopper læsning")
                                    break
                                }
                                
                                // Nulstil for næste interval
                                currentIntervalPeak = 0f
                            }
                        }
                        // Every dequeued output buffer is handed back, empty or not, so the
                        // decoder can reuse it.
                        codec.releaseOutputBuffer(outputBufferIndex, false)
                        if (bufferInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) isOutputEOS = true
                    }
                }
                
                Log.d(TAG, "Dekoding færdig. Total samples samlet: ${amplitudes.size}")
                
                // Ryd op i ressourcerne
                codec.stop()
                codec.release()
                extractor.release()
                
                // Sørg for at der er mindst én sample
                if (amplitudes.isEmpty()) {
                    Log.e(TAG, "Ingen samples blev samlet")
                    synchronized(generatingLock) {
                        generatingKeys.remove(cacheKey)
                    }
                    // Unlike the other failure exits, this one keeps the real duration.
                    return@withContext WaveformData(emptyList(), durationMs)
                }
                
                // The list is non-empty here, so the fallback is not reached. Each value becomes
                // (amp / max)^2, clamped to [0.05, 1]. With max 0.8: 0.4 → 0.5 → 0.25, and 0.1 →
                // 0.125 → 0.0156 → 0.05.
                val maxAmplitude = amplitudes.maxOrNull() ?: 1f
                Log.d(TAG, "Max amplitude før normalisering: $maxAmplitude")
                
                // Normaliser og markant forbedre dynamikken mellem svage og stærke signaler
                val normalizedAmplitudes = amplitudes.map { amp ->
                    val normalized = (amp / maxAmplitude).coerceIn(0f, 1f)
                    // Anvend en ikke-lineær skalering (kvadratisk) for at øge kontrasten
                    // Dette vil gøre lave værdier endnu lavere og høje værdier relativt højere
                    val enhanced = normalized * normalized
                    // Sikre at der altid er en minimumshøjde
                    enhanced.coerceIn(0.05f, 1f)
                }
                
                // Log information om resultatet
                Log.d(TAG, "Waveform udtrækning færdig. Antal samples: ${normalizedAmplitudes.size}")
                Log.d(TAG, "Første 5 samples: ${normalizedAmplitudes.take(5)}")
                
                val waveformData = WaveformData(normalizedAmplitudes, durationMs)
                
                // Tjek om vi har været cancelled - hvis ikke, cache resultatet
                if (!wasCancelled) {
                    // Cache det beregnede resultat forsigtigt
                    synchronized(cacheLock) {
                        waveformCache[cacheKey] = waveformData
                        Log.d(TAG, "Waveform cached for key: $cacheKey (${normalizedAmplitudes.size} samples)")
                        Log.d(TAG, "Cache size efter caching: ${waveformCache.size}")
                    }
                } else {
                    Log.d(TAG, "Process cancelled, cacher ikke waveform data")
                }
                
                // Fjern nøglen fra generatingKeys når generering er færdig
                synchronized(generatingLock) {
                    generatingKeys.remove(cacheKey)
                    Log.d(TAG, "Fjernet nøgle fra generatingKeys (finally): $cacheKey")
                }
                
                Log.d(TAG, "=== WAVEFORM UDTRÆKNING FÆRDIG ===")
                return@withContext waveformData
            } catch (e: Exception) {
                // Any failure, including a missing format key or a decoder error, ends here. The
                // decoder, the extractor and the key are released and an empty result with
                // duration 0 is returned instead of throwing.
                Log.e(TAG, "Fejl ved waveform udtrækning", e)
                e.printStackTrace()
                
                // Ryd op ved fejl
                codec?.release()
                extractor?.release()
                val errorCacheKey = uri.toString()
                synchronized(generatingLock) {
                    generatingKeys.remove(errorCacheKey)
                    Log.d(TAG, "Fjernet nøgle fra generatingKeys ved fejl: $errorCacheKey")
                }
                // Ryd også cache ved fejl
                synchronized(cacheLock) {
                    waveformCache.remove(errorCacheKey)
                    Log.d(TAG, "Ryddet ufærdige data fra cache for: $errorCacheKey")
                }
                
                return@withContext WaveformData(emptyList(), 0)
            }
        }
        
        // Funktion til at beregne peak amplitude fra dekodede data
        private fun calculatePeakAmplitudeFromDecoded(decodedData: ByteArray, channelCount: Int): Float {
            var peakAmplitude = 0f
            val bytesPerSample = 2 // 16-bit audio
            
            // Beregn peak fra dekodede 16-bit PCM data
            for (i in decodedData.indices step bytesPerSample * channelCount) {
                // Skips a trailing lone byte that cannot form a full 16-bit sample.
                if (i + 1 < decodedData.size) {
                    // Læs 16-bit sample (little-endian)
                    val sample = ((decodedData[i + 1].toInt() shl 8) or (decodedData[i].toInt() and 0xFF)).toFloat()
                    peakAmplitude = maxOf(peakAmplitude, Math.abs(sample) / Short.MAX_VALUE)
                }
            }
            
            return peakAmplitude
        }
        
        // Funktion til at rydde cache
        fun clearCache() {
            synchronized(cacheLock) {
                waveformCache.clear()
                Log.d(TAG, "Cache ryddet")
            }
            // extractWaveform only nests cacheLock inside generatingLock. Taking the two locks one
            // after the other here, never nested, keeps the reverse order from appearing.
            synchronized(generatingLock) {
                // Clearing the keys lets any polling callers exit their wait. Finding no cache
                // entry, they start generating themselves.
                generatingKeys.clear()
                Log.d(TAG, "GeneratingKeys ryddet")
            }
        }
        
        // Funktion til at rydde cache for en specifik sang
        fun clearCacheForSong(songUrl: String) {
            synchronized(cacheLock) {
                waveformCache.remove(songUrl)
                Log.d(TAG, "Cache ryddet for sang: $songUrl")
            }
            synchronized(generatingLock) {
                // Removing the key releases callers waiting on this song even while its generation
                // is still running.
                generatingKeys.remove(songUrl)
                Log.d(TAG, "GeneratingKeys ryddet for sang: $songUrl")
            }
        }
        
        // Funktion til at rydde hængende generatingKeys
        fun cleanupGeneratingKeys() {
            synchronized(generatingLock) {
                // Has the same effect on waiting callers as clearing all keys in clearCache, but
                // leaves cached waveforms in place.
                generatingKeys.clear()
                Log.d(TAG, "GeneratingKeys cleared")
            }
        }
        
        // Funktion til at få cache statistik
        fun getCacheStats(): Map<String, WaveformData> {
            // toMap returns a copy, so callers can iterate without holding cacheLock.
            return synchronized(cacheLock) { waveformCache.toMap() }
        }
        
        // Funktion til at få antal genererende keys
        fun getGeneratingKeysCount(): Int {
            return synchronized(generatingLock) { generatingKeys.size }
        }
    }
}
