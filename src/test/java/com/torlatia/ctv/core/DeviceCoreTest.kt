/*
 * Checks device-side agent classes under Robolectric shadows. It covers the fingerprint kept in
 * preferences, lock-task rights that follow device ownership, the admin-policy compliance activity
 * and auto-wake after screen off. It also covers screenshot upload to a local HTTP server, the
 * service watchdog's alarm and restart, and the memory watchdog's cache-clear broadcast. Each test
 * drives the class through the app context, then reads the shadowed system state back.
 */
package com.torlatia.ctv.core

import android.app.Activity
import android.app.ActivityManager
import android.app.AlarmManager
import android.app.admin.DevicePolicyManager
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import android.os.PowerManager
import android.provider.Settings
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.sun.net.httpserver.HttpServer
import com.torlatia.ctv.core.device.AntiStandbyManager
import com.torlatia.ctv.core.device.KioskLockManager
import com.torlatia.ctv.core.device.ScreenshotManager
import com.torlatia.ctv.core.stability.MemoryWatchdog
import com.torlatia.ctv.core.stability.ServiceWatchdog
import com.torlatia.ctv.fire.dpc.AdminPolicyComplianceActivity
import com.torlatia.ctv.fire.receiver.DeviceAdminReceiver
import java.net.InetSocketAddress
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowPowerManager
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class DeviceCoreTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun fingerprintIsKeptInPrefsAndComesBackFromTheSignageIdAfterAWipe() {
        // Fixes ANDROID_ID so the same fingerprint can be derived again once the prefs are wiped.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "a1b2c3d4")
        val prefs = app.getSharedPreferences("agent", Context.MODE_PRIVATE)
        val fingerprint = DeviceIdentity.stableFingerprint(app, "agent", true)
        assertEquals(fingerprint, DeviceIdentity.stableFingerprint(app, "agent", true))
        assertEquals(fingerprint, prefs.getString("fingerprint", null))
        // commit clears synchronously, so the next call finds nothing stored.
        prefs.edit().clear().commit()
        assertEquals(fingerprint, DeviceIdentity.stableFingerprint(app, "agent", true))

        // Another prefs file with the flag false gives a different value, yet a second call
        // returns the same one.
        val random = DeviceIdentity.stableFingerprint(app, "other", false)
        assertNotEquals(fingerprint, random)
        assertEquals(random, DeviceIdentity.stableFingerprint(app, "other", false))
        // The session id is expected to stay the same within one process.
        assertEquals(DeviceIdentity.ephemeralSessionId(), DeviceIdentity.ephemeralSessionId())
    }

    @Test
    fun kioskCallsChangeLockTaskOnlyForTheDeviceOwner() {
        val admin = ComponentName(app, DeviceAdminReceiver::class.java)
        val dpm = app.getSystemService(DevicePolicyManager::class.java)!!
        val kiosk = KioskLockManager(app, admin)

        // Without device ownership the kiosk calls still run but leave lock task unpermitted.
        assertFalse(kiosk.isDeviceOwner())
        kiosk.enableKioskMode()
        kiosk.configureDeviceOwnerPolicies()
        assertFalse(dpm.isLockTaskPermitted(app.packageName))

        // Making the admin receiver the device owner lets the same calls take effect.
        shadowOf(dpm).setDeviceOwner(admin)
        assertTrue(kiosk.isDeviceOwner())
        kiosk.enableKioskMode()
        kiosk.configureDeviceOwnerPolicies()
        assertTrue(dpm.isLockTaskPermitted(app.packageName))
        assertFalse(kiosk.isInLockTaskMode())
        // The shadow sets ActivityManager's lock-task state directly, and isInLockTaskMode is
        // expected to reflect it.
        shadowOf(app.getSystemService(ActivityManager::class.java))
            .setLockTaskModeState(ActivityManager.LOCK_TASK_MODE_LOCKED)
        assertTrue(kiosk.isInLockTaskMode())
        // Disabling kiosk mode withdraws the package's lock-task permission.
        kiosk.disableKioskMode()
        assertFalse(dpm.isLockTaskPermitted(app.packageName))
    }

    @Test
    fun adminPolicyComplianceEnablesKioskForTheNewDeviceOwnerAndReportsSuccess() {
        val dpm = app.getSystemService(DevicePolicyManager::class.java)!!
        // Ownership is set before setup() so the activity finds a device owner when it runs.
        shadowOf(dpm).setDeviceOwner(ComponentName(app, DeviceAdminReceiver::class.java))
        val activity = Robolectric.buildActivity(AdminPolicyComplianceActivity::class.java).setup().get()
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertTrue(activity.isFinishing)
        assertTrue(dpm.isLockTaskPermitted(app.packageName))
        // The kiosk flag is written to the agent's prefs as well.
        assertTrue(app.getSharedPreferences("trillboard_agent_prefs", Context.MODE_PRIVATE)
            .getBoolean("kiosk_mode_enabled", false))
    }

    @Test
    fun autoWakeTurnsTheScreenBackOnAfterScreenOffUntilDisabled() {
        val manager = AntiStandbyManager(app)
        var detected = 0
        // The callback is set after enableAutoWake, and the count shows it still fires on the next
        // screen-off.
        manager.acquireWakeLock()
        manager.enableAutoWake()
        manager.setOnScreenOffDetected { detected++ }

        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
        // Idling the main looper delivers the broadcast to the registered receiver.
        shadowOf(Looper.getMainLooper()).idle()
        val wake = ShadowPowerManager.getLatestWakeLock()
        assertEquals("AntiStandbyManager:auto-wake", shadowOf(wake).tag)
        assertTrue(wake.isHeld)
        // The flags are read from the private mFlags field by reflection.
        val flags: Int = ReflectionHelpers.getField(wake, "mFlags")
        // ACQUIRE_CAUSES_WAKEUP makes acquiring the lock turn the screen on, not only keep it on.
        assertTrue(flags and PowerManager.ACQUIRE_CAUSES_WAKEUP != 0)
        assertEquals(1, detected)

        // After cleanup a screen-off no longer reaches the callback, so the count stays at 1.
        manager.cleanup()
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, detected)
    }

    @Test
    fun uploadPutsBytesAndWindowCapturesToTheUploadUrlAndReportsRefusals() = runBlocking {
        // Port 0 binds a free port; one handler records each upload and the other answers 403.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        val received = mutableListOf<Triple<String, String?, ByteArray>>()
        server.createContext("/upload") { exchange ->
            received += Triple(
                exchange.requestMethod,
                exchange.requestHeaders.getFirst("Content-Type"),
                exchange.requestBody.readBytes()
            )
            // A length of -1 sends the status with no response body.
            exchange.sendResponseHeaders(200, -1)
            exchange.close()
        }
        server.createContext("/expired") { exchange ->
            exchange.sendResponseHeaders(403, -1)
            exchange.close()
        }
        server.start()
        try {
            val base = "http://127.0.0.1:${server.address.port}"
            val manager = ScreenshotManager(OkHttpClient())
            val bytes = byteArrayOf(1, 2, 3, 4)
            // On success the result carries the public URL passed as the second argument.
            val ok = manager.uploadBytes("$base/upload", "$base/cdn/shot.png", bytes, "image/png")
            assertEquals(ScreenshotManager.UploadResult(true, "$base/cdn/shot.png", null), ok)
            assertEquals("PUT", received.single().first)
            assertTrue(received.single().second!!.startsWith("image/png"))
            assertArrayEquals(bytes, received.single().third)

            // The local path: PixelCopy of the activity's window, sent as a JPEG.
            val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
            // The capture runs on an IO thread while this loop keeps idling the main looper, so
            // anything it waits for on the main thread can run.
            val capture = CoroutineScope(Dispatchers.IO).async {
                manager.captureAndUpload(activity, "$base/upload", "$base/cdn/screen.jpg")
            }
            while (!capture.isCompleted) {
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(5)
            }
            assertEquals(ScreenshotManager.UploadResult(true, "$base/cdn/screen.jpg", null), capture.await())
            assertEquals("image/jpeg", received.last().second)
            // Checks the first two bytes against the JPEG start marker.
            assertArrayEquals(byteArrayOf(0xFF.toByte(), 0xD8.toByte()), received.last().third.copyOf(2))

            val refused = manager.uploadBytes("$base/expired", "$base/cdn/x", bytes, "image/png")
            // A 403 becomes a failed result with the status in its message.
            assertEquals(ScreenshotManager.UploadResult(false, null, "Upload failed: HTTP 403"), refused)
            // With the server stopped, the same upload cannot connect and is reported as
            // unsuccessful rather than thrown.
            server.stop(0)
            assertFalse(manager.uploadBytes("$base/upload", "$base/cdn/x", bytes, "image/png").success)
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun watchdogCheckRestartsAStaleServiceAndLeavesFreshAndClearedOnes() {
        val action = "com.torlatia.ctv.fire.WATCHDOG_CHECK"
        val stale = "com.torlatia.ctv.fire.service.DeviceAgentService"
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        // Scheduling sets an alarm whose PendingIntent holds the check broadcast.
        ServiceWatchdog.schedule(app, action)
        val alarm = alarms.peekNextScheduledAlarm()!!
        ServiceWatchdog.writeHeartbeat(app, "com.example.FreshService")
        // Backdating this entry ten minutes makes DeviceAgentService stale.
        app.getSharedPreferences("service_watchdog", Context.MODE_PRIVATE).edit()
            .putLong(stale, System.currentTimeMillis() - 10 * 60_000L).commit()

        // The alarm's broadcast goes to the receiver class it names, as the manifest registers it.
        val check = shadowOf(alarm.operation).savedIntent
        // newInstance needs the receiver class to have a public no-argument constructor.
        val receiver = Class.forName(check.component!!.className).newInstance() as BroadcastReceiver
        receiver.onReceive(app, check)
        // The stale service is started, and the next read shows that nothing else was.
        assertEquals(stale, shadowOf(app).nextStartedService.component!!.className)
        assertNull(shadowOf(app).nextStartedService)

        // Once its heartbeat is cleared the service is no longer checked, so nothing starts.
        ServiceWatchdog.clearHeartbeat(app, stale)
        receiver.onReceive(app, check)
        assertNull(shadowOf(app).nextStartedService)

        // Cancelling with the same action removes the alarm.
        ServiceWatchdog.cancel(app, action)
        assertNull(alarms.peekNextScheduledAlarm())
    }

    @Test
    fun memoryWatchdogBroadcastsClearCacheOnlyWhenMemoryIsCriticallyLow() {
        val action = "com.torlatia.ctv.fire.CLEAR_CACHE"
        var broadcasts = 0
        LocalBroadcastManager.getInstance(app).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) { broadcasts++ }
        }, IntentFilter(action))
        // Unconfined runs coroutines launched in this scope on the calling thread until they first
        // suspend, so idling the main looper is enough for a check to run.
        val scope = CoroutineScope(Dispatchers.Unconfined)
        val watchdog = MemoryWatchdog(context = app, clearCacheAction = action)

        watchdog.start(scope)
        shadowOf(Looper.getMainLooper()).idle()
        // With memory not marked low, the first check broadcasts nothing.
        assertEquals(0, broadcasts)
        watchdog.stop()

        shadowOf(app.getSystemService(ActivityManager::class.java))
            .setMemoryInfo(ActivityManager.MemoryInfo().apply { lowMemory = true })
        watchdog.start(scope)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, broadcasts)
        watchdog.stop()
        // Cancelling the scope ends anything the watchdog left running.
        scope.cancel()
    }
}
