package dk.bravotix.theoutskirtsplayer

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import kotlin.math.sin

/**
 * Waveform scrubber.
 * Draws seekbar bars as vertical lines. Bars up to the playhead are highlighted.
 * Tap anywhere to seek.
 *
 * When [isLoading] is true, bars are drawn as an animated sine shimmer.
 * When [samples] is empty and [isLoading] is true, shimmer bars fill in as [progress] increases.
 */
@Composable
fun WaveformScrubber(
    samples: List<Float>,
    /** 0f–1f download progress. Limits how many bars are drawn while loading. */
    progress: Float,
    onSeek: (Float) -> Unit,
    modifier: Modifier = Modifier,
    unplayedColor: Color = Color(0xFFFF6B35),
    playedColor: Color = Color(0xFFFFD700),
    backgroundColor: Color = Color(0x40FFFFFF),
    isLoading: Boolean = false,
    /** 0f-1f: fraction of current item played, used to show in-progress fill */
    playedFraction: Float = 0f
) {
    // Infinite shimmer phase, used while loading
    val infiniteTransition = rememberInfiniteTransition(label = "waveform")
    // Phase runs 0 to 1 every 2000 ms and restarts. One unit of phase is a full sine cycle, so the
    // jump back to 0 looks seamless.
    val shimmerPhase by infiniteTransition.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(2000, easing = LinearEasing),
            repeatMode = RepeatMode.Restart
        ),
        label = "loading"
    )

    Canvas(
        modifier = modifier
            .fillMaxWidth()
            .height(48.dp)
            .pointerInput(Unit) {
                detectTapGestures { offset ->
                    val fraction = (offset.x / size.width).coerceIn(0f, 1f)
                    // Tap x over the canvas width, clamped so onSeek always receives 0f to 1f.
                    onSeek(fraction)
                }
            }
    ) {
        // Background
        if (backgroundColor != Color.Transparent)
            drawRect(backgroundColor)

        if (samples.isNotEmpty()) {
            // -- Full waveform available ------------------------------------
            val barWidth = size.width / samples.size.toFloat()
            val centerY = size.height / 2f

            samples.forEachIndexed { index, amplitude ->
                val x = index * barWidth
                // When loading: override amplitude with sine wave for visible effect
                val barH = if (isLoading) {
                    // Index over size spans one sine cycle across the width. The height maps sin
                    // into 0.10 to 0.40 of centerY, e.g. 2.4 to 9.6 dp half-height on the 48 dp
                    // canvas.
                    val sw = sin((((index.toFloat() / samples.size) + shimmerPhase) * 2f * Math.PI.toFloat()).toDouble())
                    (((sw + 1.0) / 2.0) * 0.30f + 0.10f) * centerY
                } else {
                    // An amplitude of 1f reaches the top and bottom edges.
                    amplitude * centerY
                }
                val lineColor = when {
                    isLoading -> Color(0xFFFF4500)
                    // Compares the bar's left edge, so with 100 samples and playedFraction 0.5,
                    // bars 0 to 50 are highlighted.
                    x <= size.width * playedFraction -> playedColor
                    else -> unplayedColor
                }
                // While loading, only bars below the download front are drawn
                val isReady = !isLoading || progress <= 0f || index < (samples.size * progress).toInt()
                // Progress of 0 or less draws every bar. Otherwise 200 samples at progress 0.25
                // draws bars 0 to 49.
                if (isReady) {
                    // A stroke of 0.8 of the slot width leaves a gap between bars.
                    drawLine(lineColor, Offset(x, centerY - barH.toFloat()), Offset(x, centerY + barH.toFloat()), strokeWidth = barWidth * 0.8f)
                }
            }
        } else if (isLoading) {
            // -- Samples not ready yet: fill shimmer bars by download progress --
            val numBars = 50
            val barWidth = size.width / numBars.toFloat()
            val centerY = size.height / 2f
            // How many bars to show based on download progress
            val barsToShow = (numBars * progress).toInt().coerceIn(0, numBars)
            // Progress 0.5 shows 25 of 50 bars. The clamp keeps progress above 1 from exceeding
            // numBars.
            for (i in 0 until barsToShow) {
                val x = i * barWidth
                // Gentle shimmer while waiting for data
                val sw = sin((((i.toFloat() / numBars) + shimmerPhase) * 2f * Math.PI.toFloat()).toDouble())
                val barH = ((((sw + 1.0) / 2.0) * 0.30f + 0.10f) * centerY).toFloat()
                drawLine(
                    color = Color(0xFFFF4500),
                    start = Offset(x, centerY - barH),
                    end = Offset(x, centerY + barH),
                    strokeWidth = barWidth * 0.8f
                )
            }
        }
    }
}
