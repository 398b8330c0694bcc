package dk.bravotix.theoutskirtsplayer.utils

import android.app.UiModeManager
import android.content.Context
import android.content.res.Configuration

/**
 * Check if the device is a TV (Android TV or Google TV).
 */
fun Context.isTelevision(): Boolean {
    val uiModeManager = getSystemService(Context.UI_MODE_SERVICE) as UiModeManager
    return uiModeManager.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION
}

/**
 * Check if the screen height is below 700dp.
 */
fun Context.isSmallPhone(): Boolean {
    val displayMetrics = resources.displayMetrics
    // Pixels divided by density gives dp, so 2400 px at density 3.0 is 800 dp and does not count
    // as small.
    val heightDp = displayMetrics.heightPixels / displayMetrics.density
    return heightDp < 700
}

/** The same checks in the plain form; the JVM names differ from the extensions'. */
@JvmName("isTelevisionDevice")
fun isTelevision(context: Context): Boolean = context.isTelevision()

@JvmName("isSmallPhoneDevice")
fun isSmallPhone(context: Context): Boolean = context.isSmallPhone()
