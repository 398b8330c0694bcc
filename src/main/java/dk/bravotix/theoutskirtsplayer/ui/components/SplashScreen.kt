/*
 * Draws two animated full-screen splash variants. One shows a media folder count with a spinning
 * indicator; the other shows caller-supplied status text and a determinate progress bar. In each,
 * a one-shot timeline in LaunchedEffect sets boolean flags in sequence. Those flags feed
 * animateFloatAsState targets and AnimatedVisibility, so each element slides or fades in at its
 * own moment. A shared infinite transition adds continuous motion (logo pulse, title bob, drifting
 * dots) that is added to or multiplied with the entry values inside graphicsLayer blocks. Each
 * layout stacks a dot layer, a half-transparent logo and a content column inside one centred Box.
 */
package dk.bravotix.theoutskirtsplayer.ui.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.EaseOutBack
import androidx.compose.animation.core.EaseOutCubic
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.scaleIn
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideInVertically
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

import dk.bravotix.theoutskirtsplayer.R
import dk.bravotix.theoutskirtsplayer.utils.StringManager

import kotlinx.coroutines.delay

/**
 * Renders the splash for the folder-loading phase. mediaFolderCount is read only by the loading
 * text, so a new count recomposes that text without restarting the reveal timeline, which is keyed
 * on Unit and runs once per entry into composition.
 */
@Composable
fun SplashScreen(mediaFolderCount: Int) {
    val context = LocalContext.current
    // Each visibility flag starts false and is only ever set to true by the reveal timeline below.
    // Elements therefore appear once and stay; nothing in this function hides them again.
    var logoVisible by remember { mutableStateOf(false) }
    var titleVisible by remember { mutableStateOf(false) }
    var versionVisible by remember { mutableStateOf(false) }
    var loadingVisible by remember { mutableStateOf(false) }
    var progressVisible by remember { mutableStateOf(false) }
    var websiteVisible by remember { mutableStateOf(false) }
    // Cleared on disposal to stop the infinite animations
    var animationsActive by remember { mutableStateOf(true) }
    
    // Continuous animations
    val infiniteTransition = rememberInfiniteTransition(label = "infinite")
    
    // Logo pulsing
    val logoPulse by infiniteTransition.animateFloat(
        initialValue = 1f,
        targetValue = if (animationsActive) 1.1f else 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(2000, easing = LinearEasing),
            repeatMode = RepeatMode.Reverse
        ),
        label = "logoPulse"
    )
    
    // Progress rotation
    val progressRotation by infiniteTransition.animateFloat(
        initialValue = 0f,
        targetValue = if (animationsActive) 360f else 0f,
        animationSpec = infiniteRepeatable(
            animation = tween(3000, easing = LinearEasing)
        ),
        label = "progressRotation"
    )
    
    // Title floating animation
    val titleFloat by infiniteTransition.animateFloat(
        initialValue = 0f,
        targetValue = if (animationsActive) -10f else 0f,
        animationSpec = infiniteRepeatable(
            animation = tween(3000, easing = LinearEasing),
            repeatMode = RepeatMode.Reverse
        ),
        label = "titleFloat"
    )
    
    // Entry animations
    val titleOffset by animateFloatAsState(
        targetValue = if (titleVisible) 0f else -200f,
        animationSpec = tween(
            durationMillis = 800,
            easing = EaseOutBack
        ),
        label = "titleOffset"
    )
    
    // Starts at half size and grows to full size over 1000 ms. EaseOutBack briefly overshoots past
    // 1 before settling, which gives a bounce. This factor is multiplied with logoPulse where the
    // logo is drawn.
    val logoScaleAnim by animateFloatAsState(
        targetValue = if (logoVisible) 1f else 0.5f,
        animationSpec = tween(
            durationMillis = 1000,
            easing = EaseOutBack
        ),
        label = "logoScale"
    )
    
    // Fades the logo in over 800 ms, starting when logoVisible turns true at 200 ms.
    val logoAlphaAnim by animateFloatAsState(
        targetValue = if (logoVisible) 1f else 0f,
        animationSpec = tween(
            durationMillis = 800
        ),
        label = "logoAlpha"
    )
    
    val greyscaleAnim by animateFloatAsState(
        targetValue = if (logoVisible) 1f else 0f,
        animationSpec = tween(
            durationMillis = 1200,
            delayMillis = 400
        ),
        label = "greyscaleAnimation"
    )

    // Horizontal pixel offset for the loading text: 100 while hidden, easing to 0 over 600 ms once
    // loadingVisible is true.
    val loadingTextOffsetAnim by animateFloatAsState(
        targetValue = if (loadingVisible) 0f else 100f,
        animationSpec = tween(
            durationMillis = 600,
            easing = EaseOutCubic
        ),
        label = "loadingTextOffset"
    )

    // Same pattern for the version label with a smaller 50 px start, so it arrives from the right.
    val versionTextOffsetAnim by animateFloatAsState(
        targetValue = if (versionVisible) 0f else 50f,
        animationSpec = tween(
            durationMillis = 500,
            easing = EaseOutCubic
        ),
        label = "versionTextOffset"
    )

    // Progress indicator alpha
    val progressAlphaAnim by animateFloatAsState(
        targetValue = if (progressVisible) 1f else 0f,
        animationSpec = tween(400),
        label = "progressAlpha"
    )

    // Staggered reveal sequence
    LaunchedEffect(Unit) {
        // Each delay counts from the previous step, so the flags turn true at cumulative times of
        // 200, 600, 900, 1100, 1300 and 1600 ms. Changing one delay shifts every later step.
        delay(200)
        logoVisible = true

        delay(400)
        // At 600 ms the logo's 1000 ms scale animation is 400 ms in, so the title arrives while
        // the logo is still growing.
        titleVisible = true

        delay(300)
        loadingVisible = true

        delay(200)
        // The spinner arrives at 1100 ms, while the loading text's 600 ms slide (900 to 1500 ms)
        // is still running.
        progressVisible = true

        delay(200)
        versionVisible = true

        delay(300)
        websiteVisible = true
    }

    // Cleanup on composition disposal
    DisposableEffect(Unit) {
        // Setting animationsActive to false moves every infinite target back to its initial value
        // (1f or 0f), leaving those animations no range to move through. It also drops the dot
        // boxes guarded by the flag below.
        onDispose {
            // Stop the infinite animations
            animationsActive = false
        }
    }

    // Dark background with animated logo
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFF0D1A3C)),
        contentAlignment = Alignment.Center
    ) {
        // Floating particles background
        if (animationsActive) {
            // Three dots, i = 0, 1 and 2. Each gets its own infinite animation with a period of
            // 4000, 4500 or 5000 ms, so they drift out of step with one another.
            for (i in 0..2) {
                // Each loop pass registers a separate child animation on the shared transition.
                // The fixed 0..2 range keeps these calls at the same positions across
                // recompositions, so each one keeps its remembered state.
                val particle = infiniteTransition.animateFloat(
                    initialValue = 0f,
                    targetValue = 1f,
                    animationSpec = infiniteRepeatable(
                        animation = tween(4000 + i * 500, easing = LinearEasing),
                        repeatMode = RepeatMode.Reverse
                    ),
                    label = "particle$i"
                )
                
                // An 8 dp dot centred by the parent Box. Only the graphicsLayer translation moves
                // it, so its layout position never changes and drifting causes no relayout.
                Box(
                    modifier = Modifier
                        .size(8.dp)
                        .alpha(0.6f)
                        .graphicsLayer {
                            // Maps the 0..1 animation value to a pixel range around the centre: 0
                            // gives -400, 0.5 gives 0, and 1 gives 400. Reverse mode then carries
                            // it back down.
                            translationY = particle.value * 800f - 400f
                            // Fixed horizontal spread by index: i = 0 sits at -200 px, i = 1 at
                            // -100 px and i = 2 at 0. All three dots therefore lie on or left of
                            // the centre line.
                            translationX = (i * 100f) - 200f
                        }
                        .background(
                            Color.White.copy(alpha = 0.3f),
                            CircleShape
                        )
                )
            }
        }
        
        // Logo with pulsing effect
        Image(
            painter = painterResource(id = R.drawable.app_logo),
            contentDescription = null,
            modifier = Modifier
                .matchParentSize()
                .alpha(0.5f)
                .graphicsLayer {
                    // The .alpha(0.5f) applied before this layer caps the logo. Effective opacity
                    // is 0.5 times logoAlphaAnim, so it never exceeds 0.5.
                    alpha = logoAlphaAnim
                    // Entry scale times pulse. Once the entry scale settles at 1, the pulse swings
                    // the logo between 1.0 and 1.1, taking 2000 ms each way.
                    scaleX = logoScaleAnim * logoPulse
                    scaleY = logoScaleAnim * logoPulse
                },
            contentScale = ContentScale.Fit,
            alignment = Alignment.TopCenter
        )

        // Content column
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // This weight and the one below the indicator split the leftover height equally. That
            // keeps the title, text and indicator group vertically centred above the bottom
            // section.
            Spacer(modifier = Modifier.weight(1f))
            
            // Title with slide-in and floating effect
            AnimatedVisibility(
                visible = titleVisible,
                modifier = Modifier.graphicsLayer { 
                    // Adds the entry offset to the bob. titleOffset moves from -200 to 0 (with
                    // EaseOutBack overshoot), while titleFloat keeps swinging between 0 and -10
                    // px, so after entry the title bobs up to 10 px above its rest position. This
                    // layer offset adds to the slideInVertically offset, so at the start of entry
                    // the content sits about 400 px above its place.
                    translationY = titleOffset + titleFloat
                },
                enter = slideInVertically(
                    initialOffsetY = { -200 },
                    animationSpec = tween(
                        durationMillis = 800,
                        easing = EaseOutBack
                    )
                ) + fadeIn(
                    animationSpec = tween(durationMillis = 600)
                ) + scaleIn(
                    initialScale = 0.8f,
                    animationSpec = tween(
                        durationMillis = 800,
                        easing = EaseOutBack
                    )
                )
            ) {
                // The title is looked up by key through StringManager and drawn in white
                // headlineMedium.
                Text(StringManager.getString("app_name"), style = MaterialTheme.typography.headlineMedium, color = Color.White)
            }

            // Loading text and progress indicator
            Spacer(modifier = Modifier.height(24.dp))
            
            // Like the title, this text gets both a layer translation (loadingTextOffsetAnim, 100
            // to 0 px) and a 100 px enter slide. It starts roughly 200 px to the right, and both
            // offsets shrink to zero.
            AnimatedVisibility(
                visible = loadingVisible,
                modifier = Modifier.graphicsLayer { translationX = loadingTextOffsetAnim },
                enter = slideInHorizontally(
                    initialOffsetX = { 100 },
                    animationSpec = tween(
                        durationMillis = 600,
                        easing = EaseOutCubic
                    )
                ) + fadeIn(
                    animationSpec = tween(durationMillis = 500)
                )
            ) {
                // Puts the count in brackets after the looked-up label; a count of 3 renders as
                // the label followed by " (3)".
                Text(
                    text = "${StringManager.getString("loading_folders")} ($mediaFolderCount)",
                    style = MaterialTheme.typography.bodyLarge,
                    color = MaterialTheme.colorScheme.onPrimary.copy(alpha = 0.9f)
                )
            }

            Spacer(modifier = Modifier.height(16.dp))

            // Rotating circular progress indicator
            AnimatedVisibility(
                visible = progressVisible,
                enter = fadeIn(tween(400)) + scaleIn(
                    initialScale = 0.8f,
                    animationSpec = tween(400, easing = EaseOutBack)
                )
            ) {
                // The whole Box rotates by progressRotation, from 0 to 360 degrees every 3000 ms.
                // infiniteRepeatable restarts by default, so each cycle jumps from 360 back to 0,
                // which are the same angle.
                Box(
                    modifier = Modifier
                        .size(48.dp)
                        .graphicsLayer { rotationZ = progressRotation },
                    contentAlignment = Alignment.TopStart
                ) {
                    // No progress value is passed, so this is the indeterminate indicator, which
                    // animates its own arc. Its spin combines with the rotation of the enclosing
                    // Box.
                    CircularProgressIndicator(
                        modifier = Modifier
                            .fillMaxSize(),
                        color = MaterialTheme.colorScheme.onPrimary
                    )
                }
            }

            // Takes the other half of the leftover height, pushing the bottom section and version
            // label down to the bottom edge.
            Spacer(modifier = Modifier.weight(1f))
            
            // Website section with fade in
            AnimatedVisibility(
                visible = websiteVisible,
                enter = fadeIn(tween(800)) + slideInVertically(
                    initialOffsetY = { 30 },
                    animationSpec = tween(600, easing = EaseOutCubic)
                )
            ) {
            }

            Spacer(modifier = Modifier.height(8.dp))
            
            // Version number in bottom right corner
            Box(
                modifier = Modifier
                    .fillMaxWidth(),
                contentAlignment = Alignment.BottomEnd
            ) {
                // The fully qualified name calls the top-level AnimatedVisibility. The ColumnScope
                // extension used above cannot be reached by implicit receiver from inside this
                // Box's content.
                androidx.compose.animation.AnimatedVisibility(
                    visible = versionVisible,
                    modifier = Modifier
                        .padding(16.dp)
                        .graphicsLayer { translationX = versionTextOffsetAnim },
                    enter = slideInHorizontally(
                        initialOffsetX = { 50 },
                        animationSpec = tween(
                            durationMillis = 500,
                            easing = EaseOutCubic
                        )
                    ) + fadeIn(
                        animationSpec = tween(durationMillis = 400)
                    )
                ) {
                    // Built from two looked-up labels plus literal version and build numbers. The
                    // same literal text appears in SplashScreenWithProgress, so the two must be
                    // edited together to stay in step.
                    Text("${StringManager.getString("version")} 0.1.0.2 (${StringManager.getString("build")} 32)", style = MaterialTheme.typography.bodySmall, color = Color.White.copy(alpha = 0.7f))
                }
            }
        }
    }
}

/**
 * Same layout and reveal timing as SplashScreen, but the caller drives a determinate bar through
 * progress, and status replaces the loading label. Both parameters are read during composition, so
 * new values update the text and bar without replaying the reveal sequence.
 */
@Composable
fun SplashScreenWithProgress(progress: Float, status: String) {
    val context = LocalContext.current
    var logoVisible by remember { mutableStateOf(false) }
    var titleVisible by remember { mutableStateOf(false) }
    var versionVisible by remember { mutableStateOf(false) }
    // statusVisible plays the role that loadingVisible has in SplashScreen, gating the status text
    // from 900 ms.
    var statusVisible by remember { mutableStateOf(false) }
    var progressVisible by remember { mutableStateOf(false) }
    var websiteVisible by remember { mutableStateOf(false) }
    // Cleared on disposal to stop the infinite animations
    var animationsActive by remember { mutableStateOf(true) }
    
    // Continuous animations
    val infiniteTransition = rememberInfiniteTransition(label = "infinite")
    
    // Logo pulsing
    val logoPulse by infiniteTransition.animateFloat(
        initialValue = 1f,
        targetValue = if (animationsActive) 1.1f else 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(2000, easing = LinearEasing),
            repeatMode = RepeatMode.Reverse
        ),
        label = "logoPulse"
    )
    
    // Title floating animation
    val titleFloat by infiniteTransition.animateFloat(
        initialValue = 0f,
        targetValue = if (animationsActive) -10f else 0f,
        animationSpec = infiniteRepeatable(
            animation = tween(3000, easing = LinearEasing),
            repeatMode = RepeatMode.Reverse
        ),
        label = "titleFloat"
    )
    
    // Entry animations
    val titleOffset by animateFloatAsState(
        targetValue = if (titleVisible) 0f else -200f,
        animationSpec = tween(
            durationMillis = 800,
            easing = EaseOutBack
        ),
        label = "titleOffset"
    )
    
    // Half size growing to full over 1000 ms with EaseOutBack overshoot. It is later multiplied
    // with logoPulse.
    val logoScaleAnim by animateFloatAsState(
        targetValue = if (logoVisible) 1f else 0.5f,
        animationSpec = tween(
            durationMillis = 1000,
            easing = EaseOutBack
        ),
        label = "logoScale"
    )
    
    val logoAlphaAnim by animateFloatAsState(
        targetValue = if (logoVisible) 1f else 0f,
        animationSpec = tween(
            durationMillis = 800
        ),
        label = "logoAlpha"
    )
    
    val greyscaleAnim by animateFloatAsState(
        targetValue = if (logoVisible) 1f else 0f,
        animationSpec = tween(
            durationMillis = 1200,
            delayMillis = 400
        ),
        label = "greyscaleAnimation"
    )

    // Status text offset: 100 px while hidden, easing to 0 over 600 ms after statusVisible turns
    // true.
    val statusTextOffsetAnim by animateFloatAsState(
        targetValue = if (statusVisible) 0f else 100f,
        animationSpec = tween(
            durationMillis = 600,
            easing = EaseOutCubic
        ),
        label = "statusTextOffset"
    )

    val versionTextOffsetAnim by animateFloatAsState(
        targetValue = if (versionVisible) 0f else 50f,
        animationSpec = tween(
            durationMillis = 500,
            easing = EaseOutCubic
        ),
        label = "versionTextOffset"
    )

    // Progress indicator alpha
    val progressAlphaAnim by animateFloatAsState(
        targetValue = if (progressVisible) 1f else 0f,
        animationSpec = tween(400),
        label = "progressAlpha"
    )

    // Staggered reveal sequence
    LaunchedEffect(Unit) {
        // Same cumulative schedule as SplashScreen (200 through 1600 ms). It runs only once
        // because the key is Unit, so later progress or status changes do not restart it.
        delay(200)
        logoVisible = true

        delay(400)
        titleVisible = true

        delay(300)
        statusVisible = true

        delay(200)
        progressVisible = true

        delay(200)
        versionVisible = true

        delay(300)
        websiteVisible = true
    }

    // Cleanup on composition disposal
    DisposableEffect(Unit) {
        // Dropping animationsActive collapses the infinite targets to their start values and
        // removes the dot boxes.
        onDispose {
            // Stop the infinite animations
            animationsActive = false
        }
    }

    // Dark background with animated logo
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFF0D1A3C)),
        contentAlignment = Alignment.Center
    ) {
        // Floating particles background
        if (animationsActive) {
            // Three dots with periods of 4000, 4500 and 5000 ms, laid out as in SplashScreen.
            for (i in 0..2) {
                val particle = infiniteTransition.animateFloat(
                    initialValue = 0f,
                    targetValue = 1f,
                    animationSpec = infiniteRepeatable(
                        animation = tween(4000 + i * 500, easing = LinearEasing),
                        repeatMode = RepeatMode.Reverse
                    ),
                    label = "particle$i"
                )
                
                Box(
                    modifier = Modifier
                        .size(8.dp)
                        .alpha(0.6f)
                        .graphicsLayer {
                            translationY = particle.value * 800f - 400f
                            translationX = (i * 100f) - 200f
                        }
                        .background(
                            Color.White.copy(alpha = 0.3f),
                            CircleShape
                        )
                )
            }
        }
        
        // Logo with pulsing effect
        Image(
            painter = painterResource(id = R.drawable.app_logo),
            contentDescription = null,
            modifier = Modifier
                .matchParentSize()
                .alpha(0.5f)
                .graphicsLayer {
                    // Opacity is 0.5 from the earlier alpha modifier times logoAlphaAnim, so it
                    // peaks at 0.5.
                    alpha = logoAlphaAnim
                    // Entry scale times pulse gives 1.0 to 1.1 once the entry settles.
                    scaleX = logoScaleAnim * logoPulse
                    scaleY = logoScaleAnim * logoPulse
                },
            contentScale = ContentScale.Fit,
            alignment = Alignment.TopCenter
        )

        // Content column
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Spacer(modifier = Modifier.weight(1f))
            
            // Title with slide-in and floating effect
            AnimatedVisibility(
                visible = titleVisible,
                modifier = Modifier.graphicsLayer { 
                    // The entry offset (-200 to 0) plus a 0 to -10 px bob, on top of the -200 px
                    // enter slide.
                    translationY = titleOffset + titleFloat
                },
                enter = slideInVertically(
                    initialOffsetY = { -200 },
                    animationSpec = tween(
                        durationMillis = 800,
                        easing = EaseOutBack
                    )
                ) + fadeIn(
                    animationSpec = tween(durationMillis = 600)
                ) + scaleIn(
                    initialScale = 0.8f,
                    animationSpec = tween(
                        durationMillis = 800,
                        easing = EaseOutBack
                    )
                )
            ) {
                Text(StringManager.getString("app_name"), style = MaterialTheme.typography.headlineMedium, color = Color.White)
            }

            // Status text and progress bar
            Spacer(modifier = Modifier.height(24.dp))
            
            AnimatedVisibility(
                visible = statusVisible,
                modifier = Modifier.graphicsLayer { translationX = statusTextOffsetAnim },
                enter = slideInHorizontally(
                    initialOffsetX = { 100 },
                    animationSpec = tween(
                        durationMillis = 600,
                        easing = EaseOutCubic
                    )
                ) + fadeIn(
                    animationSpec = tween(durationMillis = 500)
                )
            ) {
                // The status string is shown exactly as passed. Each new value recomposes only
                // this Text, and its slide-in is not replayed.
                Text(
                    text = status,
                    style = MaterialTheme.typography.bodyLarge,
                    color = MaterialTheme.colorScheme.onPrimary.copy(alpha = 0.9f)
                )
            }

            Spacer(modifier = Modifier.height(16.dp))

            AnimatedVisibility(
                visible = progressVisible,
                enter = fadeIn(tween(400)) + scaleIn(
                    initialScale = 0.8f,
                    animationSpec = tween(400, easing = EaseOutBack)
                )
            ) {
                // A 200 × 8 dp track with a 10% white rounded background. It is visible behind the
                // bar while progressAlphaAnim is still fading the bar in.
                Box(
                    modifier = Modifier
                        .width(200.dp)
                        .height(8.dp)
                        .background(
                            Color.White.copy(alpha = 0.10f),
                            RoundedCornerShape(4.dp)
                        ),
                    contentAlignment = Alignment.TopStart
                ) {
                    // progress is passed as a lambda that is read when the bar draws. As a
                    // fraction, 0.5f fills half the 200 dp track, about 100 dp. The bar's alpha
                    // layer multiplies with the AnimatedVisibility fade, and both run over 400 ms.
                    LinearProgressIndicator(
                        progress = { progress },
                        modifier = Modifier
                            .fillMaxSize()
                            .graphicsLayer { alpha = progressAlphaAnim },
                        color = MaterialTheme.colorScheme.onPrimary
                    )
                }
            }

            // Second equal weight, which keeps the middle group centred and pushes the version
            // label to the bottom.
            Spacer(modifier = Modifier.weight(1f))
            
            // Website section with fade in
            AnimatedVisibility(
                visible = websiteVisible,
                enter = fadeIn(tween(800)) + slideInVertically(
                    initialOffsetY = { 30 },
                    animationSpec = tween(600, easing = EaseOutCubic)
                )
            ) {
            }

            Spacer(modifier = Modifier.height(8.dp))
            
            // Version number in bottom right corner
            Box(
                modifier = Modifier
                    .fillMaxWidth(),
                contentAlignment = Alignment.BottomEnd
            ) {
                // Fully qualified for the same reason as in SplashScreen: the ColumnScope overload
                // cannot be reached from inside this Box.
                androidx.compose.animation.AnimatedVisibility(
                    visible = versionVisible,
                    modifier = Modifier
                        .padding(16.dp)
                        .graphicsLayer { translationX = versionTextOffsetAnim },
                    enter = slideInHorizontally(
                        initialOffsetX = { 50 },
                        animationSpec = tween(
                            durationMillis = 500,
                            easing = EaseOutCubic
                        )
                    ) + fadeIn(
                        animationSpec = tween(durationMillis = 400)
                    )
                ) {
                    // Same literal version and build text as in SplashScreen; keep both lines in
                    // step when editing.
                    Text("${StringManager.getString("version")} 0.1.0.2 (${StringManager.getString("build")} 32)", style = MaterialTheme.typography.bodySmall, color = Color.White.copy(alpha = 0.7f))
                }
            }
        }
    }
}
