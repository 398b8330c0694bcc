/*
 * Builds a dialog of visualizer settings that sits in the bottom-end corner of the screen.
 * VisualizerMenu keeps no state of its own. Every current value comes in as a parameter, and every
 * change goes out through the matching callback, so the caller must store the new value and
 * recompose before the menu shows it. A master switch decides whether the five dependent settings
 * are shown, and each setting is drawn by a private composable below. The type and scrubber
 * pickers share one pattern of per-row 300 ms click throttling, while the frame-rate chips and
 * waveform radio rows report every click.
 */
package dk.bravotix.theoutskirtsplayer.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.ripple
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import dk.bravotix.theoutskirtsplayer.WaveformGenerationMode
import dk.bravotix.theoutskirtsplayer.utils.StringManager
import dk.bravotix.theoutskirtsplayer.utils.isSmallPhone
import dk.bravotix.theoutskirtsplayer.utils.isTelevision

/**
 * Composes nothing unless showMenu is true. A tap outside the dialog (onDismissRequest) and the
 * close button both call onDismiss, so the menu only closes when the caller turns showMenu off in
 * response.
 */
@Composable
fun VisualizerMenu(
    showMenu: Boolean,
    onDismiss: () -> Unit,
    showVisualizer: Boolean,
    onToggleVisualizer: (Boolean) -> Unit,
    visualizerType: VisualizerType,
    onVisualizerTypeChange: (VisualizerType) -> Unit,
    showCoverArtBackground: Boolean,
    onToggleCoverArtBackground: (Boolean) -> Unit,
    scrubberType: ScrubberType,
    onScrubberTypeChange: (ScrubberType) -> Unit,
    visualizerFps: Int,
    onVisualizerFpsChange: (Int) -> Unit,
    waveformGenerationMode: WaveformGenerationMode,
    onWaveformGenerationModeChange: (WaveformGenerationMode) -> Unit
) {
    val context = LocalContext.current
    // Read on every recomposition, even while the menu is hidden; here it only picks the sheet's
    // size, and the child composables query the device type again themselves.
    val isTV = isTelevision(context)
    if (showMenu) {
        Dialog(
            onDismissRequest = onDismiss
        ) {
            // Fills the dialog's content area and pins the sheet to the bottom-end corner. The
            // sheet takes 60% of the width and 80% of the height on TV, and 80% and 70% elsewhere,
            // and the 16dp padding then insets it from those bounds.
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.BottomEnd
            ) {
                // Shadow/border effect behind the sheet
                Surface(
                    shape = RoundedCornerShape(24.dp),
                    color = Color.Black.copy(alpha = 0.15f),
                    tonalElevation = 0.dp,
                    shadowElevation = 0.dp,
                    modifier = Modifier
                        .fillMaxWidth(if (isTV) 0.6f else 0.8f)
                        .fillMaxHeight(if (isTV) 0.8f else 0.7f)
                        .padding(16.dp)
                ) {
                    // Fills the outer surface exactly with the same 24dp corners; its 0.95 alpha
                    // lets a little of the dark layer beneath show through.
                    Surface(
                        shape = RoundedCornerShape(24.dp),
                        color = MaterialTheme.colorScheme.surface.copy(alpha = 0.95f),
                        tonalElevation = 0.dp,
                        shadowElevation = 0.dp,
                        modifier = Modifier.fillMaxSize()
                    ) {
                        // Stacks a fixed header above the scrolling settings list; the list's
                        // weight(1f) gives it whatever height the header leaves.
                        Column(
                            modifier = Modifier.fillMaxSize(),
                            verticalArrangement = Arrangement.Top,
                            horizontalAlignment = Alignment.Start
                        ) {
                            // Header Row
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(20.dp),
                                horizontalArrangement = Arrangement.SpaceBetween,
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                // Fixed Danish title, unlike the frame-rate and waveform labels
                                // further down, which are looked up through StringManager.
                                Text(
                                    text = "🎵 Visualiseringer",
                                    style = MaterialTheme.typography.titleMedium,
                                    color = MaterialTheme.colorScheme.onSurface
                                )
                                // The 48dp circular close button gives the same result as tapping
                                // outside: it only calls onDismiss.
                                IconButton(
                                    onClick = onDismiss,
                                    modifier = Modifier
                                        .size(48.dp)
                                        .background(
                                            color = MaterialTheme.colorScheme.surfaceVariant,
                                            shape = CircleShape
                                        )
                                ) {
                                    Icon(
                                        imageVector = Icons.Default.Close,
                                        contentDescription = "Luk",
                                        modifier = Modifier.size(24.dp)
                                    )
                                }
                            }
                            // Settings Content
                            LazyColumn(
                                modifier = Modifier
                                    .weight(1f)
                                    .padding(horizontal = 20.dp),
                                verticalArrangement = Arrangement.spacedBy(12.dp)
                            ) {
                                // Only this master switch is always listed; it passes the new
                                // checked value straight to onToggleVisualizer.
                                item {
                                    VisualizerSwitch(
                                        label = "Aktiver Visualiseringer",
                                        checked = showVisualizer,
                                        onCheckedChange = onToggleVisualizer
                                    )
                                }
                                // When visualizations are off, the five dependent items are not
                                // composed at all. Their values still arrive as parameters and are
                                // not changed here, so turning the switch back on shows them as
                                // they were.
                                if (showVisualizer) {
                                    // Items appear in this order: type, cover-art background,
                                    // scrubber, waveform source, frame rate.
                                    item { VisualizerTypeSelector(visualizerType, onVisualizerTypeChange) }
                                    item {
                                        VisualizerSwitch(
                                            label = "Cover Art som Baggrund",
                                            checked = showCoverArtBackground,
                                            onCheckedChange = onToggleCoverArtBackground
                                        )
                                    }
                                    item { ScrubberTypeSelector(scrubberType, onScrubberTypeChange) }
                                    item { WaveformModeSelector(waveformGenerationMode, onWaveformGenerationModeChange) }
                                    // The frame-rate picker comes last, so on short screens it is
                                    // the first item pushed below the fold of the LazyColumn.
                                    item { VisualizerFpsSelector(visualizerFps, onVisualizerFpsChange) }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * A full-width tinted row with the label on the left and a Switch on the right. The row itself has
 * no click handler, so only the Switch toggles, and it reports the new checked value straight to
 * onCheckedChange.
 */
@Composable
private fun VisualizerSwitch(
    label: String,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit
) {
    val context = LocalContext.current
    val isTV = isTelevision(context)
    // This flag and isTV shrink both the padding and the text style, and both produce the same
    // result, so either one is enough to get the compact layout.
    val isSmallPhone = isSmallPhone(context)
    
    // Padding is 12dp on all sides on TV or a small phone, and 16dp otherwise; the background is
    // applied before the padding, so the tint covers the padded area.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(
                MaterialTheme.colorScheme.surfaceVariant,
                RoundedCornerShape(12.dp)
            )
            .padding(
                horizontal = if (isTV || isSmallPhone) 12.dp else 16.dp, 
                vertical = if (isTV || isSmallPhone) 12.dp else 16.dp
            ),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Both the TV and small-phone branches give bodyMedium, so the order of the when branches
        // does not change the result; bodyLarge is used only when neither flag is set.
        val textStyle = when {
            isTV -> MaterialTheme.typography.bodyMedium
            isSmallPhone -> MaterialTheme.typography.bodyMedium
            else -> MaterialTheme.typography.bodyLarge
        }
        
        Text(
            text = label,
            style = textStyle,
            color = MaterialTheme.colorScheme.onSurface
        )
        // Controlled switch: it shows whatever `checked` the caller passes and flips only after
        // the caller feeds back the new value.
        Switch(
            checked = checked,
            onCheckedChange = onCheckedChange
        )
    }
}

/**
 * Lists every VisualizerType as a tappable row, tints and checkmarks the selected one, and reports
 * taps through onTypeChange, throttled per row.
 */
@Composable
private fun VisualizerTypeSelector(
    selectedType: VisualizerType,
    onTypeChange: (VisualizerType) -> Unit
) {
    val context = LocalContext.current
    val isTV = isTelevision(context)
    val isSmallPhone = isSmallPhone(context)
    
    // Rebuilt on every recomposition. Any enum value missing from this map still gets a row, but
    // the `?: ""` below leaves its label empty.
    val visualizerNames = mapOf(
        VisualizerType.SPECTRUM_BARS to "🎶 Spektrum Barer",
        VisualizerType.CIRCULAR_SPECTRUM to "⭕ Cirkulært Spektrum",
        VisualizerType.WAVEFORM to "\u3030\uFE0F Bølgeform",
        VisualizerType.PARTICLE_FIELD to "✨ Partikel Felt",
        VisualizerType.MATRIX_RAIN to "💚 Matrix Regn",
        VisualizerType.SPIRAL_GALAXY to "🌌 Spiral Galakse",
        VisualizerType.SOUND_WAVES to "🌊 Lydbølger",
        VisualizerType.FIRE_EFFECT to "🔥 Ild Effekt",
        VisualizerType.PLASMA_FIELD to "🔮 Plasma Felt",
        VisualizerType.ORBIT_PARTICLES to "🪐 Kredsløb Partikler",
        VisualizerType.LIGHTNING_BOLTS to "⚡ Lyn Stråler",
        VisualizerType.RAINBOW_BARS to "🌈 Regnbue Barer"
    )
    
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start
    ) {
        val textStyle = when {
            isTV -> MaterialTheme.typography.bodyMedium
            isSmallPhone -> MaterialTheme.typography.bodyMedium
            else -> MaterialTheme.typography.bodyLarge
        }
        
        Text(
            text = "Visualisering Type",
            style = textStyle,
            color = MaterialTheme.colorScheme.onSurface,
            modifier = Modifier.padding(horizontal = 4.dp)
        )

        // The title above and this list of rows are spaced 8dp apart; the rows in this list are
        // spaced 4dp apart.
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(4.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // Rows follow enum declaration order. Each row remembers its own lastClickTime and
            // interaction source; because forEach has no keys, that remembered state is tied to
            // the row's position, which stays stable as long as the enum's order does.
            VisualizerType.values().forEach { type ->
                var lastClickTime by remember { mutableStateOf(0L) }
                
                // The selected row gets a 20% primary tint; the others get a half-transparent
                // surfaceVariant.
                val backgroundColor = if (selectedType == type) {
                    MaterialTheme.colorScheme.primary.copy(alpha = 0.2f)
                } else {
                    MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f)
                }
                
                // Passed to clickable together with ripple(), so the ripple is drawn from this
                // row's own press events.
                val interactionSource = remember { MutableInteractionSource() }
                // Ignore repeated clicks within 300 ms
                val onClick = remember(onTypeChange, type) {
                    {
                        // Worked example: starting from lastClickTime 0, a tap at t=1000 fires and
                        // stores 1000, a tap at 1200 is 200 ms later and is dropped, and a tap at
                        // 1301 is 301 ms later and fires. Throttling is per row, so quick taps on
                        // two different rows both go through.
                        val currentTime = System.currentTimeMillis()
                        // The comparison is strict, so a tap exactly 300 ms after the last
                        // accepted one is still ignored. The lambda reads the delegated state, so
                        // it sees the latest stored time even when it is recreated for a new
                        // onTypeChange.
                        if (currentTime - lastClickTime > 300L) {
                            lastClickTime = currentTime
                            onTypeChange(type)
                        }
                    }
                }

                // The background and clickable come before the padding, so the whole tinted row,
                // padding included, takes taps and shows the ripple. Tapping the already-selected
                // row still calls onTypeChange with the same type.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(
                            backgroundColor,
                            RoundedCornerShape(8.dp)
                        )
                        .clickable(
                            interactionSource = interactionSource,
                            indication = ripple(),
                            onClick = onClick
                        )
                        .padding(
                            horizontal = if (isTV || isSmallPhone) 16.dp else 20.dp, 
                            vertical = if (isTV || isSmallPhone) 12.dp else 16.dp
                        ),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Item text goes one step smaller than the section title: bodySmall on TV or a
                    // small phone, bodyMedium otherwise.
                    val itemTextStyle = when {
                        isTV -> MaterialTheme.typography.bodySmall
                        isSmallPhone -> MaterialTheme.typography.bodySmall
                        else -> MaterialTheme.typography.bodyMedium
                    }
                    
                    // weight(1f) lets the label take all free width, which pushes the checkmark to
                    // the row's end edge.
                    Text(
                        text = visualizerNames[type] ?: "",
                        style = itemTextStyle,
                        color = if (selectedType == type) {
                            MaterialTheme.colorScheme.primary
                        } else {
                            MaterialTheme.colorScheme.onSurface
                        },
                        modifier = Modifier.weight(1f)
                    )
                    
                    // The 16dp checkmark is added only for the selected row, so the other rows'
                    // labels can use that space.
                    if (selectedType == type) {
                        Icon(
                            imageVector = Icons.Default.Check,
                            contentDescription = "Valgt",
                            modifier = Modifier.size(16.dp),
                            tint = MaterialTheme.colorScheme.primary
                        )
                    }
                }
            }
        }
    }
}

/**
 * Same layout, selection styling and per-row 300 ms throttle as VisualizerTypeSelector, applied to
 * ScrubberType.
 */
@Composable
private fun ScrubberTypeSelector(
    selectedType: ScrubberType,
    onTypeChange: (ScrubberType) -> Unit
) {
    val context = LocalContext.current
    val isTV = isTelevision(context)
    val isSmallPhone = isSmallPhone(context)
    
    // Any ScrubberType value without an entry here is still listed, with an empty label.
    val scrubberNames = mapOf(
        ScrubberType.WAVEFORM to "\u3030\uFE0F Bølgeform Scrubber",
        ScrubberType.STANDARD to "▬ Standard Scrubber"
    )
    
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start
    ) {
        val textStyle = when {
            isTV -> MaterialTheme.typography.bodyMedium
            isSmallPhone -> MaterialTheme.typography.bodyMedium
            else -> MaterialTheme.typography.bodyLarge
        }
        
        Text(
            text = "Scrubber Type",
            style = textStyle,
            color = MaterialTheme.colorScheme.onSurface,
            modifier = Modifier.padding(horizontal = 4.dp)
        )

        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(4.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // Iterates ScrubberType in declaration order; the remembered state in each row is
            // positional in the same way as in the visualizer picker.
            ScrubberType.values().forEach { type ->
                var lastClickTime by remember { mutableStateOf(0L) }
                
                val backgroundColor = if (selectedType == type) {
                    MaterialTheme.colorScheme.primary.copy(alpha = 0.2f)
                } else {
                    MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f)
                }
                
                val interactionSource = remember { MutableInteractionSource() }
                // Ignore repeated clicks within 300 ms
                val onClick = remember(onTypeChange, type) {
                    {
                        val currentTime = System.currentTimeMillis()
                        // A tap is accepted only if more than 300 ms have passed since this row's
                        // last accepted tap; for example, taps at 1000 and 1250 send only the
                        // first.
                        if (currentTime - lastClickTime > 300L) {
                            lastClickTime = currentTime
                            onTypeChange(type)
                        }
                    }
                }

                // The whole padded row is the tap target; choosing the current type again still
                // calls onTypeChange.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(
                            backgroundColor,
                            RoundedCornerShape(8.dp)
                        )
                        .clickable(
                            interactionSource = interactionSource,
                            indication = ripple(),
                            onClick = onClick
                        )
                        .padding(
                            horizontal = if (isTV || isSmallPhone) 16.dp else 20.dp, 
                            vertical = if (isTV || isSmallPhone) 12.dp else 16.dp
                        ),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    val itemTextStyle = when {
                        isTV -> MaterialTheme.typography.bodySmall
                        isSmallPhone -> MaterialTheme.typography.bodySmall
                        else -> MaterialTheme.typography.bodyMedium
                    }
                    
                    Text(
                        text = scrubberNames[type] ?: "",
                        style = itemTextStyle,
                        color = if (selectedType == type) {
                            MaterialTheme.colorScheme.primary
                        } else {
                            MaterialTheme.colorScheme.onSurface
                        },
                        modifier = Modifier.weight(1f)
                    )
                    
                    // The checkmark marks only the row equal to selectedType.
                    if (selectedType == type) {
                        Icon(
                            imageVector = Icons.Default.Check,
                            contentDescription = "Valgt",
                            modifier = Modifier.size(16.dp),
                            tint = MaterialTheme.colorScheme.primary
                        )
                    }
                }
            }
        }
    }
}

/**
 * Offers a fixed set of frame rates as horizontal chips and reports the tapped value. There is no
 * throttling here, unlike the type pickers.
 */
@Composable
private fun VisualizerFpsSelector(fps: Int, onFpsChange: (Int) -> Unit) {
    val context = LocalContext.current
    val isTV = isTelevision(context)
    val isSmallPhone = isSmallPhone(context)
    // If `fps` is not one of these six values, no chip is highlighted, but any tap still sends one
    // of them.
    val fpsOptions = listOf(15, 20, 25, 30, 45, 60)
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // The device flags only affect this title's style; the chips below use the same size on
        // every device.
        val textStyle = when {
            isTV -> MaterialTheme.typography.bodyMedium
            isSmallPhone -> MaterialTheme.typography.bodyMedium
            else -> MaterialTheme.typography.bodyLarge
        }
        // Title and description text are looked up by these keys through StringManager rather than
        // written inline.
        Text(
            text = StringManager.getString("visualizer_fps"),
            style = textStyle,
            color = MaterialTheme.colorScheme.onSurface,
            modifier = Modifier.padding(horizontal = 4.dp)
        )
        Text(
            text = StringManager.getString("visualizer_fps_desc"),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f)
        )
        // Scrolls horizontally when the six chips are wider than the sheet; the vertical content
        // padding keeps the chips clear of the description above.
        LazyRow(
            contentPadding = PaddingValues(vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // The selection match is exact integer equality between the option and `fps`.
            items(fpsOptions) { option ->
                val isSelected = option == fps
                // The background comes before clickable and padding, so the whole tinted chip is
                // the tap target; tapping the selected chip sends the same value again.
                Box(
                    modifier = Modifier
                        .background(
                            if (isSelected) {
                                MaterialTheme.colorScheme.primary.copy(alpha = 0.2f)
                            } else {
                                MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f)
                            },
                            RoundedCornerShape(8.dp)
                        )
                        .clickable { onFpsChange(option) }
                        .padding(horizontal = 16.dp, vertical = 8.dp),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        text = "$option",
                        style = MaterialTheme.typography.bodyMedium,
                        color = if (isSelected) {
                            MaterialTheme.colorScheme.primary
                        } else {
                            MaterialTheme.colorScheme.onSurface
                        }
                    )
                }
            }
        }
    }
}

// Where the scrubber's waveform comes from: the server, with or without local fallback, or this device
@Composable
private fun WaveformModeSelector(selectedMode: WaveformGenerationMode, onModeChange: (WaveformGenerationMode) -> Unit) {
    // No device-size checks here: this section keeps one layout on every device, and its heading
    // uses the default text style.
    Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(
            text = StringManager.getString("waveform_generation_mode"),
            color = MaterialTheme.colorScheme.onSurface,
            modifier = Modifier.padding(horizontal = 4.dp)
        )
        // mapOf keeps insertion order, so the modes appear exactly as listed. Each value is a
        // StringManager key for that row's label, and a mode left out of the map gets no row.
        mapOf(
            WaveformGenerationMode.SERVER_WITH_FALLBACK to "waveform_server_with_fallback",
            WaveformGenerationMode.SERVER_ONLY to "waveform_server_only",
            WaveformGenerationMode.LOCAL_ONLY to "waveform_local_only"
        ).forEach { (mode, key) ->
            Row(Modifier.fillMaxWidth().clickable { onModeChange(mode) }, verticalAlignment = Alignment.CenterVertically) {
                // Tapping the radio button and tapping the row both call onModeChange. The
                // selected mode is reported again if it is tapped, so the caller should tolerate
                // receiving an unchanged value.
                RadioButton(selected = selectedMode == mode, onClick = { onModeChange(mode) })
                Text(StringManager.getString(key), style = MaterialTheme.typography.bodyMedium)
            }
        }
    }
}
