/*
 * Drives FeedRelayService under Robolectric, with GoogleOverlayStub answering binds to the Google
 * component. Each test binds through bind(), which idles the main looper so the queued connection
 * arrives. The tests then check the intent sent to the Google app, which calling uids the returned
 * binder relays for, CallerCheck's rule and the reactions to the connection's callbacks.
 */
package app.tormezo.companion

import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.os.Parcel
import android.os.Process
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*

@RunWith(RobolectricTestRunner::class)
class FeedRelayServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val google = ComponentName("com.google.android.googlequicksearchbox", "O")
    private val overlay = "com.android.launcher3.WINDOW_OVERLAY"
    private val caller = Uri.parse("app://app.tormezo:7/f?q")
    private val service = build()

    init { shadowOf(app).setComponentNameAndServiceForBindService(google, GoogleOverlayStub()) }

    private fun build() = Robolectric.buildService(FeedRelayService::class.java).create()
    private fun sent() = shadowOf(app).nextStartedService
    // Runs the posted connection callbacks before the returned binder is used.
    private fun bind(intent: Intent = Intent().setData(caller), s: FeedRelayService = service.get()) =
        s.onBind(intent).also { shadowOf(Looper.getMainLooper()).idle() }

    @Test
    fun bindsTheGoogleApp() {
        assertNotNull(bind(Intent("x").setData(caller)))
        val uri = "app://app.tormezo.companion:${Process.myUid()}/f?q"
        assertEquals("$uri#Intent;action=x;package=${google.packageName};end", sent().toUri(0))
        assertNotNull(bind())
        // A second bind on the same service returns a binder but sends no new intent.
        assertNull(sent())
        assertNull(bind(Intent()))
        bind(s = build().get())
        // A bind with no action gets the overlay action filled in.
        assertEquals(overlay, sent().action)
        shadowOf(app).declareActionUnbindable(overlay)
        assertNull(bind(s = build().get()))
    }

    @Test
    fun relaysOnlyTheLauncher() {
        val relay = bind()!!
        shadowOf(app.packageManager).setPackagesForUid(10123, "app.tormezo")
        for ((uid, answer) in listOf(10123 to "3:cba", 10124 to null)) {
            ShadowBinder.setCallingUid(uid)
            val data = Parcel.obtain().apply { writeString("abc"); setDataPosition(0) }
            val reply = Parcel.obtain()
            // Uid 10123 maps to app.tormezo, so the stub's answer "3:cba" comes back. Uid 10124
            // has no packages, so transact returns false and the empty reply reads as null.
            assertEquals(answer != null, relay.transact(3, data, reply, 0))
            reply.setDataPosition(0)
            assertEquals(answer, reply.readString())
        }
    }

    @Test
    fun checksTheCaller() {
        val pm = shadowOf(app.packageManager)
        pm.setPackagesForUid(20001, "app.tormezo")
        pm.setPackagesForUid(20002, "x", "app.tormezo.test")
        pm.setPackagesForUid(20003, "x")
        val allowed = { uid: Int -> CallerCheck.allowed(app, uid) }
        // 20002 passes through app.tormezo.test, and 20004 has no packages.
        assertEquals(listOf(true, true, false, false), (20001..20004).map(allowed))
        pm.setPackagesForUid(20004, "app.tormezo")
        // The first answer for uid 20004 still holds after its packages change.
        assertFalse(allowed(20004))
    }

    @Test
    fun watchesTheConnection() {
        bind()
        val c = shadowOf(app).boundServiceConnections.single()
        c.onServiceDisconnected(google)
        assertTrue(ShadowProcess.wasKilled(Process.myPid()))
        // After clearing, the next assertion shows that onBindingDied kills the process by itself.
        ShadowProcess.clearKilledProcesses()
        c.onBindingDied(google)
        assertTrue(ShadowProcess.wasKilled(Process.myPid()))
        c.onNullBinding(google)
        assertEquals("Google app refused the feed connection", ShadowLog.getLogsForTag("TormeZoFeedRelay").last().msg)
        service.destroy()
        // Destroying the service unbinds the same connection that the bind opened.
        assertEquals(c, shadowOf(app).unboundServiceConnections.single())
    }
}
