/*
 * Shows one of three stats-server reports as cards, and loads it again whenever the tab or a
 * reload counter changes. State lives in remembered holders: the tab index, one JSON result per
 * tab, an error text and a loading flag. A LaunchedEffect keyed on the tab and the counter hands
 * all of them to loadStats. The body then picks the spinner, the error panel or the list from
 * those holders, in that order. The list turns the chosen tab's JSON into StatsCard rows through
 * statsList and the text helper, and every label key is looked up in StringManager.
 */
package dk.bravotix.theoutskirtsplayer.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import dk.bravotix.theoutskirtsplayer.utils.StringManager
import dk.bravotix.theoutskirtsplayer.utils.TelemetryManager

import org.json.JSONArray
import org.json.JSONObject

/**
 * The stats server's figures in three tabs: this device's statistics, the active devices and the
 * top-rated songs. Each tab loads when it is shown; refresh and "try again" load it again.
 */
@Composable
fun StatsScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    // Built once per entry into the screen and kept across recompositions, so every load uses the
    // same manager.
    val telemetryManager = remember { TelemetryManager(context) }
    // Holds 0, 1 or 2, in the order of the tab keys below and of the result list that the body
    // indexes.
    val selectedTab = remember { mutableIntStateOf(0) }
    val deviceStats = remember { mutableStateOf<JSONObject?>(null) }
    val activeDevices = remember { mutableStateOf<JSONObject?>(null) }
    val topRatedSongs = remember { mutableStateOf<JSONObject?>(null) }
    val errorMessage = remember { mutableStateOf("") }
    // Starts true so that the first frame shows the spinner, not the error panel for a result that
    // is still null.
    val isLoading = remember { mutableStateOf(true) }
    // Only its changes matter: each increment restarts the effect for the current tab, even when
    // nothing else changed.
    var reload by remember { mutableIntStateOf(0) }

    // A change of either key cancels the coroutine of a running load and starts a new one for the
    // current tab.
    LaunchedEffect(selectedTab.intValue, reload) {
        // Both flags are reset first, so the spinner shows and an earlier error does not carry
        // into the new attempt.
        isLoading.value = true
        errorMessage.value = ""
        loadStats(telemetryManager, selectedTab, deviceStats, activeDevices, topRatedSongs, errorMessage, isLoading)
    }

    Column(Modifier.fillMaxSize()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, StringManager.getString("back"))
            }
            Text(StringManager.getString("usage_statistics"), Modifier.weight(1f), style = MaterialTheme.typography.titleLarge)
            // Refresh and the try-again button both just increment the counter that keys the
            // effect.
            IconButton(onClick = { reload++ }) {
                Icon(Icons.Default.Refresh, StringManager.getString("refresh"))
            }
        }
        TabRow(selectedTabIndex = selectedTab.intValue) {
            // The labels are string keys, and a tab's position in this list is the index stored in
            // selectedTab.
            listOf("device_stats", "active_devices", "top_rated_songs").forEachIndexed { i, key ->
                Tab(selected = selectedTab.intValue == i, onClick = { selectedTab.intValue = i }, text = { Text(StringManager.getString(key)) })
            }
        }
        // null when the server could not be reached
        val data = listOf(deviceStats, activeDevices, topRatedSongs)[selectedTab.intValue].value
        // Order matters: loading wins over stale data, and the second branch also catches a null
        // result, so the list branch only ever runs with non-null data.
        when {
            isLoading.value -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
            errorMessage.value.isNotEmpty() || data == null -> Column(
                Modifier.fillMaxSize().padding(16.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // When there is no message, a null result shows the generic error text instead.
                Text(errorMessage.value.ifEmpty { StringManager.getString("error") }, color = MaterialTheme.colorScheme.error)
                Button(onClick = { reload++ }, content = tryAgainButtonLabel)
            }
            else -> LazyColumn(Modifier.fillMaxSize().padding(horizontal = 16.dp)) {
                when (selectedTab.intValue) {
                    0 -> {
                        // Both the device and the stats objects must be present; if either is
                        // missing, only the empty text shows.
                        val device = data.optJSONObject("device")
                        val stats = data.optJSONObject("stats")
                        if (device == null || stats == null) item { StatsEmpty("no_device_stats") } else item {
                            // The row labels are the same keys used to read the fields, and play
                            // time is the one derived row: 3725 seconds shows as 1:02:05.
                            StatsCard(
                                device.text("device_alias").ifBlank { StringManager.getString("device_info") },
                                listOf("device_model", "device_type", "android_version", "app_version", "first_seen", "last_seen")
                                    .map { it to device.text(it) } +
                                    listOf("total_plays", "unique_songs_played", "favorite_songs_count", "rated_songs_count", "total_ratings")
                                        .map { it to stats.text(it) } +
                                    ("total_play_time" to formatPlayTime(stats.optLong("total_play_time_seconds")))
                            )
                        }
                    }
                    // A device without an alias is titled by its short id instead.
                    1 -> statsList(data.optJSONArray("devices"), "no_active_devices_found") {
                        StatsCard(
                            it.text("device_alias").ifBlank { it.text("device_id_short") },
                            listOf(
                                "device_model" to it.text("device_model"),
                                "activity_type" to it.text("activity_type"),
                                "current_song" to it.text("current_song_name"),
                                "last_seen" to it.text("last_seen")
                            )
                        )
                    }
                    // The average rating is shown with one decimal in the device's default locale,
                    // so 4.26 shows as 4.3 or 4,3.
                    2 -> statsList(data.optJSONArray("songs"), "no_top_rated_songs") {
                        StatsCard(
                            it.text("song_name"),
                            listOf(
                                "average_rating" to "%.1f".format(it.optDouble("average_rating")),
                                "total_ratings" to it.text("rating_count"),
                                "total_plays" to it.text("total_plays")
                            )
                        )
                    }
                }
            }
        }
    }
}

/** One card per object of the array, or the empty text when there are none. */
private fun LazyListScope.statsList(
    array: JSONArray?,
    emptyKey: String,
    card: @Composable (JSONObject) -> Unit
) {
    // A null array counts as length 0, so the range is empty and array!! is never evaluated on
    // null.
    val objects = (0 until (array?.length() ?: 0)).map { array!!.getJSONObject(it) }
    // An empty or missing array gives a single empty-text item rather than an empty list.
    if (objects.isEmpty()) item { StatsEmpty(emptyKey) } else items(objects) { card(it) }
}

@Composable
private fun StatsEmpty(key: String) {
    Text(StringManager.getString(key), Modifier.padding(vertical = 16.dp))
}

/** A titled card of label/value rows; the labels are string keys. */
@Composable
private fun StatsCard(title: String, rows: List<Pair<String, String>>) {
    Card(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
        Column(Modifier.padding(12.dp)) {
            Text(title, fontWeight = FontWeight.Bold)
            rows.forEach { (key, value) ->
                Row {
                    // The weighted label takes the spare width, which pushes each value to the
                    // card's right edge.
                    Text(StringManager.getString(key), Modifier.weight(1f), style = MaterialTheme.typography.bodySmall)
                    Text(value, style = MaterialTheme.typography.bodySmall)
                }
            }
        }
    }
}

/**
 * Hours do not wrap into days: 90061 seconds gives 25:01:01.
 */
private fun formatPlayTime(seconds: Long) = "%d:%02d:%02d".format(seconds / 3600, seconds / 60 % 60, seconds % 60)

/** The value as text; a missing or JSON null value gives "". */
private fun JSONObject.text(key: String) = if (isNull(key)) "" else optString(key)
