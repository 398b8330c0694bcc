/*
 * Acts as both the app's Application and the Cast framework's OptionsProvider, pointing Cast
 * sessions at a custom receiver application. onCreate only sets a log-level system property.
 * getCastOptions supplies the receiver ID taken from CastManager and sets no other options.
 */
package dk.bravotix.theoutskirtsplayer

import android.app.Application
import android.content.Context
import android.util.Log
import com.google.android.gms.cast.framework.CastOptions
import com.google.android.gms.cast.framework.OptionsProvider
import com.google.android.gms.cast.framework.SessionProvider
import dk.bravotix.theoutskirtsplayer.cast.CastManager

class CastApplication : Application(), OptionsProvider {
    
    companion object {
        private const val TAG = "CastApplication"
        // Custom receiver app ID
        private const val APP_ID = CastManager.CUSTOM_RECEIVER_ID
    }
    
    override fun onCreate() {
        super.onCreate()
        Log.d(TAG, "CastApplication startet")
        
        // Reducer MediaHTTPService logging niveau
        try {
            // A failure here is caught and logged as a warning so that application start-up
            // continues.
            System.setProperty("log.tag.MediaHTTPService", "WARN")
            Log.d(TAG, "MediaHTTPService log niveau sat til WARN")
        } catch (e: Exception) {
            Log.w(TAG, "Kunne ikke sætte MediaHTTPService log niveau: ${e.message}")
        }
    }
    
    override fun getCastOptions(context: Context): CastOptions {
        // These log lines are informational only and do not change the options built below.
        Log.d(TAG, "🔥🔥🔥 getCastOptions() kaldt ved app opstart/restart")
        Log.d(TAG, "Context: ${context.javaClass.simpleName}")
        Log.d(TAG, "🎯 Custom receiver ID vil blive brugt af Cast framework!")
        Log.d(TAG, "🎯 Receiver ID: $APP_ID")
        Log.d(TAG, "🔧 FEJL 2473 skyldes sandsynligvis media loading problem")
        Log.d(TAG, "   - Custom receiver UI indlæses korrekt")
        Log.d(TAG, "   - Problem er sandsynligvis CORS eller media URL format")
        Log.d(TAG, "   - Løsning: Forbedret error handling i receiver")
        
        return CastOptions.Builder()
            .setReceiverApplicationId(APP_ID)
            .build()
    }
    
    override fun getAdditionalSessionProviders(context: Context): List<SessionProvider>? {
        // Returning null registers no session providers beyond the framework's own.
        return null
    }
}
