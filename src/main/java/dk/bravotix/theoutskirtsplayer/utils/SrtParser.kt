/*
 * Fetches a subtitle file over HTTP and turns it into timed lyric lines. getSrtUrlFromSongUrl
 * derives the subtitle address from an audio address. parseSrtFromUrl downloads that file on the
 * IO dispatcher, retrying once with an upper-case extension, and hands the text to
 * parseSrtContent. parseSrtContent splits the text into blocks, reads each timing line with
 * SRT_TIME_PATTERN and converts it to milliseconds through parseTime. Network failures and non-200
 * responses end in null, while malformed blocks are logged and skipped.
 */
package dk.bravotix.theoutskirtsplayer.utils

import android.util.Log

import dk.bravotix.theoutskirtsplayer.data.LyricData
import dk.bravotix.theoutskirtsplayer.data.LyricLine

import java.net.HttpURLConnection
import java.net.URL
import java.util.regex.Pattern

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object SrtParser {
    
    /**
     * Each field needs exactly its digit count, so '1:02:03,4' does not match; groups 1-4 hold the
     * start time and groups 5-8 the end time.
     */
    private val SRT_TIME_PATTERN = Pattern.compile(
        "(\\d{2}):(\\d{2}):(\\d{2}),(\\d{3})\\s*-->\\s*(\\d{2}):(\\d{2}):(\\d{2}),(\\d{3})"
    )
    
    /**
     * Returns null when the file cannot be fetched. A file that downloads but has no usable
     * entries gives an empty LyricData instead, because parseSrtContent never returns null.
     */
    suspend fun parseSrtFromUrl(srtUrl: String): LyricData? = withContext(Dispatchers.IO) {
        try {
            Log.d("SrtParser", "Forsøger at hente SRT fra: $srtUrl")
            
            val url = URL(srtUrl)
            val connection = url.openConnection() as HttpURLConnection
            connection.requestMethod = "GET"
            connection.connectTimeout = 5000
            connection.readTimeout = 10000
            
            // Reading responseCode sends the request, so connection errors and timeouts thrown
            // here go to the outer catch and give null.
            val responseCode = connection.responseCode
            Log.d("SrtParser", "SRT response code: $responseCode for URL: $srtUrl")
            
            if (responseCode == HttpURLConnection.HTTP_OK) {
                val content = connection.inputStream.bufferedReader().use { it.readText() }
                Log.d("SrtParser", "SRT content hentet, længde: ${content.length} tegn")
                parseSrtContent(content)
            } else {
                Log.w("SrtParser", "SRT ikke fundet (HTTP $responseCode): $srtUrl")
                connection.disconnect()
                
                // Hvis filen ikke findes, prøv med filendelsen i store bogstaver (.SRT)
                if (srtUrl.endsWith(".srt")) {
                    val uppercaseUrl = srtUrl.replace(".srt", ".SRT")
                    Log.d("SrtParser", "Prøver med stort case: $uppercaseUrl")
                    
                    // Errors in this retry are caught here, so they log a warning instead of
                    // reaching the outer error log.
                    try {
                        val uppercaseConnection = URL(uppercaseUrl).openConnection() as HttpURLConnection
                        uppercaseConnection.requestMethod = "GET"
                        uppercaseConnection.connectTimeout = 5000
                        uppercaseConnection.readTimeout = 10000
                        
                        val uppercaseResponseCode = uppercaseConnection.responseCode
                        Log.d("SrtParser", "SRT uppercase response code: $uppercaseResponseCode")
                        
                        if (uppercaseResponseCode == HttpURLConnection.HTTP_OK) {
                            val content = uppercaseConnection.inputStream.bufferedReader().use { it.readText() }
                            Log.d("SrtParser", "SRT uppercase content hentet, længde: ${content.length} tegn")
                            parseSrtContent(content)
                        } else {
                            uppercaseConnection.disconnect()
                            null
                        }
                    } catch (e: Exception) {
                        Log.w("SrtParser", "Fejl ved uppercase SRT forsøg: ${e.message}")
                        null
                    }
                } else {
                    null
                }
            }
        } catch (e: Exception) {
            Log.e("SrtParser", "Fejl ved hentning af SRT: ${e.message}", e)
            null
        }
    }
    
    /**
     * Bad blocks are logged and skipped rather than thrown, so empty or unrelated input gives an
     * empty list.
     */
    fun parseSrtContent(content: String): LyricData {
        val lines = mutableListOf<LyricLine>()
        
        // Normaliser line endings til \n
        val normalizedContent = content.replace("\r\n", "\n").replace("\r", "\n")
        
        // Split content into entries (separated by double newlines)
        val entries = normalizedContent.split("\n\n").filter { it.isNotBlank() }
        
        Log.d("SrtParser", "Fundet ${entries.size} SRT entries")
        
        // Entries are split on blank lines. A blank line inside one subtitle's text therefore cuts
        // it in two, and the second half, which lacks a number and timing line, is dropped.
        for (entry in entries) {
            val entryLines = entry.trim().split("\n")
            
            // A block needs a number, a timing line and at least one text line. Trimming first
            // makes index 1 the timing line even when the block had leading blank lines.
            if (entryLines.size >= 3) {
                // Linje 0: entry number (ignorer)
                // Linje 1: timing (format: 00:01:12,106 --> 00:01:19,163)
                val timingLine = entryLines[1]
                // Linje 2+: text (kan være flere linjer - samle alle)
                val text = entryLines.drop(2).joinToString(" ").trim()
                
                // Parse start og slut tid
                val timingMatcher = SRT_TIME_PATTERN.matcher(timingLine)
                // Because find() is used rather than a full match, the timing line may carry
                // trailing data. Multi-line text such as 'Hello' and 'world' joins to 'Hello
                // world', and blocks whose text is empty are skipped.
                if (timingMatcher.find() && text.isNotEmpty()) {
                    val startTime = parseTime(
                        timingMatcher.group(1).toInt(), // hours
                        timingMatcher.group(2).toInt(), // minutes
                        timingMatcher.group(3).toInt(), // seconds
                        timingMatcher.group(4).toInt()  // milliseconds
                    )
                    
                    val endTime = parseTime(
                        timingMatcher.group(5).toInt(), // hours
                        timingMatcher.group(6).toInt(), // minutes
                        timingMatcher.group(7).toInt(), // seconds
                        timingMatcher.group(8).toInt()  // milliseconds
                    )
                    
                    lines.add(LyricLine(startTime, endTime, text))
                    Log.d("SrtParser", "Tilføjet linje: $text (${startTime}ms - ${endTime}ms)")
                } else {
                    Log.w("SrtParser", "Kunne ikke parse timing eller tom tekst: '$timingLine'")
                }
            } else {
                Log.w("SrtParser", "Ugyldig entry format, forventer mindst 3 linjer: ${entryLines.size}")
            }
        }
        
        Log.d("SrtParser", "Total linjer parset: ${lines.size}")
        // Sorting restores playback order when the file lists entries out of sequence, and
        // sortedBy is stable, so equal start times keep file order.
        return LyricData(lines.sortedBy { it.startTime })
    }
    
    /**
     * The sum is computed in Long. For example, 00:01:12,106 gives (0+60+12)*1000+106 = 72106 ms.
     */
    private fun parseTime(hours: Int, minutes: Int, seconds: Int, milliseconds: Int): Long {
        return ((hours * 3600L + minutes * 60L + seconds) * 1000L + milliseconds)
    }
    
    /**
     * Generer SRT URL fra et audio URL
     * Eksempel: ".../sang.mp3" -> ".../sang.srt"
     */
    fun getSrtUrlFromSongUrl(songUrl: String): String {
        Log.d("SrtParser", "getSrtUrlFromSongUrl input: '$songUrl'")
        
        // Først erstat .mp3 med .srt
        val urlWithSrt = songUrl.replace(".mp3", ".srt", ignoreCase = true)
        Log.d("SrtParser", "After .mp3 -> .srt replacement: '$urlWithSrt'")
        
        // Encode kun specielle karakterer (+, &, etc.) men ikke alle andre karakterer
        try {
            // java.net.URL does not encode anything, so the path still holds raw characters from
            // songUrl. The '.mp3' replacement above ignores case, so 'Song.MP3' becomes
            // 'Song.srt'.
            val url = URL(urlWithSrt)
            val path = url.path
            Log.d("SrtParser", "URL path: '$path'")
            
            // Split path og encode hver del separat
            val pathParts = path.split("/")
            // Only space, &, +, # and ? are escaped, and '%' is left as it is, so an
            // already-encoded 'a%20b' stays the same. For example, 'Rock & Roll.srt' becomes
            // 'Rock%20%26%20Roll.srt'.
            val encodedParts = pathParts.map { part ->
                if (part.isNotEmpty()) {
                    // Kun encode de mest almindelige specielle karakterer
                    val encoded = part
                        .replace(" ", "%20")  // Mellemrum
                        .replace("&", "%26")  // Ampersand
                        .replace("+", "%2B")  // Plus
                        .replace("#", "%23")  // Hash
                        .replace("?", "%3F")  // Spørgsmålstegn
                    
                    if (encoded != part) {
                        Log.d("SrtParser", "Encoded segment: '$part' -> '$encoded'")
                    }
                    encoded
                } else {
                    // Empty parts come from the leading slash or doubled slashes, and keeping them
                    // lets the join restore those slashes.
                    part
                }
            }
            val encodedPath = encodedParts.joinToString("/")
            // The address is rebuilt from the protocol, host, optional port and path only, so any
            // user info, query or fragment is not carried over.
            val encodedUrl = "${url.protocol}://${url.host}${if (url.port != -1) ":${url.port}" else ""}$encodedPath"
            Log.d("SrtParser", "Final SRT URL: '$encodedUrl'")
            return encodedUrl
        } catch (e: Exception) {
            Log.e("SrtParser", "URL parsing fejlede: ${e.message}", e)
            Log.d("SrtParser", "Returning original URL: '$urlWithSrt'")
            // Hvis URL parsing fejler, returner bare den oprindelige URL med .srt
            return urlWithSrt
        }
    }
}
