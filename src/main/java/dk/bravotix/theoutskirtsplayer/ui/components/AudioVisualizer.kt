/*
 * A frame loop and a Canvas share two pieces of remembered state: a FloatArray of smoothed band
 * levels and an elapsed-time counter. The loop writes both. Only time is observable state, so its
 * change is what triggers a redraw, and each redraw reads the array as it stands. Every visual
 * type is computed from the levels, their average, the time and the canvas size. Fixed random
 * seeds are used where positions must stay stable between frames.
 */
package dk.bravotix.theoutskirtsplayer.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import dk.bravotix.theoutskirtsplayer.utils.StringManager
import kotlinx.coroutines.delay
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin
import kotlin.random.Random

/**
 * The visualizer behind the player card: draws [type] from the real-time audio levels the
 * service sends ([rawSamples], 0..1), taken down to [barCount] bands and redrawn [fps] times a
 * second. The levels ease towards the samples and fall to rest while nothing plays.
 */
@Composable
fun AudioVisualizer(
    isPlaying: Boolean,
    rawSamples: List<Float>?,
    modifier: Modifier = Modifier,
    type: VisualizerType = VisualizerType.SPECTRUM_BARS,
    showBackground: Boolean = true,
    barCount: Int = 32,
    fps: Int = 30
) {
    // rememberUpdatedState lets the long-running loop see the newest samples and playing flag
    // without restarting. Null samples become an empty list.
    val samples by rememberUpdatedState(rawSamples.orEmpty())
    val playing by rememberUpdatedState(isPlaying)
    // A new barCount gives a new zeroed array. Because the array is a key of the LaunchedEffect,
    // this also restarts the loop.
    val levels = remember(barCount) { FloatArray(barCount) }
    var time by remember { mutableFloatStateOf(0f) }
    LaunchedEffect(fps, levels) {
        while (true) {
            // fps is clamped to at least 1 for the delay. For example, 30 gives 33 ms per frame.
            delay(1000L / fps.coerceAtLeast(1))
            for (i in levels.indices) {
                // Band i reads sample i*size/bars. With 64 samples and 32 bars, bar 5 reads sample
                // 10. With 16 samples, bars 10 and 11 both read sample 5.
                val target = if (playing && samples.isNotEmpty()) samples[i * samples.size / levels.size] else 0f
                // Each frame moves the level halfway toward its target. From 0 toward 0.8 it goes
                // 0.4, 0.6, 0.7. When playback stops, the target is 0, so levels halve every
                // frame.
                levels[i] += (target - levels[i]) * 0.5f
            }
            // Time advances by the nominal frame length, not by measured time.
            time += 1f / fps
        }
    }
    // Named after the type, as the strings visualizer_spectrum_bars … visualizer_rainbow_bars do
    Canvas(modifier.semantics { contentDescription = StringManager.getString("visualizer_" + type.name.lowercase()) }) {
        // Reading time here subscribes the draw to it. The levels array is plain, so its updates
        // appear only because time changes in the same loop step.
        val t = time
        val n = levels.size
        val w = size.width
        val h = size.height
        val bw = w / n
        val avg = levels.average().toFloat()
        val tau = 2f * PI.toFloat()
        // Spreads the bands around the colour wheel and rotates it 40 degrees per second. For
        // example, n 32, band 8 at t 1 gives hue 90 + 40 = 130.
        val hue = { i: Int -> Color.hsv((i * 360f / n + t * 40f) % 360f, 0.8f, 1f) }
        if (showBackground) drawRect(Brush.verticalGradient(listOf(Color(0xFF0B0B1E), Color(0xFF24103A))))
        when (type) {
            // Each bar takes 80% of its slot, centred, and grows upward from the bottom. The fire
            // flicker scales the height between 0.7 and 1.0 of the level.
            VisualizerType.SPECTRUM_BARS, VisualizerType.RAINBOW_BARS, VisualizerType.FIRE_EFFECT -> levels.forEachIndexed { i, v ->
                val bh = h * if (type == VisualizerType.FIRE_EFFECT) v * (0.85f + 0.15f * sin(t * 20f + i)) else v
                val brush = when (type) {
                    VisualizerType.SPECTRUM_BARS -> Brush.verticalGradient(listOf(Color(0xFF00E5FF), Color(0xFF6200EA)), 0f, h)
                    VisualizerType.RAINBOW_BARS -> SolidColor(hue(i))
                    else -> Brush.verticalGradient(listOf(Color.Yellow, Color(0xFFFF6D00), Color.Red), 0f, h)
                }
                drawRect(brush, Offset(i * bw + bw * 0.1f, h - bh), Size(bw * 0.8f, bh))
            }
            VisualizerType.CIRCULAR_SPECTRUM -> levels.forEachIndexed { i, v ->
                val r = size.minDimension / 4
                val d = Offset(cos(i * tau / n + t * 0.3f), sin(i * tau / n + t * 0.3f))
                drawLine(hue(i), center + d * r, center + d * (r + v * r * 1.5f), tau * r / n * 0.6f)
            }
            VisualizerType.WAVEFORM -> drawPath(Path().apply {
                levels.forEachIndexed { i, v ->
                    val y = h / 2 + sin(i * 0.9f + t * 6f) * v * h / 2
                    // Points are spaced evenly, so the last band lands on the right edge. The
                    // swing is at most half the height, scaled by the level.
                    if (i == 0) moveTo(0f, y) else lineTo(i * w / (n - 1), y)
                }
            }, Color(0xFF00E5FF), style = Stroke(3.dp.toPx()))
            // Five rings expand in a 2.5 s cycle, each a fifth of a cycle apart. They fade as they
            // grow and become brighter and thicker with the average level.
            VisualizerType.SOUND_WAVES -> repeat(5) { k ->
                val f = (t * 0.4f + k / 5f) % 1f
                drawCircle(hue(k * n / 5).copy(alpha = ((1 - f) * (0.2f + avg)).coerceIn(0f, 1f)), f * size.maxDimension / 2 * (1 + avg), style = Stroke(2.dp.toPx() + avg * 8.dp.toPx()))
            }
            VisualizerType.PARTICLE_FIELD -> {
                // The fixed seed gives the same base positions every frame. Motion comes only from
                // t, and mod wraps particles back across the edges.
                val rnd = Random(1)
                levels.forEachIndexed { i, v ->
                    repeat(3) { k ->
                        val p = Offset((rnd.nextFloat() * w + t * (20f + 80f * v)).mod(w), (rnd.nextFloat() * h - t * 10f * (k + 1)).mod(h))
                        drawCircle(hue(i).copy(alpha = 0.3f + 0.7f * v), 2.dp.toPx() + v * 10.dp.toPx(), p)
                    }
                }
            }
            VisualizerType.MATRIX_RAIN -> {
                val rnd = Random(2)
                levels.forEachIndexed { i, v ->
                    val head = (rnd.nextFloat() * h + t * (60f + 400f * v)).mod(h + 8 * bw)
                    repeat(8) { j -> drawRect(Color(0xFF00FF41).copy(alpha = (1f - j / 8f) * (0.3f + 0.7f * v)), Offset(i * bw + bw * 0.2f, head - j * bw * 1.2f), Size(bw * 0.6f, bw)) }
                }
            }
            VisualizerType.SPIRAL_GALAXY -> levels.forEachIndexed { i, v ->
                val d = (i + 1f) / n
                // i % 3 puts each band on one of three arms. The radius grows with the band
                // number, and the arms make two turns plus a slow spin.
                val a = (i % 3) * tau / 3 + d * 2 * tau + t * 0.5f
                drawCircle(hue(i), 2.dp.toPx() + v * 8.dp.toPx(), center + Offset(cos(a), sin(a)) * (d * size.minDimension / 2))
            }
            // A fixed 16 by 10 grid whose colours depend only on time. The average level sets only
            // the brightness, and the extra pixel per cell hides seams.
            VisualizerType.PLASMA_FIELD -> for (x in 0 until 16) for (y in 0 until 10) {
                val p = sin(x * 0.5f + t) + sin(y * 0.7f + t * 1.3f) + sin((x + y) * 0.3f + t * 0.7f)
                drawRect(Color.hsv((p * 60f + t * 30f).mod(360f), 0.8f, 0.3f + avg * 0.7f, 0.8f), Offset(x * w / 16, y * h / 10), Size(w / 16 + 1, h / 10 + 1))
            }
            VisualizerType.ORBIT_PARTICLES -> levels.forEachIndexed { i, v ->
                val orbit = 1 + i % 4
                val a = t * 2f / orbit + i * 2.4f
                drawCircle(hue(i), 3.dp.toPx() + v * 8.dp.toPx(), center + Offset(cos(a), sin(a)) * (orbit * size.minDimension / 9 * (1 + v * 0.3f)))
            }
            // A new set of bolts each frame, more of them the louder it is
            VisualizerType.LIGHTNING_BOLTS -> {
                val rnd = Random((t * fps).toInt())
                // The count is avg * 6, truncated and capped at 4. For example, avg 0.1 gives no
                // bolt, 0.5 gives 3 and 0.8 gives 4.
                repeat((avg * 6).toInt().coerceAtMost(4)) {
                    var x = rnd.nextFloat() * w
                    drawPath(Path().apply {
                        moveTo(x, 0f)
                        // Ten segments reach the bottom edge, each shifting sideways by up to a
                        // sixteenth of the width.
                        for (s in 1..10) {
                            x += (rnd.nextFloat() - 0.5f) * w / 8
                            lineTo(x, s * h / 10)
                        }
                    }, Color(0xFFB3E5FC).copy(alpha = (0.4f + avg).coerceAtMost(1f)), style = Stroke(2.dp.toPx() + avg * 4.dp.toPx()))
                }
            }
        }
    }
}
