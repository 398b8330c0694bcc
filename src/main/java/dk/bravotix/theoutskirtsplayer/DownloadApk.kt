/*
 * Streams a URL into a file in 4096-byte chunks and updates a shared progress fraction after each
 * chunk; the file, stream and connection are closed whether the loop ends or throws.
 */
package dk.bravotix.theoutskirtsplayer

import androidx.compose.runtime.MutableState
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL

suspend fun downloadApk(
    apkUrl: String,
    apkFile: File,
    progress: MutableState<Float>
) {
    val connection = URL(apkUrl).openConnection() as HttpURLConnection
    connection.connect()
    val fileLength = connection.contentLength
    val input = connection.inputStream
    val output = FileOutputStream(apkFile)
    val buffer = ByteArray(4096)
    var total = 0L
    var count: Int
    try {
        // read returns -1 at end of stream, and count holds each chunk's size, so 10000 bytes
        // received of 40000 gives progress 0.25.
        while (input.read(buffer).also { count = it } != -1) {
            total += count
            output.write(buffer, 0, count)
            // Progress stays at 0 when the server sends no content length
            progress.value = if (fileLength > 0) total / fileLength.toFloat() else 0f
        }
    } finally {
        output.close()
        input.close()
        connection.disconnect()
    }
}
