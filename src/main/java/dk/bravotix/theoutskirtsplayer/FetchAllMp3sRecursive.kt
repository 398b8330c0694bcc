/*
 * Crawls a directory-listing site breadth-first from the base URL, fetching each folder page off
 * the main thread and collecting every .mp3 link as an absolute URL and a Song. Folder links
 * become relative paths in a FIFO queue, bounded by a visited set and a 50-visit cap. After the
 * walk, the URLs are merged into the model's list without duplicates, any found songs replace its
 * song list, and its loading-error state is set.
 */
package dk.bravotix.theoutskirtsplayer

import android.util.Log

import dk.bravotix.theoutskirtsplayer.utils.HtmlUtils

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Fetches all mp3s recursively from the base URL and its subfolders.
 * Returns a list of absolute mp3 URLs.
 * Altid rå path fra JSOUP bruges til navigation!
 */
suspend fun fetchAllMp3sRecursive(
    onProgress: (Int, Int, String, Int) -> Unit,
    model: MusicPlayerViewModel
): List<String> {
    val baseUrl = "http://www.music.example/musicmp3s/"
    val visitedPaths = mutableSetOf<String>()
    // Paths are relative to baseUrl, with the empty string standing for the base folder;
    // removeAt(0) below makes this a FIFO queue.
    val queue = mutableListOf<String>("")
    val result = mutableListOf<String>()
    val songs = mutableListOf<Song>()
    var visitCount = 0
    // Only paths that are not skipped count toward the cap, including ones whose fetch fails.
    val maxVisits = 50 // Safety limit to prevent infinite loops
    var hasError = false
    var errorMessage = ""
    while (queue.isNotEmpty() && visitCount < maxVisits) {
        val currentPath = queue.removeAt(0)
        if (visitedPaths.contains(currentPath)) {
            Log.d("MusicPlayerViewModel", "Skipping already visited path: '$currentPath'")
            continue
        }
        visitedPaths.add(currentPath)
        // currentPath er altid rå path fra JSOUP
        val normalizedPath = currentPath.replace("//", "/").removePrefix("/").removeSuffix("/")
        // For example, "rock//live/" normalizes to "rock/live" and is fetched as baseUrl +
        // "rock/live/".
        val pathForUrl = if (normalizedPath.isEmpty()) baseUrl else baseUrl + normalizedPath + "/"
        try {
            Log.d("MusicPlayerViewModel", "Visiting directory: $pathForUrl (path: '$currentPath', normalized: '$normalizedPath')")
            val doc = withContext(Dispatchers.IO) {
                fetchSongListDocument(pathForUrl)
            }
            // Find alle mp3-links
            val mp3Links = doc.select("a[href$=.mp3]")
            for (link in mp3Links) {
                val nameRaw = link.text()
                val name = HtmlUtils.decodeHtmlAndUrl(nameRaw)
                val href = link.attr("href")
                
                if (name.contains("&") || nameRaw.contains("&amp;")) {
                    Log.d("MusicPlayerViewModel", "Recursive found song with &: rawName='$nameRaw' -> name='$name', rawHref='$href' -> href='$href'")
                }
                
                // The href is appended unchanged to the current folder, so href "a.mp3" inside
                // "rock" gives baseUrl + "rock/a.mp3".
                val absoluteUrl = if (normalizedPath.isEmpty()) {
                    baseUrl + href
                } else {
                    baseUrl + normalizedPath + "/" + href
                }
                result.add(absoluteUrl)
                songs.add(Song(name, absoluteUrl))
            }
            // Find alle mapper (links der ender med / og ikke er absolutte URLs)
            val allLinks = doc.select("a[href]")
            for (link in allLinks) {
                val href = link.attr("href")
                if (!href.endsWith("/")) continue
                // Skip absolute URLs
                if (href.startsWith("http")) continue
                
                // Extra validation to prevent malformed URLs
                if (href.startsWith("//") || href == "../" || href.contains("musicmp3s") || href.contains("://")) {
                    Log.d("MusicPlayerViewModel", "Rejected folder link: '$href' (contains invalid characters or is duplicate)")
                    continue
                }
                // A leading slash is stripped, so "/jazz/" and "jazz/" both become "jazz", which
                // is then nested under the current path.
                val folderName = href.removePrefix("/").removeSuffix("/")
                if (folderName == "stats" || folderName == "oldbuilds") {
                    Log.d("MusicPlayerViewModel", "Ignoreret mappe i rekursiv scanning: '$folderName'")
                    continue
                }
                val newPath = if (normalizedPath.isEmpty()) folderName else "$normalizedPath/$folderName"
                // Checking both the visited set and the queue stops a folder linked from several
                // pages from being queued twice.
                if (!visitedPaths.contains(newPath) && !queue.contains(newPath)) {
                    Log.d("MusicPlayerViewModel", "Adding folder to visit: '$newPath'")
                    queue.add(newPath)
                } else {
                    Log.d("MusicPlayerViewModel", "Skipping duplicate/visited folder: '$newPath'")
                }
            }
        } catch (e: Exception) {
            // The walk continues past a failed folder, but hasError stays set and errorMessage
            // keeps only the latest failure.
            Log.e("MusicPlayerViewModel", "Fejl ved hentning af mappe: $pathForUrl", e)
            errorMessage = "Kunne ikke indlæse mappe: ${e.message}"
            hasError = true
        }
        // The reported total is visits so far plus queued paths, e.g. (1, 4, "", n) after the base
        // page yields three folders.
        visitCount++
        // Opdater progress callback efter hver URL
        onProgress.invoke(visitCount, queue.size + visitCount, currentPath, result.size)
    }
    if (visitCount >= maxVisits) {
        Log.w("MusicPlayerViewModel", "Nåede maksimalt antal mappebesøg ($maxVisits), stoppede for at forhindre uendelige loops")
    }
    
    // Append to existing URLs instead of replacing
    model.allMp3Urls = (model.allMp3Urls + result).distinct()
    // The logged total is the merged, de-duplicated list, so it can exceed this run's result size.
    Log.d("MusicPlayerViewModel", "fetchAllMp3sRecursive added ${result.size} URLs, total: ${model.allMp3Urls.size} URLs")
    // The songs found become the song list (the splash fallback)
    if (songs.isNotEmpty()) model.updateSongs(songs)
    result.forEach { url -> if (url.contains("&")) Log.d("MusicPlayerViewModel", "Recursive search found URL with &: '$url'") }
    
    // Update loading state
    if (!hasError && result.isNotEmpty()) {
        // Success needs no failed folder and at least one mp3; otherwise the no-songs message
        // takes precedence over a fetch error.
        model._hasLoadingError.value = false
        model._loadingErrorMessage.value = null
    } else {
        model._hasLoadingError.value = true
        model._loadingErrorMessage.value = if (result.isEmpty()) "Ingen sange fundet på serveren" else errorMessage
    }
    
    return result
}
