/*
 * Fetches a directory listing page over HTTP, turns its table rows into directory, APK and MP3
 * entries, and publishes them as state flows together with the current path and a loading flag.
 * Every navigation call works out a relative path and goes through loadDirectory. The raw page is
 * kept in lastHtml, and the getter methods parse it again on demand instead of reading the entries
 * flow. Paths are relative to rootUrl and, apart from the root, end with a slash.
 */
package dk.bravotix.theoutskirtsplayer

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.util.regex.Pattern
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class FileBrowserViewModel : ViewModel() {
    private val rootUrl = "http://www.mp3archive.example/mp3s/"
    private val _currentPath = MutableStateFlow("")
    val currentPath: StateFlow<String> = _currentPath.asStateFlow()
    private val _entries = MutableStateFlow<List<FileEntry>>(emptyList())
    val entries: StateFlow<List<FileEntry>> = _entries.asStateFlow()
    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()
    /**
     * Only set after a fetch succeeds, so a failed load leaves it holding the earlier page while
     * entries is emptied.
     */
    private var lastHtml: String? = null
    private var loadJob: Job? = null

    init {
        loadDirectory("")
    }

    fun loadDirectory(path: String) {
        // Cancelling the earlier job stops a slow older response from overwriting a newer
        // directory's entries.
        loadJob?.cancel()
        loadJob = viewModelScope.launch {
            _isLoading.value = true
            try {
                val url = if (path.isEmpty()) rootUrl else rootUrl + path
                Log.d("FileBrowserViewModel", "Henter URL: $url")
                val html = withContext(Dispatchers.IO) {
                    readUrlText(url)
                }
                lastHtml = html
                Log.d("FileBrowserViewModel", "HTML længde: ${html.length}")
                val parsed = parseHtml(html, path)
                _entries.value = parsed
                // The path is committed only after parsing succeeds, so after a failure
                // currentPath still names the previous directory.
                _currentPath.value = path
            } catch (e: CancellationException) {
                // Rethrowing lets a superseded load stop quietly instead of being logged as an
                // error and clearing the list.
                throw e
            } catch (e: Exception) {
                Log.e("FileBrowserViewModel", "Fejl ved hentning/parsing", e)
                // Hvis fejl: vis tom liste
                _entries.value = emptyList()
            } finally {
                _isLoading.value = false
            }
        }
    }

    fun goToRoot() {
        loadDirectory("")
    }

    fun goToDirectory(dir: String) {
        // dir is a directory href ending in a slash, so a current path of "a/" plus "b/" gives
        // "a/b/".
        val newPath = if (_currentPath.value.isEmpty()) dir else _currentPath.value + dir
        loadDirectory(newPath)
    }

    fun goUp() {
        // Example: "a/b/" trims to "a/b", keeps "a" and loads "a/"; for "a/" nothing is left, so
        // the root loads.
        val parent = _currentPath.value.trimEnd('/').substringBeforeLast('/', "")
        loadDirectory(if (parent.isEmpty()) "" else "$parent/")
    }

    private fun parseHtml(html: String, path: String): List<FileEntry> {
        val result = mutableListOf<FileEntry>()
        // The non-greedy, dot-all match takes each table row on its own, even when a row spans
        // several lines.
        val trPattern = Pattern.compile("<tr>(.*?)</tr>", Pattern.DOTALL or Pattern.CASE_INSENSITIVE)
        val trMatcher = trPattern.matcher(html)
        // Captures the first image source, then the href and text of the link after it in the same
        // row; rows without both are skipped.
        val imgHrefPattern = Pattern.compile("<img[^>]+src=\"([^\"]+)\"[^>]*>.*?<a href=\"([^\"]+)\">([^<]+)</a>", Pattern.DOTALL or Pattern.CASE_INSENSITIVE)
        while (trMatcher.find()) {
            val row = trMatcher.group(1)
            val imgMatcher = imgHrefPattern.matcher(row)
            if (imgMatcher.find()) {
                val img = imgMatcher.group(1)
                val href = imgMatcher.group(2)
                val name = imgMatcher.group(3)
                // The icon name decides the kind, and APK and MP3 rows must also have the matching
                // href extension; all other rows are dropped.
                when {
                    img.contains("folder.gif") -> result.add(DirectoryEntry(name, href))
                    img.contains("unknown.gif") && href.endsWith(".apk") -> result.add(ApkEntry(name, href))
                    img.contains("sound2.gif") && href.endsWith(".mp3") -> result.add(Mp3Entry(name, href))
                }
            }
        }
        return result
    }

    // Returnerer mapper og APK-filer i den aktuelle mappe
    fun getBrowserEntries(): List<FileEntry> {
        return lastHtml?.let {
            parseHtml(it, _currentPath.value)
                .filter { entry -> entry is DirectoryEntry || entry is ApkEntry }
        } ?: emptyList()
    }

    // Returnerer kun mp3-filer
    fun getMp3Entries(): List<Mp3Entry> {
        return lastHtml?.let {
            parseHtml(it, _currentPath.value)
                .filterIsInstance<Mp3Entry>()
        } ?: emptyList()
    }

    // Returnerer fuld URL til en entry (mp3/apk)
    fun getFullUrl(rel: String): String {
        // Absolute links pass through unchanged; a relative link is joined as rootUrl plus
        // currentPath plus rel, so "a/" and "x.mp3" give rootUrl followed by "a/x.mp3".
        if (rel.startsWith("http")) return rel
        return rootUrl + _currentPath.value + rel
    }
}
