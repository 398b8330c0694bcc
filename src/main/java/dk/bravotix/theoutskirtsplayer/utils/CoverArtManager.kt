package dk.bravotix.theoutskirtsplayer.utils

import android.content.Context
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.util.Log
import java.io.File
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Manager til automatisk hentning og cachering af cover art fra lydfiler
 */
class CoverArtManager(private val context: Context) {
    
    companion object {
        private const val TAG = "CoverArtManager"
        
        /** The most recently used entries the memory cache keeps; older pictures are dropped. */
        private const val MAX_MEMORY_ENTRIES = 50

        // Statisk cache på tværs af alle instanser
        private val memoryCache = object : LinkedHashMap<String, ByteArray?>(16, 0.75f, true) {
            override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, ByteArray?>?) = size > MAX_MEMORY_ENTRIES
        }
        /**
         * Every read and write of memoryCache goes through this lock, because calls run
         * concurrently on Dispatchers.IO and mutableMapOf is not thread-safe.
         */
        private val cacheLock = Any()

        @Volatile
        private var instance: CoverArtManager? = null

        /** One shared instance on the application context. */
        fun getInstance(context: Context): CoverArtManager = instance ?: synchronized(this) {
            instance ?: CoverArtManager(context.applicationContext).also { instance = it }
        }
    }
    
    private val cacheDir = File(context.cacheDir, "cover_art_cache")
    
    init {
        if (!cacheDir.exists()) {
            cacheDir.mkdirs()
        }
        
        // Ryd temp_audio mappen ved start
        val tempAudioDir = File(context.cacheDir, "temp_audio")
        if (tempAudioDir.exists()) {
            // This runs on every construction, not only once per process.
            tempAudioDir.deleteRecursively()
            Log.d(TAG, "Ryddet temp_audio mappe ved start")
        }
    }
    
    /**
     * Generer MD5 hash for en given URL
     */
    private fun getMD5Hash(input: String): String {
        val md = MessageDigest.getInstance("MD5")
        val digest = md.digest(input.toByteArray())
        // Each of the 16 digest bytes becomes two hex digits (byte 10 gives "0a"), so the name is
        // always 32 characters whatever the URL contains.
        return digest.joinToString("") { "%02x".format(it) }
    }
    
    /**
     * Få cache filen for en given sang URL
     */
    private fun getCacheFile(songUrl: String): File {
        val hash = getMD5Hash(songUrl)
        // The name always ends in .jpg, whatever image format the file embeds.
        return File(cacheDir, "$hash.jpg")
    }
    
    /**
     * Hent cover art fra cache eller lydfil
     */
    suspend fun getCoverArt(songUrl: String): ByteArray? = withContext(Dispatchers.IO) {
        // Tjek først memory cache
        synchronized(cacheLock) {
            // containsKey, not a null check, so a cached null also counts as a hit and songs
            // without art are not extracted again.
            if (memoryCache.containsKey(songUrl)) {
                Log.d(TAG, "Cover art fundet i memory cache for: $songUrl")
                return@withContext memoryCache[songUrl]
            }
        }
        
        val cacheFile = getCacheFile(songUrl)
        
        // Tjek disk cache
        if (cacheFile.exists()) {
            try {
                val cachedData = cacheFile.readBytes()
                synchronized(cacheLock) {
                    memoryCache[songUrl] = cachedData
                }
                Log.d(TAG, "Cover art indlæst fra disk cache for: $songUrl")
                return@withContext cachedData
            } catch (e: Exception) {
                Log.e(TAG, "Fejl ved læsning af cached cover art: $songUrl", e)
                // After the delete, the code falls through and extracts the picture again.
                cacheFile.delete() // Slet korrupt cache fil
            }
        }
        
        // Hent cover art direkte fra filen, med et nyt forsøg ved fejl
        var lastException: Exception? = null
        val maxRetries = 2
        
        // Success and a missing local file both return at once, so the second attempt only follows
        // an exception.
        repeat(maxRetries) { attempt ->
            try {
                Log.d(TAG, "Henter cover art fra: $songUrl (forsøg ${attempt + 1})")
                val retriever = MediaMetadataRetriever()
                try {
                    if (songUrl.startsWith("http")) {
                        // HTTP URL - brug setDataSource med tomme headers
                        Log.d(TAG, "Bruger rå URL: $songUrl")
                        retriever.setDataSource(songUrl, HashMap<String, String>())
                    } else {
                        // Lokalt file URI - brug stien fra URI'en, ellers strengen som den er
                        val filePath = Uri.parse(songUrl).path ?: songUrl
                        
                        val file = File(filePath)
                        if (!file.exists()) {
                            Log.w(TAG, "Lokal fil findes ikke: $songUrl")
                            // Cache null resultat for ikke-eksisterende filer
                            synchronized(cacheLock) {
                                memoryCache[songUrl] = null
                            }
                            // A missing local file is cached as null and is not retried.
                            return@withContext null
                        }
                        
                        // Brug setDataSource med file path for lokale filer
                        retriever.setDataSource(file.absolutePath)
                    }
                    
                    val embeddedPicture = retriever.embeddedPicture
                    
                    if (embeddedPicture != null) {
                        // Cache resultatet
                        try {
                            // If this write throws, the memory cache is not filled, but the
                            // picture is still returned and the next call extracts it again.
                            cacheFile.writeBytes(embeddedPicture)
                            synchronized(cacheLock) {
                                memoryCache[songUrl] = embeddedPicture
                            }
                            Log.d(TAG, "Cover art hentet og cached for: $songUrl (${embeddedPicture.size} bytes)")
                        } catch (e: Exception) {
                            Log.e(TAG, "Fejl ved caching af cover art: $songUrl", e)
                        }
                    } else {
                        // Cache null resultat
                        synchronized(cacheLock) {
                            memoryCache[songUrl] = null
                        }
                        Log.d(TAG, "Ingen cover art fundet for: $songUrl")
                    }
                    
                    // The finally block releases the retriever before this return completes.
                    return@withContext embeddedPicture
                } finally {
                    try {
                        retriever.release()
                    } catch (e: Exception) {
                        Log.w(TAG, "Fejl ved release af MediaMetadataRetriever", e)
                    }
                }
            } catch (e: Exception) {
                lastException = e
                Log.e(TAG, "Fejl ved hentning af cover art (forsøg ${attempt + 1}): $songUrl", e)
                
                // Hvis det er første forsøg og vi har en cache-fil, slet den (kan være korrupt)
                if (attempt == 0 && cacheFile.exists()) {
                    cacheFile.delete()
                    Log.d(TAG, "Slettet potentielt korrupt cache-fil for: $songUrl")
                }
                
                // For nogle fejl, vent lidt før næste forsøg
                if (e is RuntimeException && e.message?.contains("setDataSource failed") == true && attempt == 0) {
                    try {
                        delay(1000) // Vent 1 sekund
                    } catch (ie: InterruptedException) {
                        Thread.currentThread().interrupt()
                    }
                }
            }
        }
        
        // Alle forsøg fejlede
        synchronized(cacheLock) {
            // A null is cached after both attempts fail, so later calls skip extraction.
            memoryCache[songUrl] = null // Cache null for at undgå gentagne forsøg
        }
        Log.w(TAG, "Kunne ikke hente cover art efter $maxRetries forsøg: $songUrl", lastException)
        return@withContext null
    }
    
    /**
     * Ryd cache
     */
    fun clearCache() {
        synchronized(cacheLock) {
            memoryCache.clear()
        }
        if (cacheDir.exists()) {
            cacheDir.deleteRecursively()
            // The directory is recreated because getCacheFile writes straight into it.
            cacheDir.mkdirs()
        }
        
        // Ryd også temp_audio mappen
        val tempAudioDir = File(context.cacheDir, "temp_audio")
        if (tempAudioDir.exists()) {
            tempAudioDir.deleteRecursively()
            Log.d(TAG, "Ryddet temp_audio mappe")
        }
        
        Log.d(TAG, "Cover art cache ryddet")
    }
    
    /**
     * Ryd cache og tving genindlæsning af billeder
     */
    fun clearCacheAndForceReload() {
        synchronized(cacheLock) {
            memoryCache.clear()
        }
        if (cacheDir.exists()) {
            cacheDir.deleteRecursively()
            cacheDir.mkdirs()
        }
        
        // Ryd også temp_audio mappen
        val tempAudioDir = File(context.cacheDir, "temp_audio")
        if (tempAudioDir.exists()) {
            tempAudioDir.deleteRecursively()
            Log.d(TAG, "Ryddet temp_audio mappe")
        }
        
        // Ryd også CoverArtServer cache hvis muligt
        try {
            // A fresh instance is made just for clearing. Failures here and below are logged and
            // skipped so the remaining steps still run.
            val coverArtServer = CoverArtServer(context)
            coverArtServer.clearCache()
            Log.d(TAG, "CoverArtServer cache ryddet")
        } catch (e: Exception) {
            Log.e(TAG, "Fejl ved rydning af CoverArtServer cache", e)
        }
        
        // Ryd også Coil image cache
        try {
            val coilCacheDir = File(context.cacheDir, "image_cache")
            if (coilCacheDir.exists()) {
                coilCacheDir.deleteRecursively()
                Log.d(TAG, "Coil image cache ryddet")
            }
        } catch (e: Exception) {
            Log.e(TAG, "Fejl ved rydning af Coil cache", e)
        }
        
        // Slet alle mapper i cache, hvis navn indeholder "image" eller "cache"
        try {
            // This local shadows the field and points at the app cache root.
            val cacheDir = context.cacheDir
            val tempDirs = cacheDir.listFiles()?.filter { 
                // "cover_art_cache" matches this filter too; it is made again below.
                it.isDirectory && (it.name.contains("image") || it.name.contains("cache"))
            }
            tempDirs?.forEach { dir ->
                dir.deleteRecursively()
                Log.d(TAG, "Ryddet cache mappe: ${dir.name}")
            }
            this.cacheDir.mkdirs()
        } catch (e: Exception) {
            Log.e(TAG, "Fejl ved rydning af cache mapper", e)
        }
        
        // Beder samleren om at køre
        System.gc()
        
        Log.d(TAG, "Cover art cache ryddet og genindlæsning tvunget")
    }
    
    /**
     * Ryd cache for korrupte filer
     */
    fun clearCorruptCache() {
        synchronized(cacheLock) {
            // Fjern null værdier fra memory cache (korrupte cache entries)
            val nullEntries = memoryCache.filter { it.value == null }
            // The keys are collected into a separate map first, so entries are not removed from
            // memoryCache while it is being iterated.
            nullEntries.keys.forEach { memoryCache.remove(it) }
        }
        
        // Slet cache filer der kan være korrupte
        if (cacheDir.exists()) {
            cacheDir.listFiles()?.forEach { file ->
                if (file.isFile && file.length() < 100) { // Meget små filer kan være korrupte
                    file.delete()
                    Log.d(TAG, "Slettet potentielt korrupt cache-fil: ${file.name}")
                }
            }
        }
        
        Log.d(TAG, "Korrupt cover art cache ryddet")
    }
    
    /**
     * Få information om cache størrelse
     */
    fun getCacheSize(): Long {
        return if (cacheDir.exists()) {
            // Nested files are counted too. The result is in bytes, or 0 when the directory is
            // missing.
            cacheDir.walkTopDown()
                .filter { it.isFile }
                .map { it.length() }
                .sum()
        } else {
            0L
        }
    }
}
