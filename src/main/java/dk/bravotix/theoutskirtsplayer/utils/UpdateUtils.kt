/*
 * Asks an update feeder over HTTP for the newest APK or the full list of builds, then downloads a
 * chosen APK into the cache directory and hands it to the system package installer. All three
 * functions run on Dispatchers.IO and turn every failure into a neutral result (build 32 with no
 * URL, null, or false) instead of throwing, so callers only branch on return values. Both feeder
 * calls follow the same steps: a GET inside a ten-second timeout, a check for status 200, then
 * JSON parsing that depends on a "success" flag. The download reports progress and cancellation
 * through callbacks invoked on the main thread.
 */
package dk.bravotix.theoutskirtsplayer.utils

import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONObject

/**
 * Returns (latest_build, url) only when the feeder sets has_update and supplies a latest_apk
 * object. Every other outcome, including timeout, an HTTP error or malformed JSON, returns (32,
 * null), so a null second element means there is nothing to install.
 */
suspend fun getLatestApkInfoWithLog(branchPreference: String = "stable"): Pair<Int, String?> = withContext(Dispatchers.IO) {
    // Build number of this app, sent to the server and used as the fallback in every result.
    val CURRENT_BUILD = 32
    try {
        // A null from withTimeoutOrNull becomes the exception below, so a timeout ends in the
        // outer catch like any other failure; the 5 s connect and 8 s read timeouts bound each
        // socket wait.
        val result = withTimeoutOrNull(10_000) {
            // The preference is URL-encoded so a value containing spaces or '&' cannot alter the
            // query string.
            val feederUrl = "https://www.updates.example/player/stats/feeder.php?action=check_updates&current_build=$CURRENT_BUILD&branch_preference=${URLEncoder.encode(branchPreference, "UTF-8")}"
            val url = URL(feederUrl)
            val conn = (url.openConnection() as HttpURLConnection).apply {
                connectTimeout = 5000
                readTimeout = 8000
                requestMethod = "GET"
                setRequestProperty("User-Agent", "TheOutskirtsPlayer-Android-UpdateCheck")
            }
            // Any status other than 200 throws and is converted to (32, null) by the outer catch.
            if (conn.responseCode != 200) {
                throw Exception("HTTP error: ${conn.responseCode}")
            }
            conn.inputStream.bufferedReader().use { it.readText() }
        } ?: throw Exception("Update check timed out after 10 seconds")

        val json = JSONObject(result)
        // getBoolean throws when "success" is absent or cannot be read as a boolean, which also
        // falls through to the catch.
        val success = json.getBoolean("success")
        if (success) {
            val latestBuild = json.optInt("latest_build", CURRENT_BUILD)
            val latestApk = json.optJSONObject("latest_apk")
            // apkUrl is null only when latest_apk is missing or is not an object.
            val apkUrl = latestApk?.optString("url")
            val hasUpdate = json.optBoolean("has_update", false)
            
            // Both conditions are required: a URL without has_update, or has_update without
            // latest_apk, counts as no update.
            if (hasUpdate && apkUrl != null) {
                Log.d("UpdateUtils", "Nyeste build: $latestBuild, APK URL: $apkUrl (branch: $branchPreference)")
                latestBuild to apkUrl
            } else {
                Log.d("UpdateUtils", "Ingen nyere build fundet (current: $CURRENT_BUILD, latest: $latestBuild, branch: $branchPreference)")
                CURRENT_BUILD to null
            }
        } else {
            Log.e("UpdateUtils", "Feeder API returnerede success=false")
            CURRENT_BUILD to null
        }
    } catch (e: Exception) {
        Log.e("UpdateUtils", "Kunne ikke hente opdateringsinfo via feeder API", e)
        CURRENT_BUILD to null
    }
}

/**
 * Returns null on timeout, non-200 status, bad JSON or success=false; otherwise all three build
 * groups, each possibly empty.
 */
suspend fun getAllBuildsWithLog(): AllBuildsResponse? = withContext(Dispatchers.IO) {
    val CURRENT_BUILD = 32
    try {
        val result = withTimeoutOrNull(10_000) {
            val feederUrl = "https://www.updates.example/player/stats/feeder.php?action=get_all_builds&current_build=$CURRENT_BUILD"
            val url = URL(feederUrl)
            val conn = (url.openConnection() as HttpURLConnection).apply {
                connectTimeout = 5000
                readTimeout = 8000
                requestMethod = "GET"
                setRequestProperty("User-Agent", "TheOutskirtsPlayer-Android-BuildsCheck")
            }
            if (conn.responseCode != 200) {
                throw Exception("HTTP error: ${conn.responseCode}")
            }
            conn.inputStream.bufferedReader().use { it.readText() }
        } ?: throw Exception("Builds check timed out after 10 seconds")

        val json = JSONObject(result)
        val success = json.getBoolean("success")
        if (success) {
            // Falls back to 32 when the server omits current_build.
            val currentBuild = json.optInt("current_build", CURRENT_BUILD)
            
            // Parse stable builds
            val stableBuildsArray = json.optJSONArray("stable_builds")
            // A missing stable_builds array leaves this list empty rather than failing.
            // getJSONObject throws if an entry is not an object, which aborts the whole call with
            // null. Absent fields default to 0, "" or false, and folder defaults to "Stable" so
            // entries keep their group.
            val stableBuilds = mutableListOf<BuildInfo>()
            if (stableBuildsArray != null) {
                for (i in 0 until stableBuildsArray.length()) {
                    val buildObj = stableBuildsArray.getJSONObject(i)
                    stableBuilds.add(
                        BuildInfo(
                            build = buildObj.optInt("build"),
                            name = buildObj.optString("name"),
                            url = buildObj.optString("url"),
                            lastModified = buildObj.optLong("lastModified"),
                            size = buildObj.optLong("size"),
                            isCurrent = buildObj.optBoolean("isCurrent"),
                            isLatest = buildObj.optBoolean("isLatest"),
                            folder = buildObj.optString("folder", "Stable")
                        )
                    )
                }
            }
            
            // Parse dev builds
            val devBuildsArray = json.optJSONArray("dev_builds")
            // Same parsing as the stable list, with "Development" as the default folder.
            val devBuilds = mutableListOf<BuildInfo>()
            if (devBuildsArray != null) {
                for (i in 0 until devBuildsArray.length()) {
                    val buildObj = devBuildsArray.getJSONObject(i)
                    devBuilds.add(
                        BuildInfo(
                            build = buildObj.optInt("build"),
                            name = buildObj.optString("name"),
                            url = buildObj.optString("url"),
                            lastModified = buildObj.optLong("lastModified"),
                            size = buildObj.optLong("size"),
                            isCurrent = buildObj.optBoolean("isCurrent"),
                            isLatest = buildObj.optBoolean("isLatest"),
                            folder = buildObj.optString("folder", "Development")
                        )
                    )
                }
            }
            
            // Parse old builds
            val oldBuildsArray = json.optJSONArray("old_builds")
            // Same parsing again, with "Oldbuilds" as the default folder.
            val oldBuilds = mutableListOf<BuildInfo>()
            if (oldBuildsArray != null) {
                for (i in 0 until oldBuildsArray.length()) {
                    val buildObj = oldBuildsArray.getJSONObject(i)
                    oldBuilds.add(
                        BuildInfo(
                            build = buildObj.optInt("build"),
                            name = buildObj.optString("name"),
                            url = buildObj.optString("url"),
                            lastModified = buildObj.optLong("lastModified"),
                            size = buildObj.optLong("size"),
                            isCurrent = buildObj.optBoolean("isCurrent"),
                            isLatest = buildObj.optBoolean("isLatest"),
                            folder = buildObj.optString("folder", "Oldbuilds")
                        )
                    )
                }
            }
            
            Log.d("UpdateUtils", "Hentet ${stableBuilds.size} stable builds, ${devBuilds.size} dev builds og ${oldBuilds.size} gamle builds")
            AllBuildsResponse(currentBuild, stableBuilds, devBuilds, oldBuilds)
        } else {
            Log.e("UpdateUtils", "Feeder API returnerede success=false for getAllBuilds")
            null
        }
    } catch (e: Exception) {
        Log.e("UpdateUtils", "Kunne ikke hente alle builds via feeder API", e)
        null
    }
}

/**
 * Returns true once the installer activity has been started, not when installation finishes. It
 * returns false on cancellation or any error, and onCancelled runs in both cases, so callers use
 * it to reset their UI after a failure too.
 */
suspend fun downloadAndInstallApk(
    apkUrl: String,
    context: Context,
    onProgress: (Float) -> Unit,
    onCancelled: () -> Unit = {}
): Boolean = withContext(Dispatchers.IO) {
    try {
        val url = URL(apkUrl)
        val connection = url.openConnection() as HttpURLConnection
        connection.connectTimeout = 30000
        connection.readTimeout = 30000
        connection.setRequestProperty("User-Agent", "TheOutskirtsPlayer/1.0")
        
        // contentLength is -1 when the server sends no length; progress callbacks, including the
        // final 1f, are then skipped entirely.
        val fileLength = connection.contentLength.toLong()
        val inputStream = connection.inputStream
        
        // The fixed file name means each download overwrites the previous one in the cache
        // directory.
        val apkFile = File(context.cacheDir, "TheOutskirtsPlayer-update.apk")
        val outputStream = FileOutputStream(apkFile)
        
        val data = ByteArray(32768)
        var total = 0L
        var count: Int
        var lastProgressUpdate = 0L
        
        try {
            // isActive is checked before and after each write so a cancel stops the loop within
            // one 32 KiB chunk. Throwing CancellationException routes to the inner catch, which
            // deletes the partial file.
            while (inputStream.read(data).also { count = it } != -1) {
                if (!isActive) {
                    throw CancellationException("Download cancelled")
                }
                
                outputStream.write(data, 0, count)
                total += count.toLong()
                
                if (!isActive) {
                    throw CancellationException("Download cancelled")
                }
                
                // Progress updates are throttled to at most one every 100 ms, so the main thread
                // is not flooded with one callback per chunk.
                if (fileLength > 0 && System.currentTimeMillis() - lastProgressUpdate > 100) {
                    // For example, 1,048,576 bytes read of a 4,194,304-byte file gives 0.25.
                    val progress = total.toFloat() / fileLength.toFloat()
                    withContext(Dispatchers.Main) {
                        onProgress(progress)
                    }
                    lastProgressUpdate = System.currentTimeMillis()
                }
            }
            
            // Reports completion explicitly, because the throttle may have skipped the update for
            // the last chunk.
            if (fileLength > 0) {
                withContext(Dispatchers.Main) {
                    onProgress(1f)
                }
            }
            
            // Streams are closed before the installer is launched so the APK is fully flushed to
            // disk.
            inputStream.close()
            outputStream.close()

            // A cancel that arrives during the last chunk still prevents the installer from
            // opening.
            if (!isActive) {
                throw CancellationException("Download cancelled")
            }
            
            val intent = Intent(Intent.ACTION_VIEW)
            // The authority must match a FileProvider declared as packageName + ".provider".
            // getUriForFile throws IllegalArgumentException if the cache directory is not among
            // its paths, and the generic handler catches that.
            val uri = FileProvider.getUriForFile(
                context,
                "${context.packageName}.provider",
                apkFile
            )
            intent.setDataAndType(uri, "application/vnd.android.package-archive")
            // The read grant lets the installer open the content URI; NEW_TASK allows starting it
            // from a context that is not an activity.
            intent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK
            
            withContext(Dispatchers.Main) {
                context.startActivity(intent)
            }
            Log.d("UpdateUtils", "APK downloadet og installeringsintent startet")
            true
        } catch (e: CancellationException) {
            // Cleanup closes both streams and removes the partial APK so a truncated file is never
            // left behind.
            try {
                inputStream.close()
                outputStream.close()
                if (apkFile.exists()) {
                    apkFile.delete()
                }
            } catch (cleanupError: Exception) {
                Log.e("UpdateUtils", "Fejl ved cleanup", cleanupError)
            }
            Log.d("UpdateUtils", "Download blev annulleret af brugeren")
            // NonCancellable lets the callback run even though this coroutine is already
            // cancelled; a plain withContext would throw at once and skip it.
            withContext(NonCancellable + Dispatchers.Main) {
                onCancelled()
            }
            false
        } catch (e: Exception) {
            try {
                inputStream.close()
                outputStream.close()
                if (apkFile.exists()) {
                    apkFile.delete()
                }
            } catch (cleanupError: Exception) {
                Log.e("UpdateUtils", "Fejl ved cleanup", cleanupError)
            }
            // Remove the partial download, then let the outer handler report the failure
            throw e
        }
    } catch (e: CancellationException) {
        Log.d("UpdateUtils", "Download blev annulleret af brugeren")
        withContext(NonCancellable + Dispatchers.Main) {
            onCancelled()
        }
        false
    } catch (e: Exception) {
        // Connection, stream and provider errors, including those rethrown by the inner handler,
        // end here and are reported through onCancelled.
        Log.e("UpdateUtils", "Fejl ved download/installation af APK", e)
        withContext(Dispatchers.Main) {
            onCancelled()
        }
        false
    }
}
