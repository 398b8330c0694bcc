/*
 * Checks that a download cut off midway leaves no partial file in the waveform cache. A bare HTTP
 * server on a loopback socket serves one song, and its first response stops halfway through the
 * body. The test calls WaveformExtractor twice for the same URL. It then checks the cache file,
 * whose name is the hex MD5 of the URL.
 */
package dk.bravotix.theoutskirtsplayer

import android.content.Context
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.security.MessageDigest
import kotlin.concurrent.thread

/** The local waveform's download into its cache folder, from a server whose connection drops once. */
@RunWith(RobolectricTestRunner::class)
class WaveformExtractorTest {
    @Test
    fun droppedDownloadIsNotKeptAsTheCachedFile() = runBlocking {
        val context = ApplicationProvider.getApplicationContext<Context>()
        val song = ByteArray(200_000) { it.toByte() }
        // Only the server thread reads and decrements this. With 1, the first request is truncated
        // and every later one is complete.
        var drops = 1
        val server = ServerSocket(0, 10, InetAddress.getLoopbackAddress())
        thread(isDaemon = true) {
            while (!server.isClosed) runCatching { server.accept() }.getOrNull()?.use { socket ->
                val request = socket.getInputStream().bufferedReader()
                // This reads past the request headers up to the blank line, without inspecting
                // them.
                while (request.readLine().orEmpty().isNotEmpty()) Unit
                // one chunk with the whole song; the first time the connection drops halfway through it
                val out = socket.getOutputStream()
                // The chunk-size line announces all 200,000 bytes (30d40 in hex). So sending half
                // of them and then closing the socket breaks the chunk off mid-way.
                out.write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n${Integer.toHexString(song.size)}\r\n".toByteArray())
                if (drops-- > 0) out.write(song, 0, song.size / 2) else out.write(song + "\r\n0\r\n\r\n".toByteArray())
                out.flush()
            }
        }
        val url = "http://127.0.0.1:${server.localPort}/Night%20Drive.mp3"
        WaveformExtractor.extractWaveform(context, Uri.parse(url))  // the download breaks off
        WaveformExtractor.extractWaveform(context, Uri.parse(url))  // and is made again, whole
        server.close()

        // This builds the name the same way: MD5 of the full URL string, each byte as two
        // lowercase hex digits. The length must equal the whole 200,000-byte song.
        val name = MessageDigest.getInstance("MD5").digest(url.toByteArray()).joinToString("") { "%02x".format(it) }
        assertEquals(song.size.toLong(), File(context.cacheDir, "waveform_cache/$name").length())
    }
}
