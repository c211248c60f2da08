// Stand-in for the TormeZo launcher (app.tormezo), another program, and the start: it binds
// FeedRelayService and sends -Dcalls=code:text,... through it, as the launcher's uid or -Duid.
package app.tormezo.companion

import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.os.Parcel
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBinder
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class TormeZoLauncher {
    @Test
    fun run() {
        ShadowLog.stream = System.out
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName("com.google.android.googlequicksearchbox", "OverlayService"), GoogleOverlayStub())
        shadowOf(app.packageManager).setPackagesForUid(LAUNCHER_UID, "app.tormezo")

        val service = Robolectric.buildService(FeedRelayService::class.java).create().get()
        val relay = service.onBind(Intent("com.android.launcher3.WINDOW_OVERLAY")
            .setData(Uri.parse("app://app.tormezo:$LAUNCHER_UID")))!!
        shadowOf(Looper.getMainLooper()).idle()
        println("Google bind intent: ${shadowOf(app).nextStartedService?.toUri(0)}")

        ShadowBinder.setCallingUid(System.getProperty("uid")?.toInt() ?: LAUNCHER_UID)
        for (call in System.getProperty("calls", "").split(',').filter { it.isNotBlank() }) {
            val (code, text) = call.split(':', limit = 2)
            val data = Parcel.obtain().apply { writeString(text); setDataPosition(0) }
            val reply = Parcel.obtain()
            if (relay.transact(code.toInt(), data, reply, 0)) {
                reply.setDataPosition(0)
                println("call $call -> ${reply.readString()}")
            } else println("call $call -> dropped")
        }
    }

    private companion object {
        const val LAUNCHER_UID = 10123
    }
}
