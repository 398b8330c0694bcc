package dk.bravotix.theoutskirtsplayer

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder

class MusicServiceConnection(
    private val context: Context,
    private val onServiceConnected: (MusicPlayerService) -> Unit
) : ServiceConnection {
    
    /**
     * This guards against binding twice and against unbinding a service that isn't bound.
     */
    private var bound = false
    
    fun bind() {
        if (!bound) {
            val intent = Intent(context, MusicPlayerService::class.java)
            context.bindService(intent, this, Context.BIND_AUTO_CREATE)
            // Bound from here on, before the connection arrives, so unbind() releases it
            bound = true
        }
    }
    
    fun unbind() {
        if (bound) {
            context.unbindService(this)
            bound = false
        }
    }
    
    override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
        // This cast throws if the binder isn't a MusicBinder.
        val binder = service as MusicPlayerService.MusicBinder
        onServiceConnected(binder.getService())
        bound = true
    }
    
    override fun onServiceDisconnected(name: ComponentName?) {
        // The binding stays registered (the service comes back when restarted), so bound stays
        // true and unbind() still releases it.
    }
}
