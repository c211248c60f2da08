package app.tormezo.companion

import android.app.Service
import android.content.ComponentName
import android.content.Intent
import android.content.ServiceConnection
import android.net.Uri
import android.os.Binder
import android.os.IBinder
import android.os.Parcel
import android.os.Process
import android.util.Log
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

// The feed overlay service the launcher binds to. It binds to the Google
// app's overlay service in turn and forwards calls from TormeZo to it.
class FeedRelayService : Service() {

    private var bound = false
    private var google: IBinder? = null
    private val connected = CountDownLatch(1)

    private val connection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            google = service
            connected.countDown()
        }

        override fun onServiceDisconnected(name: ComponentName) = restart()
        override fun onBindingDied(name: ComponentName) = restart()
        override fun onNullBinding(name: ComponentName) {
            Log.w(TAG, "Google app refused the feed connection")
        }
    }

    override fun onBind(intent: Intent): IBinder? {
        val caller = intent.data ?: return null
        if (!bound) {
            bound = runCatching {
                bindService(googleIntent(intent, caller), connection, BIND_AUTO_CREATE or BIND_IMPORTANT)
            }.getOrDefault(false)
            if (!bound) {
                Log.w(TAG, "Google app not found or refused")
                return null
            }
        }
        return Relay()
    }

    private fun googleIntent(intent: Intent, caller: Uri): Intent {
        val uri = caller.buildUpon()
            .encodedAuthority("$packageName:${Process.myUid()}")
            .build()
        return Intent(intent.action ?: "com.android.launcher3.WINDOW_OVERLAY")
            .setPackage(GOOGLE_APP)
            .setData(uri)
    }

    // Kills this process when the Google connection is lost, so the next
    // bind starts from a fresh connection.
    private fun restart() {
        Log.i(TAG, "Google feed disconnected, restarting")
        Process.killProcess(Process.myPid())
    }

    override fun onDestroy() {
        if (bound) runCatching { unbindService(connection) }
        bound = false
        google = null
        super.onDestroy()
    }

    // Forwards every transaction from an allowed caller to the Google app's
    // binder and drops the rest.
    private inner class Relay : Binder() {
        override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
            if (!CallerCheck.allowed(this@FeedRelayService, Binder.getCallingUid())) {
                Log.w(TAG, "Ignored a feed call from uid ${Binder.getCallingUid()}, which isn't TormeZo")
                return false
            }
            var g = google
            if (g == null) {
                // Give the Google connection a short while to come up.
                connected.await(5, TimeUnit.SECONDS)
                g = google ?: return false
            }
            return g.transact(code, data, reply, flags)
        }
    }

    private companion object {
        const val TAG = "TormeZoFeedRelay"
        const val GOOGLE_APP = "com.google.android.googlequicksearchbox"
    }
}
