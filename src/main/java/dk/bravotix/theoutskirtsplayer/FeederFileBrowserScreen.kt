/*
 * Shows a browsable list of remote folders and MP3 entries, plus two virtual views keyed by the
 * path values "latest_songs" and "search_results", all driven by state flows collected from
 * FeederViewModel. Navigation and search calls go to the view model with the optional deviceId,
 * and the screen redraws from the flows it collects. Side effects keyed on currentPath, entries
 * and latestSongs turn the visible MP3s into Song lists for the host, and switch tabs through
 * onDirectoryOpened when a new real folder with MP3s has loaded. The root load runs once on first
 * composition, and the tab-2 effect loads the empty path when no folder is set.
 */
package dk.bravotix.theoutskirtsplayer

import android.util.Log
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Error
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.HourglassEmpty
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import dk.bravotix.theoutskirtsplayer.utils.StringManager
import kotlinx.coroutines.delay

/**
 * Renders the browser and reports back through optional callbacks. Null callbacks are skipped via
 * safe calls. currentTabIndex defaults to 2, which is the value the auto-load effect checks for.
 * onSearchActiveChanged, onSearchOpened and onRootOpened are accepted but never invoked in this
 * body.
 */
@Composable
fun FeederFileBrowserScreen(
    viewModel: FeederViewModel = viewModel(),
    onMp3ListChanged: ((List<Song>) -> Unit)? = null,
    onSearchActiveChanged: (Boolean) -> Unit = {},
    onSearchOpened: () -> Unit = {},
    onRootOpened: () -> Unit = {},
    onDirectoryOpened: (() -> Unit)? = null,
    onSongSelected: ((Song) -> Unit)? = null,
    currentTabIndex: Int = 2,
    deviceId: String? = null
) {
    // Each delegated value reads its State on every access, so code running later inside effects,
    // such as the loading loop below, sees the current value rather than the one from this
    // composition.
    val entries by viewModel.entries.collectAsState()
    val isLoading by viewModel.isLoading.collectAsState()
    val currentPath by viewModel.currentPath.collectAsState()
    val hasError by viewModel.hasError.collectAsState()
    val errorMessage by viewModel.errorMessage.collectAsState()
    
    // Observer for at opdatere mp3-listen i MainActivity når entries eller latestSongs ændres
    val latestSongs by viewModel.latestSongs.collectAsState()
    // Restarts whenever entries, currentPath or latestSongs change, so the host gets a fresh list
    // after every load. An empty currentPath matches no branch that sends, so at the root the host
    // keeps whatever list it last received.
    LaunchedEffect(entries, currentPath, latestSongs) {
        // Opdater mp3-listen hvis:
        // 1. Vi er i latest_songs mode
        // 2. Vi er i search_results mode
        // 3. Vi er ikke i latest_songs eller search_results mode OG currentPath ikke er tom
        when (currentPath) {
            "latest_songs" -> {
                Log.d("FeederFileBrowserScreen", "Opdaterer mp3-listen med ${latestSongs.size} nyeste sange")
                
                // Log statistik om nye sange
                val newSongsCount = latestSongs.count { it.isNew }
                if (newSongsCount > 0) {
                    Log.d("FeederFileBrowserScreen", "⭐ Nyeste sange: $newSongsCount af ${latestSongs.size} sange er nye for denne enhed")
                }
                
                // Debug: log alle songs for at se deres struktur
                latestSongs.forEachIndexed { index, song ->
                    Log.d("FeederFileBrowserScreen", "Song $index: ${song.name} -> ${song.url}")
                }
                
                // Latest songs are forwarded in the view model's own order, without the A-Z sort
                // applied in the other two modes.
                onMp3ListChanged?.invoke(latestSongs)
            }
            "search_results" -> {
                // I search_results mode: opdater med søgeresultater
                val searchResultsMp3List = entries.filterIsInstance<FeederMp3Entry>().map { entry ->
                    Song(
                        name = entry.name,
                        url = entry.url,
                        lastModified = entry.lastModified,
                        folder = extractFolderFromUrl(entry.url),
                        isNew = entry.isNew // Bevar isNew flag for nye sange
                    )
                }.sortedBy { it.name } // Sortér søgeresultater alfabetisk A-Z
                
                // The list above copies each FeederMp3Entry into a Song, drops all non-MP3
                // entries, and sorts by name with String ordering, which is case-sensitive, so
                // "abc" sorts after "Zed".
                Log.d("FeederFileBrowserScreen", "Opdaterer mp3-listen med ${searchResultsMp3List.size} søgeresultater (alfabetisk sorteret)")
                
                // Log statistik om nye sange i søgeresultater
                val newSongsInSearch = searchResultsMp3List.count { it.isNew }
                if (newSongsInSearch > 0) {
                    Log.d("FeederFileBrowserScreen", "🔍 Søgeresultater: $newSongsInSearch af ${searchResultsMp3List.size} sange er nye for denne enhed")
                }
                
                // Sends the sorted search results, which may be an empty list if no entry is an
                // MP3; the host is still notified in that case.
                onMp3ListChanged?.invoke(searchResultsMp3List)
            }
            else -> {
                // Kun opdater hvis currentPath ikke er tom
                if (currentPath.isNotEmpty()) {
                    // Any other non-empty path is treated as a real folder and mapped the same way
                    // as search results. For example, entries [folder "Live", mp3 "b.mp3", mp3
                    // "A.mp3"] give Songs ["A.mp3", "b.mp3"].
                    val folderMp3List = entries.filterIsInstance<FeederMp3Entry>().map { entry ->
                        Song(
                            name = entry.name,
                            url = entry.url,
                            lastModified = entry.lastModified,
                            folder = extractFolderFromUrl(entry.url),
                            isNew = entry.isNew // Bevar isNew flag for nye sange
                        )
                    }.sortedBy { it.name } // Sortér i folder browser mode alfabetisk A-Z
                    
                    Log.d("FeederFileBrowserScreen", "Opdaterer mp3-listen med ${folderMp3List.size} sange fra mappe: $currentPath (alfabetisk sorteret)")
                    
                    // Log statistik om nye sange når vi navigerer til en mappe
                    val newSongsInFolder = folderMp3List.count { it.isNew }
                    if (newSongsInFolder > 0) {
                        Log.d("FeederFileBrowserScreen", "📁 Mappe '$currentPath': $newSongsInFolder af ${folderMp3List.size} sange er nye for denne enhed")
                    }
                    
                    // This fires on every entries change while in the folder, not only on
                    // navigation, so a reload of the same folder also resends the list.
                    onMp3ListChanged?.invoke(folderMp3List)
                }
            }
        }
    }
    
    // Variabel til at spore den tidligere sti
    var previousPath by remember { mutableStateOf<String?>(null) }
    
    // Observer for mappeskift - reagerer kun når en ny mappe med MP3-filer er indlæst
    LaunchedEffect(currentPath) {
        // On the first run previousPath is null, so nothing triggers and only the path is
        // recorded. Later runs trigger only when moving to a different, non-empty, non-virtual
        // path.
        Log.d("FeederFileBrowserScreen", "Directory path changed: '$previousPath' -> '$currentPath'")
        
        // Kun reagerer på mappeskift hvis:
        // 1. Vi har en tidligere sti (ikke første gang)
        // 2. Den nye sti er faktisk forskellig fra den tidligere
        // 3. Den nye sti ikke er tom (undgå rod-mappe)
        // 4. Vi ikke er i latest_songs eller search_results mode
        if (previousPath != null && 
            currentPath != previousPath && 
            currentPath.isNotEmpty() &&
            currentPath != "latest_songs" &&
            currentPath != "search_results") {
            
            // Vent på at filbrowseren færdigindlæser den nye mappe
            // Dette sker når isLoading bliver false
            while (isLoading) {
                // Polls every 50 ms until loading finishes. If currentPath changes meanwhile, the
                // effect is cancelled here and the assignment of previousPath at the end is
                // skipped for that run.
                delay(50)
            }
            
            // Tjek om filbrowseren faktisk indeholder MP3-filer
            val hasMp3Files = entries.any { it is FeederMp3Entry }
            
            // Needs at least one MP3 entry in the freshly loaded folder. A folder holding only
            // subfolders leaves the tab unchanged.
            if (hasMp3Files) {
                Log.d("FeederFileBrowserScreen", "New directory '$currentPath' loaded successfully with MP3 files, switching to songs tab")
                onDirectoryOpened?.invoke()
            } else {
                Log.d("FeederFileBrowserScreen", "New directory '$currentPath' loaded successfully (no MP3 files, staying in folders tab)")
                // Bliv i folders fanen hvis der ikke er MP3-filer
            }
        }
        
        // Opdater den tidligere sti
        previousPath = currentPath
    }
    
    // Keeps the scroll position across recompositions; it is not reset when the folder changes.
    val listState = rememberLazyListState()
    // The dialog flag and the query live only in this composition. The query is not cleared after
    // a search, so reopening the dialog shows the last text.
    var showSearchDialog by remember { mutableStateOf(false) }
    var searchQuery by remember { mutableStateOf("") }
    
    // Track if we're showing the root folder in a virtual mode
    var isShowingRootInVirtualMode by remember { mutableStateOf(false) }

    // Indlæs rodmapperne
    LaunchedEffect(Unit) {
        // Keyed on Unit, so the root entries are requested once when the screen first enters
        // composition, not on later tab or path changes.
        viewModel.loadRootEntries()
    }

    // Auto-load directory når tab 2 bliver aktiv
    LaunchedEffect(currentTabIndex, currentPath) {
        // Runs whenever the tab index or the path changes. With the tab at 2 and no path set, it
        // asks the view model to load the empty path for this device.
        if (currentTabIndex == 2 && currentPath.isEmpty()) {
            Log.d("FeederFileBrowserScreen", "Tab 2 aktiv og currentPath tom - indlæser directory")
            viewModel.loadDirectory("", deviceId)
        }
    }

    // Update isShowingRootInVirtualMode when currentPath changes
    LaunchedEffect(currentPath) {
        // Set from an effect, so it takes its new value only after the composition that first sees
        // the new path; that frame still uses the old value.
        isShowingRootInVirtualMode = currentPath == "latest_songs" || 
                                   currentPath == "search_results"
    }

    // The dialog is composed inside the outer Column but draws as a separate window, so it does
    // not shift the content below.
    Column {
        // Søgedialog
        if (showSearchDialog) {
            // Dismissing by tapping outside or pressing Close only hides the dialog; no search is
            // started.
            AlertDialog(
                onDismissRequest = { showSearchDialog = false },
                confirmButton = {
                    TextButton(
                        onClick = {
                            if (searchQuery.isNotBlank()) {
                                // A blank or whitespace-only query does nothing and leaves the
                                // dialog open. Otherwise the query and deviceId go to the view
                                // model, and the dialog closes.
                                viewModel.searchSongs(searchQuery, deviceId)
                                showSearchDialog = false
                            }
                        }
                    ) { Text("Søg") }
                },
                dismissButton = {
                    TextButton(onClick = { showSearchDialog = false }) { Text(StringManager.getString("close")) }
                },
                title = { Text("Søg efter sange") },
                text = {
                    OutlinedTextField(
                        value = searchQuery,
                        onValueChange = { searchQuery = it },
                        label = { Text("Søg") },
                        singleLine = true,
                        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                        keyboardActions = KeyboardActions(
                            onSearch = {
                                if (searchQuery.isNotBlank()) {
                                    // The keyboard Search action repeats the confirm button's
                                    // rule, so both ways of submitting behave the same.
                                    viewModel.searchSongs(searchQuery, deviceId)
                                    showSearchDialog = false
                                }
                            }
                        )
                    )
                }
            )
        }
        
        // Resten af indholdet ligger i samme Column som søgeknappen
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // The search button is always shown, in root, folder and virtual views alike.
            Button(
                onClick = { showSearchDialog = true },
                modifier = Modifier.fillMaxWidth()
            ) {
                Row(
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = androidx.compose.ui.Alignment.CenterVertically
                ) {
                    Icon(Icons.Default.HourglassEmpty, contentDescription = "Søg")
                    Spacer(modifier = Modifier.width(8.dp))
                    Text("Søg")
                }
            }
        
            // Hide current folder display when viewing latest songs or search results
            if (currentPath.isNotEmpty() && 
                currentPath != "latest_songs" && 
                currentPath != "search_results") {
                // The folder header appears only for real folder paths, never at the root or in
                // the two virtual views.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(8.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = androidx.compose.ui.Alignment.CenterVertically
                ) {
                    // Returns to the root through the view model. The resulting empty path then
                    // leaves the host's Song list as it was, because the first effect sends
                    // nothing for an empty path.
                    IconButton(
                        onClick = { viewModel.goToRoot(deviceId) }
                    ) {
                        Icon(Icons.Default.Home, contentDescription = StringManager.getString("to_root"))
                    }
                    
                    Text(
                        text = "Mappe: $currentPath",
                        modifier = Modifier.weight(1f),
                        style = MaterialTheme.typography.bodyMedium
                    )
                }
            }
            
            // The bar follows isLoading alone and is drawn above the list, which keeps showing the
            // previous entries while a load runs.
            if (isLoading) {
                LinearProgressIndicator(
                    modifier = Modifier.fillMaxWidth()
                )
            }
            
            // The card shows while hasError is true. A null message falls back to the fixed Danish
            // text.
            if (hasError) {
                Card(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(8.dp),
                    colors = CardDefaults.cardColors(
                        containerColor = MaterialTheme.colorScheme.errorContainer
                    )
                ) {
                    Row(
                        modifier = Modifier.padding(16.dp),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = androidx.compose.ui.Alignment.CenterVertically
                    ) {
                        Icon(
                            imageVector = Icons.Default.Error,
                            contentDescription = StringManager.getString("error"),
                            tint = MaterialTheme.colorScheme.onErrorContainer
                        )
                        Spacer(modifier = Modifier.width(8.dp))
                        Text(
                            text = errorMessage ?: "Ukendt fejl",
                            color = MaterialTheme.colorScheme.onErrorContainer
                        )
                    }
                }
            }
            
            // Picks one of three layouts: the root navigation list when a virtual mode is flagged,
            // the virtual-mode entries otherwise, or plain directory browsing for every other
            // path, including the empty root path.
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                state = listState
            ) {
                if (currentPath == "latest_songs" || 
                    currentPath == "search_results"
                ) {
                    // In virtual modes, show the latest songs entry and the root folders
                    if (isShowingRootInVirtualMode) {
                        // Reads rootEntries straight from the view model rather than through a
                        // collected flow. The fixed "latest songs" row is placed before them.
                        val rootEntries = viewModel.rootEntries
                        item {
                            ListItem(
                                headlineContent = { Text(StringManager.getString("latest_songs_folder")) },
                                modifier = Modifier.clickable {
                                    // Opens the latest-songs view through the same call used for
                                    // real folders, passing the virtual path name.
                                    viewModel.goToDirectory("latest_songs", deviceId)
                                },
                                leadingContent = {
                                    Icon(Icons.Default.Folder, contentDescription = StringManager.getString("latest_songs_folder"))
                                }
                            )
                        }
                        // Then show the rootEntries (available navigation)
                        items(rootEntries) { entry ->
                            ListItem(
                                headlineContent = { Text(entry.name) },
                                modifier = Modifier.clickable {
                                    // Root rows get no icon, unlike the latest-songs row above
                                    // them.
                                    viewModel.goToDirectory(entry.path, deviceId)
                                }
                            )
                        }
                    } else {
                        // Show current virtual mode entries
                        items(entries) { entry ->
                            if (entry is FeederMp3Entry) {
                                // A tap builds a Song from the entry and hands it to the host. The
                                // folder name comes from the entry URL, not from currentPath.
                                ListItem(
                                    headlineContent = { Text(entry.name) },
                                    modifier = Modifier.clickable {
                                        onSongSelected?.invoke(
                                            Song(
                                                name = entry.name,
                                                url = entry.url,
                                                lastModified = entry.lastModified,
                                                folder = extractFolderFromUrl(entry.url),
                                                isNew = entry.isNew
                                            )
                                        )
                                    }
                                )
                            } else {
                                // Any entry that is not a FeederMp3Entry is treated as a directory
                                // and opened by its path.
                                ListItem(
                                    headlineContent = { Text(entry.name) },
                                    modifier = Modifier.clickable {
                                        viewModel.goToDirectory(entry.path, deviceId)
                                    }
                                )
                            }
                        }
                        
                        // Show latest songs if in latest mode
                        if (currentPath == "latest_songs") {
                            // Latest songs are listed after the entries, so an MP3 that is in both
                            // lists would appear twice.
                            items(latestSongs) { song ->
                                ListItem(
                                    headlineContent = { Text(song.name) },
                                    modifier = Modifier.clickable { onSongSelected?.invoke(song) }
                                )
                            }
                        }
                        
                        // Show search results if in search mode
                        if (currentPath == "search_results") {
                            // Search hits are listed again after the full entries list, filtered
                            // to MP3 entries only.
                            items(entries.filterIsInstance<FeederMp3Entry>()) { entry ->
                                ListItem(
                                    headlineContent = { Text(entry.name) },
                                    modifier = Modifier.clickable {
                                        onSongSelected?.invoke(
                                            Song(
                                                name = entry.name,
                                                url = entry.url,
                                                lastModified = entry.lastModified,
                                                folder = extractFolderFromUrl(entry.url),
                                                isNew = entry.isNew
                                            )
                                        )
                                    }
                                )
                            }
                        }
                    }
                } else {
                    // Regular directory browsing
                    items(entries) { entry ->
                        if (entry is FeederMp3Entry) {
                            // Plain browsing keeps the view model's order for entries, while the
                            // list sent to the host is sorted A-Z, so the two orders can differ.
                            ListItem(
                                headlineContent = { Text(entry.name) },
                                modifier = Modifier.clickable {
                                    onSongSelected?.invoke(
                                        Song(
                                            name = entry.name,
                                            url = entry.url,
                                            lastModified = entry.lastModified,
                                            folder = extractFolderFromUrl(entry.url),
                                            isNew = entry.isNew
                                        )
                                    )
                                }
                            )
                        } else {
                            // Non-MP3 entries show no folder icon in this list.
                            ListItem(
                                headlineContent = { Text(entry.name) },
                                modifier = Modifier.clickable {
                                    // Opens the subfolder through the view model with the same
                                    // deviceId, which changes currentPath and restarts the
                                    // path-keyed effects.
                                    viewModel.goToDirectory(entry.path, deviceId)
                                }
                            )
                        }
                    }
                }
            }
        }
    }
}

// Udtræk folder fra en sang-URL
private fun extractFolderFromUrl(songUrl: String): String? {
    // Takes the first path segment after "theoutskirtsmp3s". For example,
    // "/theoutskirtsmp3s/Rock/a.mp3" gives "Rock", and "/theoutskirtsmp3s//Jazz/b.mp3" gives
    // "Jazz" because "/+" skips repeated slashes. "/theoutskirtsmp3s/a.mp3" captures "a.mp3",
    // which contains a dot, so it gives "Rod-mappe". A folder named "Vol.2" also gives
    // "Rod-mappe".
    return try {
        // Udtræk mappe fra URL som /theoutskirtsmp3s/FOLDER/filename
        val regex = "/theoutskirtsmp3s/+([^/]+)".toRegex()
        // find returns the first match anywhere in the string. A URL without that segment yields
        // null, and so does the whole function.
        val matchResult = regex.find(songUrl)
        matchResult?.groupValues?.get(1)?.let { folder ->
            // Hvis folder indeholder ".", er det sandsynligvis et filnavn, ikke en mappe
            if (folder.contains(".")) "Rod-mappe" else folder
        }
    } catch (e: Exception) {
        // On any exception, logs a warning with the URL and returns null, so Song.folder is simply
        // left unset.
        Log.w("FeederFileBrowserScreen", "Kunne ikke udtrække folder fra URL: $songUrl", e)
        null
    }
}
