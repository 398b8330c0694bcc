/*
 * Serves cached cover-art JPEGs, WebVTT lyrics and a health check over minimal HTTP/1.1 from a
 * socket bound on the device's Wi-Fi address, so other devices on the same network can fetch them
 * by URL. start() must run first: until it binds a port, getServerUrl() returns null and every add
 * method returns null. addCoverArt, addLyrics and addAppIcon store content in two concurrent maps
 * and return a URL whose path carries the map key. An accept loop on the thread pool hands each
 * connection to handleRequest, which reads only the request line, routes the path through
 * handleHttpRequest, writes one response and closes the socket.
 */
package dk.bravotix.theoutskirtsplayer.utils

import android.content.Context
import android.net.wifi.WifiManager
import android.util.Log
import androidx.core.content.ContextCompat
import dk.bravotix.theoutskirtsplayer.R
import dk.bravotix.theoutskirtsplayer.data.LyricData
import java.io.BufferedReader
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStreamReader
import java.io.OutputStream
import java.net.ServerSocket
import java.net.Socket
import java.security.MessageDigest
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors

/**
 * Lightweight HTTP server to serve cover art and lyrics files
 */
class CoverArtServer(private val context: Context) {

    companion object {
        private const val TAG = "CoverArtServer"
        private const val PORT = 8888
        /**
         * Together with the end value this is an inclusive range, so start() tries eleven ports,
         * 8888 through 8898, in ascending order.
         */
        private const val DEFAULT_PORT_RANGE_START = 8888
        private const val DEFAULT_PORT_RANGE_END = 8898
        /**
         * When a cache already holds this many entries, the next add clears the whole cache before
         * inserting, rather than evicting a single entry.
         */
        private const val MAX_CACHE_SIZE = 50 // Maksimalt antal elementer i hver cache
    }

    /**
     * Stays null until start() binds a port; getServerUrl() reads its localPort to build every
     * returned URL.
     */
    private var serverSocket: ServerSocket? = null
    /**
     * One thread is taken by the accept loop for as long as the server runs, which leaves three
     * threads to handle requests concurrently.
     */
    private val executor = Executors.newFixedThreadPool(4)
    /**
     * Written by start() and stop() and read by the accept loop; once it is false, the loop exits
     * and the IOException from the closed socket is not logged.
     */
    private var isRunning = false

    // Cache for cover art og lyrics
    private val coverArtCache = ConcurrentHashMap<String, ByteArray>()
    /**
     * Concurrent maps, because add methods write from the caller's thread while handler threads
     * read the same entries.
     */
    private val lyricsCache = ConcurrentHashMap<String, String>()

    /**
     * Start the HTTP server
     * @return The server URL or null if failed to start
     */
    fun start(): String? {
        // Any exception that escapes the port search, URL building or task submission is logged,
        // and start() returns null.
        return try {
            // Try to find an available port
            var port = DEFAULT_PORT_RANGE_START
            // A bind failure moves to the next port; e.g. if 8888 and 8889 are busy, the third
            // attempt binds 8890, and break leaves port at 8890 for the URL.
            while (port <= DEFAULT_PORT_RANGE_END) {
                try {
                    serverSocket = ServerSocket(port)
                    break
                } catch (e: IOException) {
                    port++
                    if (port > DEFAULT_PORT_RANGE_END) {
                        Log.e(TAG, "Kunne ikke finde ledig port")
                        return null
                    }
                }
            }

            // Set before the loop is submitted so that its first condition check passes.
            isRunning = true
            // Built from the Wi-Fi IP rather than localhost, so the URL is reachable from other
            // devices on the LAN.
            val serverUrl = "http://${getLocalIpAddress()}:$port"
            Log.d(TAG, "Cover Art Server startet på: $serverUrl")

            // Start server thread
            executor.submit {
                // accept() blocks until a client connects; stop() closing the socket makes it
                // throw, the catch stays silent because isRunning is false, and the closed check
                // ends the loop.
                while (isRunning && serverSocket?.isClosed == false) {
                    try {
                        val clientSocket = serverSocket?.accept()
                        // Each connection runs on another pool thread, which owns closing that
                        // socket.
                        clientSocket?.let { socket ->
                            executor.submit { handleRequest(socket) }
                        }
                    } catch (e: IOException) {
                        if (isRunning) {
                            Log.e(TAG, "Fejl i server socket", e)
                        }
                    }
                }
            }

            serverUrl
        } catch (e: Exception) {
            Log.e(TAG, "Fejl ved start af server", e)
            null
        }
    }

    /**
     * Stop the HTTP server
     */
    fun stop() {
        // Cleared before the socket is closed, so the accept loop treats its resulting exception
        // as a shutdown and not as an error.
        isRunning = false
        try {
            serverSocket?.close()
            // shutdown() lets handlers that are already running or queued finish, while new tasks
            // are refused.
            executor.shutdown()
            Log.d(TAG, "Cover Art Server stoppet")
        } catch (e: IOException) {
            Log.e(TAG, "Fejl ved stop af server", e)
        }
    }

    /**
     * Add cover art bytes to the cache for serving
     * @param songUrl The song URL to generate a unique identifier
     * @param coverArt The cover art bytes (JPEG format)
     * @return The URL path for the cover art, or null if failed
     */
    fun addCoverArt(songUrl: String, coverArt: ByteArray): String? {
        // Null before start(), so nothing is cached for a server that has no port.
        val baseUrl = getServerUrl() ?: return null

        // Valider cover art data
        if (coverArt.isEmpty()) {
            Log.w(TAG, "Cover art data er tom for: $songUrl")
            return null
        }

        // Generer et unikt ID baseret på song URL
        val coverArtId = "img_${getMD5Hash(songUrl)}"

        // Tjek cache størrelse og rydd hvis nødvendigt
        if (coverArtCache.size >= MAX_CACHE_SIZE) {
            Log.d(TAG, "Cache er fuld, rydder den...")
            coverArtCache.clear()
        }

        // Gem cover art bytes i cache
        coverArtCache[coverArtId] = coverArt

        Log.d(TAG, "Cover art tilføjet til cache: ID=$coverArtId, størrelse=${coverArt.size} bytes, sang=$songUrl")
        Log.d(TAG, "Cache nu indeholder ${coverArtCache.size} billeder: ${coverArtCache.keys.joinToString(", ")}")
        // The handler strips "/cover/" and ".jpg" from the request path to recover exactly this ID
        // as the map key.
        return "$baseUrl/cover/$coverArtId.jpg"
    }

    /**
     * Add lyrics as WebVTT to the cache for serving
     * @param songUrl The song URL to generate a unique identifier
     * @param lyricsData The lyrics data to convert to WebVTT
     * @return The URL path for the lyrics, or null if failed
     */
    fun addLyrics(songUrl: String, lyricsData: LyricData): String? {
        val baseUrl = getServerUrl() ?: return null

        // Konverter til WebVTT format
        val webVTTContent = WebVTTConverter.convertToWebVTT(lyricsData)

        // An empty conversion stores nothing and returns null, so a caller never gets a URL that
        // would only produce 404.
        if (webVTTContent.isEmpty()) {
            Log.w(TAG, "WebVTT content er tom for: $songUrl")
            return null
        }

        // Generer et unikt ID baseret på song URL
        val lyricsId = "lyrics_${getMD5Hash(songUrl)}"

        // Tjek cache størrelse og rydd hvis nødvendigt
        if (lyricsCache.size >= MAX_CACHE_SIZE) {
            Log.d(TAG, "Lyrics cache er fuld, rydder den...")
            lyricsCache.clear()
        }

        // Gem lyrics i cache
        lyricsCache[lyricsId] = webVTTContent

        Log.d(TAG, "Lyrics tilføjet til cache: ID=$lyricsId, størrelse=${webVTTContent.length} tegn, sang=$songUrl")
        // Mirrors the cover URL scheme; the handler removes "/lyrics/" and ".vtt" to get the key.
        return "$baseUrl/lyrics/$lyricsId.vtt"
    }

    /**
     * Add app icon to the cache for serving
     * @return The URL path for the app icon, or null if failed
     */
    fun addAppIcon(): String? {
        val baseUrl = getServerUrl() ?: return null

        try {
            // Konverter app ikon til bytes
            val appIconBytes = getAppIconAsBytes()
            if (appIconBytes != null) {
                // Gem app ikon i cache med fast ID
                coverArtCache["app_icon"] = appIconBytes
                Log.d(TAG, "App ikon tilføjet til cache: størrelse=${appIconBytes.size} bytes")
                // Served through the same /cover/ route as album art, so the handler needs no
                // separate branch for it.
                return "$baseUrl/cover/app_icon.jpg"
            }
        } catch (e: Exception) {
            Log.e(TAG, "Fejl ved tilføjelse af app ikon", e)
        }

        return null
    }

    /**
     * Konverter app ikon til bytes
     */
    private fun getAppIconAsBytes(): ByteArray? {
        return try {
            val appIconDrawable = ContextCompat.getDrawable(context, R.drawable.ic_music_note)
            if (appIconDrawable != null) {
                // A BitmapDrawable already has pixels; any other drawable is rasterized onto a new
                // bitmap below.
                val bitmap = when (appIconDrawable) {
                    is android.graphics.drawable.BitmapDrawable -> appIconDrawable.bitmap
                    else -> {
                        // Vector drawables are sized by their intrinsic pixel size at the current
                        // density; any other type falls back to 256 by 256.
                        val width = if (appIconDrawable is android.graphics.drawable.VectorDrawable) {
                            appIconDrawable.intrinsicWidth
                        } else 256
                        val height = if (appIconDrawable is android.graphics.drawable.VectorDrawable) {
                            appIconDrawable.intrinsicHeight
                        } else 256

                        val bitmap = android.graphics.Bitmap.createBitmap(width, height, android.graphics.Bitmap.Config.ARGB_8888)
                        val canvas = android.graphics.Canvas(bitmap)
                        // A Drawable draws into its bounds, so they have to cover the whole canvas
                        // before draw() is called.
                        appIconDrawable.setBounds(0, 0, canvas.width, canvas.height)
                        appIconDrawable.draw(canvas)
                        bitmap
                    }
                }

                val outputStream = ByteArrayOutputStream()
                // Quality 90 of 100; the result is what the /cover/ route sends with Content-Type
                // image/jpeg.
                bitmap.compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, outputStream)
                outputStream.toByteArray()
            } else null
        } catch (e: Exception) {
            Log.e(TAG, "Fejl ved konvertering af app ikon", e)
            null
        }
    }

    /**
     * Ryd cover art og lyrics fra cache
     */
    fun clearCache() {
        // Also removes the app icon; every URL handed out earlier answers 404 until content is
        // added again.
        coverArtCache.clear()
        lyricsCache.clear()
        Log.d(TAG, "CoverArtServer cache ryddet")
    }

    /**
     * Generer MD5 hash for en streng
     */
    private fun getMD5Hash(input: String): String {
        // The hash serves only to derive a fixed-length key from a URL of any length; Kotlin's
        // toByteArray() encodes as UTF-8.
        val md = MessageDigest.getInstance("MD5")
        val messageDigest = md.digest(input.toByteArray())
        // Each of the 16 digest bytes becomes two lowercase hex digits, negative bytes included,
        // giving 32 characters.
        return messageDigest.joinToString("") { "%02x".format(it) }
    }

    /**
     * Get the server base URL
     */
    private fun getServerUrl(): String? {
        // The IP is looked up on every call, so each URL reflects the current Wi-Fi address,
        // combined with the port actually bound.
        val serverIP = getLocalIpAddress()
        serverSocket?.let { socket ->
            return "http://$serverIP:${socket.localPort}"
        }
        return null
    }

    /**
     * Handle incoming HTTP requests
     */
    private fun handleRequest(clientSocket: Socket) {
        // Declared outside the try so the finally block can close whatever was opened.
        var reader: BufferedReader? = null
        var outputStream: OutputStream? = null

        try {
            // Set socket timeout
            clientSocket.soTimeout = 10000 // 10 seconds
            // Disables Nagle's algorithm so small header writes go out immediately instead of
            // being held back.
            clientSocket.tcpNoDelay = true

            // Only the request line is ever read; request headers and any body are ignored.
            reader = BufferedReader(InputStreamReader(clientSocket.getInputStream()))
            outputStream = clientSocket.getOutputStream()

            // Null means the client closed without sending anything; no response is written and
            // the finally block closes the socket.
            val requestLine = reader.readLine()
            if (requestLine != null) {
                Log.d(TAG, "Request: $requestLine")

                // Parse request line (GET /path HTTP/1.1)
                val parts = requestLine.split(" ")
                // A line with fewer than two space-separated tokens gets no response at all; any
                // method other than OPTIONS goes through the same path routing.
                if (parts.size >= 2) {
                    val method = parts[0]
                    val path = parts[1]

                    // Handle the request
                    handleHttpRequest(path, outputStream, method)

                    // Ensure response is sent
                    outputStream.flush()
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Fejl ved håndtering af request", e)
        } finally {
            // Closing the output stream also closes the socket, so the later closes act only as a
            // fallback.
            try {
                outputStream?.close()
                reader?.close()
                clientSocket.close()
            } catch (e: Exception) {
                Log.e(TAG, "Fejl ved lukning af streams/socket", e)
            }
        }
    }

    /**
     * Handle specific HTTP requests
     */
    private fun handleHttpRequest(path: String, outputStream: OutputStream, method: String = "GET") {
        // Handle OPTIONS requests for CORS preflight
        if (method == "OPTIONS") {
            // Preflight requests are answered before routing, for every path.
            sendCorsResponse(outputStream)
            return
        }

        when {
            path.startsWith("/cover/") -> {
                // e.g. "/cover/img_ab12.jpg" becomes "img_ab12" and "/cover/app_icon.jpg" becomes
                // "app_icon".
                val coverArtId = path.removePrefix("/cover/").removeSuffix(".jpg")
                val coverArtBytes = coverArtCache[coverArtId]

                Log.d(TAG, "Cover art anmodet: ID=$coverArtId, fundet=${coverArtBytes != null}, cache_størrelse=${coverArtCache.size}")
                Log.d(TAG, "Tilgængelige cache keys: ${coverArtCache.keys.joinToString(", ")}")

                // An entry that is present but empty is treated like a missing one and answered
                // with 404.
                if (coverArtBytes != null && coverArtBytes.isNotEmpty()) {
                    Log.d(TAG, "Sender cover art: ID=$coverArtId, størrelse=${coverArtBytes.size} bytes")
                    sendImageResponse(outputStream, coverArtBytes)
                } else {
                    if (coverArtBytes != null && coverArtBytes.isEmpty()) {
                        Log.w(TAG, "Cover art fundet men er tom: ID=$coverArtId")
                    } else {
                        Log.w(TAG, "Cover art ikke fundet: ID=$coverArtId")
                        Log.w(TAG, "Alle tilgængelige keys: ${coverArtCache.keys.joinToString(", ")}")
                    }
                    sendNotFoundResponse(outputStream)
                }
            }
            path.startsWith("/lyrics/") -> {
                // e.g. "/lyrics/lyrics_ab12.vtt" becomes "lyrics_ab12", the key addLyrics stored.
                val lyricsId = path.removePrefix("/lyrics/").removeSuffix(".vtt")
                val lyricsContent = lyricsCache[lyricsId]

                Log.d(TAG, "Lyrics anmodet: ID=$lyricsId, fundet=${lyricsContent != null}, cache_størrelse=${lyricsCache.size}")

                if (lyricsContent != null && lyricsContent.isNotEmpty()) {
                    Log.d(TAG, "Sender lyrics: ID=$lyricsId, størrelse=${lyricsContent.length} tegn")
                    sendLyricsResponse(outputStream, lyricsContent)
                } else {
                    Log.w(TAG, "Lyrics ikke fundet: ID=$lyricsId")
                    sendNotFoundResponse(outputStream)
                }
            }
            // Exact match, so "/health/" or "/health?x" falls through to 404.
            path == "/health" -> {
                sendHealthResponse(outputStream)
            }
            else -> {
                sendNotFoundResponse(outputStream)
            }
        }
    }

    /**
     * Send image response with CORS headers
     */
    private fun sendImageResponse(outputStream: OutputStream, imageData: ByteArray) {
        // Errors are logged and rethrown, so handleRequest logs them again and its finally block
        // still closes the socket.
        try {
            Log.d(TAG, "Sender billede med størrelse: ${imageData.size} bytes")

            // Byg HTTP response headers
            val contentLength = "Content-Length: ${imageData.size}\r\n"
            val dateHeader = "Date: ${getCurrentDateString()}\r\n"

            // The empty "\r\n" line ends the header block; "Connection: close" matches the handler
            // closing the socket after this single response.
            val headers = "HTTP/1.1 200 OK\r\n" +
                    "Content-Type: image/jpeg\r\n" +
                    contentLength +
                    "Access-Control-Allow-Origin: *\r\n" +
                    "Cache-Control: public, max-age=3600\r\n" +
                    "Connection: close\r\n" +
                    dateHeader +
                    "\r\n"

            // Send headers først
            outputStream.write(headers.toByteArray())
            outputStream.flush()

            // Send billede data
            outputStream.write(imageData)
            outputStream.flush()

            Log.d(TAG, "Billede sendt: ${imageData.size} bytes")
        } catch (e: Exception) {
            Log.e(TAG, "Fejl ved sending af billede", e)
            throw e
        }
    }

    /**
     * Send lyrics response with CORS headers
     */
    private fun sendLyricsResponse(outputStream: OutputStream, lyricsContent: String) {
        try {
            Log.d(TAG, "Sender lyrics med størrelse: ${lyricsContent.length} tegn")

            // Content-Length must count encoded bytes, not characters; e.g. "æ" is one character
            // but two UTF-8 bytes.
            val lyricsBytes = lyricsContent.toByteArray(Charsets.UTF_8)
            val contentLength = "Content-Length: ${lyricsBytes.size}\r\n"
            val dateHeader = "Date: ${getCurrentDateString()}\r\n"

            val headers = "HTTP/1.1 200 OK\r\n" +
                    "Content-Type: text/vtt; charset=utf-8\r\n" +
                    contentLength +
                    "Access-Control-Allow-Origin: *\r\n" +
                    "Cache-Control: public, max-age=3600\r\n" +
                    "Connection: close\r\n" +
                    dateHeader +
                    "\r\n"

            // Send headers først
            outputStream.write(headers.toByteArray())
            outputStream.flush()

            // Send lyrics data
            outputStream.write(lyricsBytes)
            outputStream.flush()

            Log.d(TAG, "Lyrics sendt: ${lyricsBytes.size} bytes")
        } catch (e: Exception) {
            Log.e(TAG, "Fejl ved sending af lyrics", e)
            throw e
        }
    }

    /**
     * Get current date string for HTTP Date header
     */
    private fun getCurrentDateString(): String {
        // A new formatter on each call avoids sharing a SimpleDateFormat, which isn't thread-safe,
        // across concurrent handler threads.
        val dateFormat = java.text.SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US)
        // The zone must be GMT for the literal 'GMT' suffix to be correct; Locale.US keeps day and
        // month names in English.
        dateFormat.timeZone = java.util.TimeZone.getTimeZone("GMT")
        return dateFormat.format(java.util.Date())
    }

    /**
     * Send CORS preflight response for OPTIONS requests
     */
    private fun sendCorsResponse(outputStream: OutputStream) {
        // The response has no body, hence Content-Length 0; Max-Age 86400 seconds lets a client
        // reuse the preflight result for one day.
        val response = "HTTP/1.1 200 OK\r\n" +
                "Access-Control-Allow-Origin: *\r\n" +
                "Access-Control-Allow-Methods: GET, POST, OPTIONS\r\n" +
                "Access-Control-Allow-Headers: Content-Type, Authorization\r\n" +
                "Access-Control-Max-Age: 86400\r\n" +
                "Content-Length: 0\r\n" +
                "\r\n"

        outputStream.write(response.toByteArray())
        outputStream.flush()
    }

    /**
     * Send 404 response
     */
    private fun sendNotFoundResponse(outputStream: OutputStream) {
        // This one body text is used for every 404, including missing lyrics and unknown paths; it
        // is ASCII, so its length equals its byte count.
        val body = "Cover not found"
        val response = "HTTP/1.1 404 Not Found\r\n" +
                "Content-Type: text/plain\r\n" +
                "Content-Length: ${body.length}\r\n" +
                "Access-Control-Allow-Origin: *\r\n" +
                "\r\n" +
                body

        outputStream.write(response.toByteArray())
        outputStream.flush()
    }

    /**
     * Send health check response
     */
    private fun sendHealthResponse(outputStream: OutputStream) {
        // A fixed "OK" body lets a client check that the server is reachable without knowing any
        // cache key.
        val body = "OK"
        val response = "HTTP/1.1 200 OK\r\n" +
                "Content-Type: text/plain\r\n" +
                "Content-Length: ${body.length}\r\n" +
                "Access-Control-Allow-Origin: *\r\n" +
                "\r\n" +
                body

        outputStream.write(response.toByteArray())
        outputStream.flush()
    }

    /**
     * Get local IP address of the Wi-Fi connection
     */
    private fun getLocalIpAddress(): String {
        return try {
            val wifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
            val wifiInfo = wifiManager.connectionInfo
            val ipAddress = wifiInfo.ipAddress
            String.format(
                Locale.US,
                "%d.%d.%d.%d",
                ipAddress and 0xff,
                ipAddress shr 8 and 0xff,
                ipAddress shr 16 and 0xff,
                ipAddress shr 24 and 0xff
            )
        } catch (e: Exception) {
            // The loopback fallback yields URLs that only the device itself can reach.
            Log.e(TAG, "Fejl ved hentning af lokal IP", e)
            "127.0.0.1" // Fallback
        }
    }
}
