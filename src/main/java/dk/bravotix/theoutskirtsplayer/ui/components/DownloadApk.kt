/*
 * Streams an HTTP download into the file in 4 KB chunks, updating the shared progress state after
 * every chunk until the stream ends.
 */
package dk.bravotix.theoutskirtsplayer.ui.components

import androidx.compose.runtime.MutableState
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL

/**
 * Download the APK at [apkUrl] into [apkFile], reporting progress as a fraction
 */
suspend fun downloadApk(
    apkUrl: String,
    apkFile: File,
    downloadProgress: MutableState<Float>,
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
        while (input.read(buffer).also { count = it } != -1) {
            output.write(buffer, 0, count)
            total += count
            // Progress is bytes so far over the reported length, so 2048 of 8192 gives 0.25; an
            // unknown length of -1 keeps it at 0.
            downloadProgress.value = if (fileLength > 0) total.toFloat() / fileLength else 0f
        }
    } finally {
        output.close()
        input.close()
        connection.disconnect()
    }
}
