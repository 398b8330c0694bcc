/*
 * Blocking HTTP GET that returns the whole response body as text. Timeouts and IO errors,
 * including those from error status codes, propagate to the caller, so it must run off the main
 * thread.
 */
package dk.bravotix.theoutskirtsplayer

import java.net.HttpURLConnection
import java.net.URL

/**
 * Reads the body at [url] (10 s to connect, 15 s to read) and releases the connection, also when
 * reading fails.
 */
internal fun readUrlText(url: String): String =
    (URL(url).openConnection() as HttpURLConnection).run {
        connectTimeout = 10000
        readTimeout = 15000
        try { inputStream.bufferedReader().use { it.readText() } } finally { disconnect() }
    }
