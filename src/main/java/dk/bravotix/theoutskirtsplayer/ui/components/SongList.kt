/*
 * Renders a song list as one LazyColumn: an optional load-error card, an optional folder header
 * with sort controls, one card per song in `sortedSongs`, and, at the song browser's root, a
 * folders link and an empty-state card. The caller owns the song data and its order, and it
 * receives clicks, moves, focus changes and sort choices through callbacks. The composable keeps
 * only UI state: dialog visibility, the sort menu and the last song it scrolled to. Feedback
 * starts at a row's feedback button, which sets `feedbackDialogSong` and
 * `feedbackSongDetailsData`; these drive the details dialog and, over it, the rating and comment
 * dialogs. On a television, D-pad Up and Left are mapped to focus callbacks, and
 * `extractFolderFromUrl` gives each row its folder subtitle.
 */
package dk.bravotix.theoutskirtsplayer.ui.components

import android.graphics.BitmapFactory
import android.util.Log
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.NavigateNext
import androidx.compose.material.icons.automirrored.filled.Sort
import androidx.compose.material.icons.filled.Error
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.FolderOpen
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Shuffle
import androidx.compose.material.icons.filled.SortByAlpha
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import dk.bravotix.theoutskirtsplayer.MusicPlayerViewModel
import dk.bravotix.theoutskirtsplayer.Song
import dk.bravotix.theoutskirtsplayer.utils.CoverArtManager
import dk.bravotix.theoutskirtsplayer.utils.StringManager
import dk.bravotix.theoutskirtsplayer.utils.TelemetryManager
import dk.bravotix.theoutskirtsplayer.utils.isTelevision
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * `sortedSongs` decides which rows are shown and in what order, while `songs` is the caller's base
 * order. Move buttons use a song's index in `songs`, the favorites sync and the scroll-marker
 * reset react to changes in `songs`, and the error and empty cards check whether `songs` is empty.
 * `currentSongUrl` matches rows by URL; null marks no row as current and turns off auto-scroll.
 */
@Composable
fun SongList(
    songs: List<Song>,
    sortedSongs: List<Song>,
    currentSongUrl: String?,
    viewModel: MusicPlayerViewModel,
    onSongClick: (Song) -> Unit,
    onMoveUp: (Int) -> Unit,
    onMoveDown: (Int) -> Unit,
    modifier: Modifier = Modifier,
    showMoveButtons: Boolean = true,
    alwaysShowFavorite: Boolean = false,
    hasError: Boolean = false,
    loadErrorMessage: String? = null,
    onRetry: (() -> Unit)? = null,
    onFocusChange: (Boolean) -> Unit = {},
    onUpPressed: () -> Unit = {},
    onReturnFocus: () -> Unit = {},
    currentFolder: String = "",
    onGoToFolders: (() -> Unit)? = null,
    experimentalFeatures: Boolean = false,
    sortOrder: SortOrder = SortOrder.LATEST_FIRST,
    onSelectSortOrder: (SortOrder) -> Unit = {},
    onTriggerShuffle: () -> Unit = {},
) {
    // The sort menu flag lives at this level, outside the header item that shows the menu, so it
    // has to be reset separately when that branch is removed.
    var showSortMenu by remember { mutableStateOf(false) }

    // Closing the menu when experimental features turn off stops a stale true from reopening it as
    // soon as the features are turned back on and the header is composed again.
    LaunchedEffect(experimentalFeatures) {
        if (!experimentalFeatures) {
            showSortMenu = false
        }
    }

    // Shared by the auto-scroll effect, which reads the visible items and scrolls, and by the
    // Up-key handler, which checks whether the top item is visible.
    val listState = rememberLazyListState()
    // Selects the denser layout sizes used throughout and decides whether D-pad keys are handled
    // on the list.
    val isTelevision = LocalContext.current.isTelevision()
    val context = LocalContext.current
    val windowInfo = LocalWindowInfo.current
    // Window width converted from pixels to whole dp for the compact-row test; for example, 1080
    // px at density 2.625 gives 411 dp, which is under 600, so rows are compact.
    val screenWidthDp = with(LocalDensity.current) { windowInfo.containerSize.width.toDp() }.value.toInt()
    val scope = rememberCoroutineScope()
    // Remembered once per SongList, so every row and every feedback helper share the same cover
    // art and telemetry instances instead of building new ones on each recomposition.
    val coverArtManager = remember { CoverArtManager(context) }
    val telemetryManager = remember { TelemetryManager(context) }
    // A non-null value means the feedback dialog is open for that song.
    // `feedbackSongDetailsData` holds the details already stored for it.
    val feedbackDialogSong = remember { mutableStateOf<Song?>(null) }
    val feedbackSongDetailsData = remember { mutableStateOf<JSONObject?>(null) }
    // Open over the details dialog of `feedbackDialogSong`.
    var showRatingDialog by remember { mutableStateOf(false) }
    var showCommentDialog by remember { mutableStateOf(false) }
    // URL of the last song that was scrolled to or found already visible. Comparing against it
    // stops re-sorts and recompositions from scrolling back to the same song again.
    var lastScrolledSongUrl by remember { mutableStateOf<String?>(null) }

    // When the song list changes, favorites are synced, except in the song browser. The scroll
    // marker is also reset so the current song is scrolled to again in the new list.
    LaunchedEffect(songs) {
        if (!alwaysShowFavorite) {
            // Launched in the remembered scope instead of running inside the effect. A later
            // change of `songs` therefore cancels the effect but not a sync already under way,
            // which ends only when SongList leaves composition.
            scope.launch {
                syncFavoriteSongs(songs, telemetryManager)
            }
        }
        lastScrolledSongUrl = null
    }

    // Scroll to the current song once, unless it is already visible
    LaunchedEffect(currentSongUrl, sortedSongs) {
        // Runs only with a current song, a non-empty list and a song not yet handled. Clearing the
        // marker elsewhere is what re-arms it.
        if (currentSongUrl != null && sortedSongs.isNotEmpty() && currentSongUrl != lastScrolledSongUrl) {
            // The effect restarts whenever the current URL or the list changes. A quick change
            // during this 100 ms pause cancels this run before it reads the layout or scrolls.
            delay(100L)
            // Matched by URL, so the position follows the sorted order the user sees, not the base
            // order.
            val index = sortedSongs.indexOfFirst { it.url == currentSongUrl }
            if (index != -1 && index < sortedSongs.size) {
                // LazyColumn indices count the header card of the song browser before the songs.
                val itemIndex = index + if (alwaysShowFavorite) 1 else 0
                try {
                    val firstVisibleIndex = listState.firstVisibleItemIndex
                    // Counts partly visible items as visible.
                    val lastVisibleIndex = firstVisibleIndex + listState.layoutInfo.visibleItemsInfo.size - 1
                    // Example: with item 5 first visible and four items laid out, the range is
                    // 5..8. Item 7 only sets the marker, while item 9 is scrolled to. In the
                    // browser, a song at sorted index 3 is item 4.
                    if (itemIndex in firstVisibleIndex..lastVisibleIndex) {
                        lastScrolledSongUrl = currentSongUrl
                        Log.d("SongList", "Sang allerede synlig: $currentSongUrl, index: $index")
                    } else {
                        // The marker is set only after the animation returns. If scrolling throws,
                        // the catch below logs the error and leaves the marker unchanged, so the
                        // next key change tries again.
                        listState.animateScrollToItem(itemIndex)
                        lastScrolledSongUrl = currentSongUrl
                        Log.d("SongList", "Scrolled til sang: $currentSongUrl, index: $index")
                    }
                } catch (e: Exception) {
                    Log.e("SongList", "Fejl ved scroll til sang: $currentSongUrl, index: $index", e)
                }
            } else if (index == -1) {
                // Clearing the marker means the song is scrolled to once it shows up in a later
                // list.
                lastScrolledSongUrl = null
                Log.d("SongList", "Sang ikke fundet i liste: $currentSongUrl")
            }
        }
    }

    // The dialog is visible only while `feedbackDialogSong` is set, and its title drops a trailing
    // ".mp3". The lambdas, in order, handle dismiss, edit, delete, visibility change, rate and comment.
    SongDetailsDialog(
        feedbackDialogSong.value != null,
        feedbackDialogSong.value?.name?.removeSuffix(".mp3") ?: "",
        feedbackSongDetailsData.value,
        telemetryManager.getDeviceId(),
        {
            // Clearing both hides the details dialog and drops its loaded data. The rating and
            // comment dialogs also leave composition, because they are composed only while a song
            // is set.
            feedbackDialogSong.value = null
            feedbackSongDetailsData.value = null
        },
        { commentId: Long, newText: String, _: String? ->
            scope.launch { updateComment(telemetryManager, commentId, newText, context, feedbackDialogSong, feedbackSongDetailsData) }
        },
        { commentId: Long ->
            scope.launch { deleteComment(telemetryManager, commentId, context, feedbackDialogSong, feedbackSongDetailsData) }
        },
        { commentId: Long, isPrivate: Boolean ->
            scope.launch { toggleCommentPrivacy(telemetryManager, commentId, isPrivate, feedbackDialogSong, feedbackSongDetailsData) }
        },
        { showRatingDialog = true },
        { showCommentDialog = true },
    )
    // The rating and comment dialogs are tied to the song in the details dialog. With no such
    // song, neither is composed, whatever their flags say.
    feedbackDialogSong.value?.let { song ->
        if (showRatingDialog) RatingDialog(song.name.removeSuffix(".mp3"), { showRatingDialog = false }) { rating ->
            showRatingDialog = false
            // A rating is sent with a null comment and null privacy, and the comment path below
            // sends a null rating, so each `submitFeedback` call carries one kind of feedback. The
            // flag is cleared before launching, so the dialog closes without waiting for the call.
            scope.launch { submitFeedback(telemetryManager, song, rating, null, null, viewModel, feedbackSongDetailsData, feedbackDialogSong) }
        }
        if (showCommentDialog) CommentDialog(song.name.removeSuffix(".mp3"), { showCommentDialog = false }) { comment, isPrivate ->
            showCommentDialog = false
            scope.launch { submitFeedback(telemetryManager, song, null, comment, isPrivate, viewModel, feedbackSongDetailsData, feedbackDialogSong) }
        }
    }

    // `hasFocus` is true while the list or any row inside it holds focus, so `onFocusChange`
    // reports focus entering or leaving the list as a whole.
    LazyColumn(
        modifier = modifier
            .fillMaxSize()
            .onFocusChanged { focusState -> onFocusChange(focusState.hasFocus) }
            .onKeyEvent { event ->
                if (isTelevision && event.type == KeyEventType.KeyDown) {
                    // Only key-down events on a television are handled. Returning true consumes
                    // the event, and false leaves it to normal focus movement.
                    when (event.key) {
                        // Up is handed to `onUpPressed` only while item 0 is the first visible
                        // item, that is, while the list is scrolled to its top. Anywhere else it
                        // is not consumed, and focus moves up inside the list.
                        Key.DirectionUp -> if (listState.firstVisibleItemIndex == 0) {
                            onUpPressed()
                            true
                        } else {
                            false
                        }
                        // Left is consumed on every row and handed to `onReturnFocus`.
                        Key.DirectionLeft -> {
                            onReturnFocus()
                            true
                        }
                        else -> false
                    }
                } else {
                    false
                }
            },
        state = listState,
        contentPadding = PaddingValues((if (isTelevision) 8 else 16).dp),
        verticalArrangement = Arrangement.spacedBy(if (isTelevision) 4.dp else 8.dp),
    ) {
        // The error card appears only when loading failed and no songs are held. Once songs are
        // loaded, `hasError` has no effect on this list.
        if (hasError && songs.isEmpty()) {
            item {
                Card(
                    modifier = Modifier.fillMaxWidth(),
                    colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.errorContainer),
                ) {
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(if (isTelevision) 16.dp else 24.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.spacedBy(if (isTelevision) 12.dp else 16.dp),
                    ) {
                        Icon(
                            imageVector = Icons.Default.Error,
                            contentDescription = StringManager.getString("error"),
                            modifier = Modifier.size(if (isTelevision) 48.dp else 64.dp),
                            tint = MaterialTheme.colorScheme.onErrorContainer,
                        )
                        Text(
                            text = StringManager.getString("problems_loading_songs"),
                            style = if (isTelevision) {
                                MaterialTheme.typography.titleMedium
                            } else {
                                MaterialTheme.typography.titleLarge
                            },
                            color = MaterialTheme.colorScheme.onErrorContainer,
                            textAlign = TextAlign.Center,
                        )
                        // The detail text is optional; null skips it.
                        if (loadErrorMessage != null) {
                            Text(
                                text = loadErrorMessage,
                                style = if (isTelevision) {
                                    MaterialTheme.typography.bodySmall
                                } else {
                                    MaterialTheme.typography.bodyMedium
                                },
                                color = MaterialTheme.colorScheme.onErrorContainer.copy(alpha = 0.8f),
                                textAlign = TextAlign.Center,
                            )
                        }
                        // With no `onRetry`, the button is still shown but does nothing.
                        Button(
                            onClick = { onRetry?.invoke() },
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(if (isTelevision) 44.dp else 48.dp),
                            colors = ButtonDefaults.buttonColors(
                                containerColor = MaterialTheme.colorScheme.error,
                                contentColor = MaterialTheme.colorScheme.onError,
                            ),
                        ) {
                            Row(
                                horizontalArrangement = Arrangement.spacedBy(8.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                Icon(
                                    imageVector = Icons.Default.Refresh,
                                    contentDescription = StringManager.getString("reload"),
                                    modifier = Modifier.size(if (isTelevision) 20.dp else 24.dp),
                                )
                                Text(
                                    text = StringManager.getString("try_again"),
                                    style = if (isTelevision) {
                                        MaterialTheme.typography.bodyMedium
                                    } else {
                                        MaterialTheme.typography.bodyLarge
                                    },
                                )
                            }
                        }
                    }
                }
            }
        }

        // `alwaysShowFavorite` marks the song browser (Songs tab). It adds this header, shows the
        // heart on every row, skips the favorites sync, and enables the folder and empty-state cards
        // at the end.
        if (alwaysShowFavorite) {
            item {
                Card(
                    modifier = Modifier.fillMaxWidth(),
                    colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.primaryContainer),
                ) {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(if (isTelevision) 12.dp else 16.dp),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(12.dp),
                        ) {
                            Icon(
                                imageVector = Icons.Default.Folder,
                                contentDescription = null,
                                modifier = Modifier.size(if (isTelevision) 20.dp else 24.dp),
                                tint = MaterialTheme.colorScheme.onPrimaryContainer,
                            )
                            // Title is the last path segment of the current folder
                            val title = when {
                                // Three fixed folder keys map to localized titles before the path
                                // rule applies. For example, "Rock/Live/" loses its trailing slash
                                // and shows "Live", and a name with no slash is shown as it is.
                                currentFolder == "latest_songs" -> StringManager.getString("latest_songs_title")
                                currentFolder == "search_results" -> StringManager.getString("search_results_folder")
                                currentFolder.isEmpty() -> StringManager.getString("new_songs")
                                else -> currentFolder.removeSuffix("/").split("/").lastOrNull() ?: currentFolder
                            }
                            Text(
                                text = title,
                                style = if (isTelevision) {
                                    MaterialTheme.typography.titleMedium
                                } else {
                                    MaterialTheme.typography.titleLarge
                                },
                                fontWeight = FontWeight.Bold,
                                color = MaterialTheme.colorScheme.onPrimaryContainer,
                            )
                        }

                        // Sort and shuffle controls exist only with experimental features, and the
                        // effect at the top resets the menu flag when they are turned off.
                        if (experimentalFeatures) {
                            Row {
                                Box {
                                    IconButton(
                                        onClick = { showSortMenu = true },
                                        modifier = Modifier.size(if (isTelevision) 32.dp else 40.dp),
                                    ) {
                                        Icon(
                                            imageVector = Icons.AutoMirrored.Filled.Sort,
                                            contentDescription = StringManager.getString("sort_songs"),
                                            modifier = Modifier.size(if (isTelevision) 18.dp else 24.dp),
                                            tint = MaterialTheme.colorScheme.onPrimaryContainer,
                                        )
                                    }
                                    // The surrounding Box anchors the menu to the sort button.
                                    // Each item reports its order through `onSelectSortOrder` and
                                    // closes the menu. The current order's icon is tinted primary,
                                    // and the others onSurface.
                                    DropdownMenu(
                                        expanded = showSortMenu,
                                        onDismissRequest = { showSortMenu = false },
                                        modifier = Modifier.background(MaterialTheme.colorScheme.surface),
                                    ) {
                                        DropdownMenuItem(
                                            text = { Text(StringManager.getString("sort_latest_first")) },
                                            onClick = {
                                                onSelectSortOrder(SortOrder.LATEST_FIRST)
                                                showSortMenu = false
                                            },
                                            leadingIcon = {
                                                Icon(
                                                    imageVector = Icons.AutoMirrored.Filled.Sort,
                                                    contentDescription = null,
                                                    tint = if (sortOrder == SortOrder.LATEST_FIRST) {
                                                        MaterialTheme.colorScheme.primary
                                                    } else {
                                                        MaterialTheme.colorScheme.onSurface
                                                    },
                                                )
                                            },
                                        )
                                        DropdownMenuItem(
                                            text = { Text(StringManager.getString("sort_alphabetical")) },
                                            onClick = {
                                                onSelectSortOrder(SortOrder.ALPHABETICAL)
                                                showSortMenu = false
                                            },
                                            leadingIcon = {
                                                Icon(
                                                    imageVector = Icons.Default.SortByAlpha,
                                                    contentDescription = null,
                                                    tint = if (sortOrder == SortOrder.ALPHABETICAL) {
                                                        MaterialTheme.colorScheme.primary
                                                    } else {
                                                        MaterialTheme.colorScheme.onSurface
                                                    },
                                                )
                                            },
                                        )
                                        DropdownMenuItem(
                                            text = { Text(StringManager.getString("sort_random")) },
                                            onClick = {
                                                onSelectSortOrder(SortOrder.RANDOM)
                                                showSortMenu = false
                                            },
                                            leadingIcon = {
                                                Icon(
                                                    imageVector = Icons.Default.Shuffle,
                                                    contentDescription = null,
                                                    tint = if (sortOrder == SortOrder.RANDOM) {
                                                        MaterialTheme.colorScheme.primary
                                                    } else {
                                                        MaterialTheme.colorScheme.onSurface
                                                    },
                                                )
                                            },
                                        )
                                    }
                                }

                                // The shuffle button is shown only in random order and leaves the
                                // reshuffling to `onTriggerShuffle`.
                                if (sortOrder == SortOrder.RANDOM) {
                                    IconButton(
                                        onClick = onTriggerShuffle,
                                        modifier = Modifier.size(if (isTelevision) 32.dp else 40.dp),
                                    ) {
                                        Icon(
                                            imageVector = Icons.Default.Shuffle,
                                            contentDescription = StringManager.getString("shuffle_random"),
                                            modifier = Modifier.size(if (isTelevision) 18.dp else 24.dp),
                                            tint = MaterialTheme.colorScheme.primary,
                                        )
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // Rows come from `sortedSongs` and are keyed by URL, so a row keeps its remembered state
        // when the list is re-sorted. LazyColumn keys must be unique, so the same URL must not
        // appear twice in `sortedSongs`.
        itemsIndexed(sortedSongs, key = { _, song -> song.url }) { _, song ->
            val isCurrentSong = song.url == currentSongUrl
            // A television always uses the compact layout; other devices use it only below 600 dp
            // of width.
            val isCompact = isTelevision || screenWidthDp < 600
            var isFocused by remember { mutableStateOf(false) }
            // Kept as a MutableState object, not only a delegated var, so the favorite, move and
            // icon helpers can read and write the same heart state that this row shows.
            val favorite = remember { mutableStateOf(false) }
            var isFavorite by favorite
            // A focused row grows by 3 percent; the focus listener on the Card below sets the
            // flag.
            val itemScale by animateFloatAsState(
                targetValue = if (isFocused) 1.03f else 1f,
                label = "songItemScale",
            )
            // Move buttons work on the caller's base order, so the index is looked up in `songs`
            // rather than `sortedSongs`. A song missing from `songs` gives -1, which disables both
            // buttons.
            val originalIndex = songs.indexOf(song)
            // Cover art is loaded per URL and starts as null. Null bytes, or bytes that
            // BitmapFactory cannot decode, leave it null, and the row then shows the music note
            // icon.
            val coverArt by produceState<ImageBitmap?>(initialValue = null, song.url) {
                value = coverArtManager.getCoverArt(song.url)?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }?.asImageBitmap()
            }

            LaunchedEffect(song.url) {
                // Until this returns, the row treats the song as not a favorite. Outside the
                // browser, the heart of a favorite that is not playing appears only after this
                // lookup.
                isFavorite = viewModel.isFavorite(song)
            }

            Card(
                modifier = Modifier
                    .fillMaxWidth()
                    .scale(itemScale)
                    .onFocusChanged { isFocused = it.isFocused }
                    .clickable(onClick = SongClickAction(onSongClick, song)),
                colors = CardDefaults.cardColors(
                    containerColor = if (isCurrentSong) {
                        MaterialTheme.colorScheme.primaryContainer
                    } else {
                        MaterialTheme.colorScheme.surfaceVariant
                    },
                ),
            ) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(if (isCompact) 8.dp else 12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    val artSize = if (isCompact) 48.dp else 56.dp
                    val art = coverArt
                    if (art != null) {
                        Image(
                            bitmap = art,
                            contentDescription = null,
                            modifier = Modifier.size(artSize),
                            contentScale = ContentScale.Crop,
                        )
                    } else {
                        Icon(
                            imageVector = Icons.Default.MusicNote,
                            contentDescription = null,
                            modifier = Modifier.size(artSize),
                            tint = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }

                    Column(modifier = Modifier.weight(1f)) {
                        // Only a trailing ".mp3" is stripped; other extensions stay in the title.
                        Text(
                            text = song.name.removeSuffix(".mp3"),
                            style = if (isCompact) {
                                MaterialTheme.typography.bodyMedium
                            } else {
                                MaterialTheme.typography.bodyLarge
                            },
                            fontWeight = if (isCurrentSong) FontWeight.Bold else FontWeight.Normal,
                            maxLines = 1,
                        )
                        Text(
                            text = extractFolderFromUrl(song.url),
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            maxLines = 1,
                        )
                    }

                    // Outside the song browser, the heart appears only for favorites and the
                    // current song, so a song can be favorited only while it is playing.
                    if (alwaysShowFavorite || isFavorite || isCurrentSong) {
                        // The toggle action receives the row's shared favorite state, which also
                        // drives the heart icon and the visibility test above.
                        IconButton(onClick = ToggleFavoriteAction(viewModel, song, favorite)) {
                            MissingAwareFavoriteIcon(song, isTelevision, favorite)()
                        }
                    }

                    // Feedback is offered on every row, not only the current song. The launch
                    // action gets both dialog state holders, and setting them is what opens the
                    // details dialog above.
                    IconButton(onClick = FeedbackLaunchAction(scope, telemetryManager, song, feedbackSongDetailsData, feedbackDialogSong)) {
                        FeedbackIcon(song, isTelevision)()
                    }

                    if (showMoveButtons) {
                        Column {
                            // Example: in a base list of five songs, index 0 disables Up and index
                            // 4 disables Down, while indexes 1 to 3 enable both.
                            IconButton(
                                onClick = MoveUpAction(onMoveUp, originalIndex, viewModel, song, favorite),
                                enabled = originalIndex > 0,
                            ) {
                                MoveUpIcon(originalIndex).Content()
                            }
                            IconButton(
                                onClick = MoveDownAction(onMoveDown, originalIndex, viewModel, song, favorite),
                                enabled = originalIndex >= 0 && originalIndex < songs.size - 1,
                            ) {
                                MoveDownIcon(originalIndex, songs).Content()
                            }
                        }
                    }
                }
            }
        }

        // The link to folders and the empty message appear only in the song browser at its root
        // folder.
        if (alwaysShowFavorite && currentFolder.isEmpty()) {
            item {
                // The click forwards to `onGoToFolders`; when that is null, the card is still
                // shown but does nothing.
                Card(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable { onGoToFolders?.invoke() },
                    colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.secondaryContainer),
                ) {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(if (isTelevision) 12.dp else 16.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
                        Icon(
                            imageVector = Icons.Default.FolderOpen,
                            contentDescription = null,
                            modifier = Modifier.size(if (isTelevision) 20.dp else 24.dp),
                            tint = MaterialTheme.colorScheme.onSecondaryContainer,
                        )
                        Text(
                            text = StringManager.getString("go_to_folders"),
                            style = if (isTelevision) {
                                MaterialTheme.typography.bodyLarge
                            } else {
                                MaterialTheme.typography.titleMedium
                            },
                            fontWeight = FontWeight.Medium,
                            color = MaterialTheme.colorScheme.onSecondaryContainer,
                        )
                        // The spacer takes the free width and pushes the arrow to the card's end.
                        Spacer(modifier = Modifier.weight(1f))
                        Icon(
                            imageVector = Icons.AutoMirrored.Filled.NavigateNext,
                            contentDescription = null,
                            modifier = Modifier.size(if (isTelevision) 16.dp else 20.dp),
                            tint = MaterialTheme.colorScheme.onSecondaryContainer,
                        )
                    }
                }
            }

            // Shown only when no songs are held and no error is set, so it never appears together
            // with the error card at the top.
            if (songs.isEmpty() && !hasError) {
                item {
                    Card(
                        modifier = Modifier.fillMaxWidth(),
                        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant),
                    ) {
                        Column(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(if (isTelevision) 16.dp else 24.dp),
                            horizontalAlignment = Alignment.CenterHorizontally,
                            verticalArrangement = Arrangement.spacedBy(if (isTelevision) 12.dp else 16.dp),
                        ) {
                            Icon(
                                imageVector = Icons.Default.MusicNote,
                                contentDescription = null,
                                modifier = Modifier.size(if (isTelevision) 40.dp else 48.dp),
                                tint = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                            Text(
                                text = StringManager.getString("no_new_songs_message"),
                                style = if (isTelevision) {
                                    MaterialTheme.typography.bodyMedium
                                } else {
                                    MaterialTheme.typography.bodyLarge
                                },
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                textAlign = TextAlign.Center,
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Builds a row's subtitle from the first path segment after `/theoutskirtsmp3s/`. For
 * ".../theoutskirtsmp3s/Rock/a.mp3" the group is "Rock", and since the URL does not end in
 * "/Rock", that folder is returned. For ".../theoutskirtsmp3s/a.mp3" the group is the file name
 * itself; the URL ends with it, so the fixed root label is returned. No match, or any exception,
 * gives the fixed unknown-folder label.
 */
private fun extractFolderFromUrl(url: String): String {
    try {
        // The group stops at the next slash or at the end of the URL, so deeper folders are
        // ignored: ".../theoutskirtsmp3s/Rock/Live/a.mp3" still yields "Rock".
        val regex = Regex("/theoutskirtsmp3s/([^/]+)(?:/|$)")
        val matchResult = regex.find(url)
        return matchResult?.groupValues?.get(1)?.let { folder ->
            if (url.endsWith("/$folder")) "Rod-mappe" else folder
        } ?: "Ukendt mappe"
    } catch (e: Exception) {
        return "Ukendt mappe"
    }
}
