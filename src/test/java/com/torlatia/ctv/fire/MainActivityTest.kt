/*
 * Runs the launcher activity under Robolectric and drives it the way a user and the rest of the
 * app would: key presses, PIN and settings dialogs, local broadcasts, the back button and an
 * uncaught exception. The activity posts most of its work to the main looper, so the helpers
 * follow each step with idle(). Without it, the effects would not yet be visible. Every activity
 * built is kept so that @After can pause, stop and destroy it. Results are read from shadows of
 * the WebView, dialogs, alarms, services and shared preferences.
 */
package com.torlatia.ctv.fire

import android.Manifest
import android.app.AlarmManager
import android.app.AlertDialog
import android.app.NotificationManager
import android.app.UiModeManager
import android.app.admin.DevicePolicyManager
import android.content.ClipboardManager
import android.content.ComponentName
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.res.Configuration
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.sun.net.httpserver.HttpServer
import com.torlatia.ctv.core.DeviceIdentity
import com.torlatia.ctv.core.ads.NativeImaAdBridge
import com.torlatia.ctv.core.bridge.NativeDeviceBridge
import com.torlatia.ctv.fire.playback.NativeUploadedVideoBridge
import com.torlatia.ctv.fire.receiver.DeviceAdminReceiver
import com.torlatia.ctv.fire.service.DeviceAgentService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowToast
import java.net.InetSocketAddress
import java.time.Duration

/**
 * No application override is configured here, unlike the other tests, so the manifest's
 * application class runs.
 */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The activity reads and writes its settings here, so the tests seed and check them through
     * the same file.
     */
    private val prefs = app.getSharedPreferences(AgentConfig.SHARED_PREFS, Context.MODE_PRIVATE)

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Holds the controller of every activity started, so each can be taken through pause, stop and
     * destroy after its test.
     */
    private val started = mutableListOf<ActivityController<MainActivity>>()

    /** The launcher's start: the activity created, started and resumed, its posted work run. */
    private fun start(): MainActivity =
        Robolectric.buildActivity(MainActivity::class.java).setup().also { started += it }.get().also { idle() }

    @After
    fun destroy() = started.forEach { it.pause().stop().destroy() }

    private val MainActivity.webView get() = findViewById<WebView>(R.id.trillboardWebView)

    /** The WebView reports its current page finished. */
    private fun MainActivity.finishLoading() = shadowOf(webView).webViewClient.onPageFinished(webView, shadowOf(webView).lastLoadedUrl)

    private fun MainActivity.press(keyCode: Int) {
        // Sends both halves of a key press, then runs the posted work.
        dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, keyCode))
        dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, keyCode))
        idle()
    }

    private fun latestDialog(): AlertDialog = ShadowAlertDialog.getLatestAlertDialog()

    private fun answer(text: String) {
        // Types into the dialog's view, which must be an EditText, then confirms.
        latestDialog().apply {
            (shadowOf(this).view as EditText).setText(text)
            getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        idle()
    }

    /** Clicks the item of the open settings dialog labelled [label]. */
    private fun choose(label: String) {
        val dialog = latestDialog()
        assertEquals("Marquee Settings", shadowOf(dialog).title)
        // A missing label gives index -1, which fails with the label as the message instead of
        // clicking a wrong item.
        shadowOf(dialog).clickOnItem(shadowOf(dialog).items.indexOfFirst { it == label }.also { assertTrue(label, it >= 0) })
        idle()
    }

    private fun broadcast(intent: Intent) {
        LocalBroadcastManager.getInstance(app).sendBroadcast(intent)
        idle()
    }

    @Test
    fun startLoadsThePageWithTheDeviceQueryAndStartsTheService() {
        // The token holds a space and an ampersand, to show that it is form-encoded in the query.
        prefs.edit().putString(AgentConfig.PREF_DEVICE_TOKEN, "tok en&1").apply()
        val activity = start()

        val url = shadowOf(activity.webView).lastLoadedUrl
        val fingerprint = DeviceIdentity.stableFingerprint(app, AgentConfig.SHARED_PREFS, true)
        assertTrue(url, url.startsWith(
            "${app.getString(R.string.overlay_url)}?fingerprint=$fingerprint&session=${DeviceIdentity.ephemeralSessionId()}" +
                "&ctv=1&platform=firetv&nosw=1&strict_install=1",
        ))
        // A space becomes + and & becomes %26. The boot part ends in -1 on the first load, and
        // each refresh below raises it.
        assertTrue(url, "&device_token=tok+en%261&boot=" in url && url.endsWith("-1"))
        // The loading overlay covers the page until the page reports finished.
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.loadingOverlay)!!.visibility)
        // Starting the activity also starts the agent service, records the activity as current and
        // creates the notification channel.
        assertEquals(DeviceAgentService::class.java.name, shadowOf(app).nextStartedService!!.component?.className)
        assertSame(activity, TrillboardAgentApplication.currentActivity)
        assertTrue(app.getSystemService(NotificationManager::class.java)!!
            .getNotificationChannel(TrillboardAgentApplication.NOTIFICATION_CHANNEL_ID) != null)

        activity.finishLoading()
        // Once onPageFinished runs, the overlay is hidden.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.loadingOverlay)!!.visibility)
    }

    @Test
    fun onTheFireTvModelInTvModeThePageGetsTheDeviceVideoAndImaBridges() {
        // With this model and the television UI mode, the activity registers the video and ad
        // bridges beside the device bridge.
        ShadowBuild.setModel("AFKLNK")
        shadowOf(app.getSystemService(UiModeManager::class.java)).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION)
        val webView = start().webView

        val device = shadowOf(webView).getJavascriptInterface("TorlatiaNativeDevice") as NativeDeviceBridge
        val video = shadowOf(webView).getJavascriptInterface("TorlatiaNativeUploadedVideo") as NativeUploadedVideoBridge
        val ima = shadowOf(webView).getJavascriptInterface("TorlatiaNativeIma") as NativeImaAdBridge
        assertTrue(device.isAvailable() && video.isAvailable() && ima.isAvailable())
        // An ad request needs a key and either a tag URL or an inline VAST response.
        assertFalse(ima.requestAds("""{"adTagUrl":"https://ads.example/vast"}"""))
        // A key is present, but an ftp tag URL is not accepted.
        assertFalse(ima.requestAds("""{"key":"slot-1","adTagUrl":"ftp://ads.example/vast"}"""))
        // Accepted, and run on the main looper: an inline VAST response reaches the SDK with every class it loads.
        val vast = """<VAST version=\"4.0\"><Ad id=\"a1\"><InLine><AdSystem>x</AdSystem><AdTitle>t</AdTitle><Creatives/></InLine></Ad></VAST>"""
        assertTrue(ima.requestAds("""{"key":"k1","loaderId":"L1","adsResponse":"$vast","muted":true}"""))
        idle()
        // A failed request is reported to the page by evaluated script, so its absence from the
        // last script shows the request went through.
        val page = shadowOf(webView).lastEvaluatedJavascript.orEmpty()
        assertFalse(page, "native_request_failed" in page)
    }

    @Test
    fun anUploadedVideoThatFailedIsPreparedAgainWhenThePageRetriesTheSameUrl() {
        ShadowBuild.setModel("AFKLNK")
        val webView = start().webView!!
        val video = shadowOf(webView).getJavascriptInterface("TorlatiaNativeUploadedVideo") as NativeUploadedVideoBridge
        // Bytes that no extractor reads: the player fails without retrying the load.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            // The server listens on a free port picked by the system and answers the clip path
            // with 64 zero bytes.
            createContext("/clip.mp4") { it.sendResponseHeaders(200, 64); it.responseBody.use { body -> body.write(ByteArray(64)) } }
            start()
        }
        fun playUntilError() {
            assertTrue(video.play("""{"token":"t1","url":"http://127.0.0.1:${server.address.port}/clip.mp4"}"""))
            // The player's own thread waits on the looper clock, so the clock moves with real time.
            repeat(200) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25))
                if (""""type":"error"""" in shadowOf(webView).lastEvaluatedJavascript.orEmpty()) return
                Thread.sleep(25)
            }
            fail(shadowOf(webView).lastEvaluatedJavascript)
        }
        try {
            playUntilError()
            // Overwrites the last evaluated script so the second wait cannot pass on the first
            // error. Only a fresh error, from preparing the same URL again, ends it.
            webView.evaluateJavascript("retry", null)
            playUntilError()
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun refreshKeysLoadAFreshUrlAndMenuOpensSettingsOnlyWithThePin() {
        val activity = start()
        // Centre and Enter both load a new URL, with the boot suffix going from -1 to -2 and then
        // -3.
        activity.press(KeyEvent.KEYCODE_DPAD_CENTER)
        assertTrue(shadowOf(activity.webView).lastLoadedUrl.endsWith("-2"))
        activity.press(KeyEvent.KEYCODE_ENTER)
        assertTrue(shadowOf(activity.webView).lastLoadedUrl.endsWith("-3"))

        activity.press(KeyEvent.KEYCODE_MENU)
        assertEquals("Enter PIN", shadowOf(latestDialog()).title)
        // A wrong PIN shows a toast and opens the prompt again.
        answer("1234")
        assertEquals("Incorrect PIN", ShadowToast.getTextOfLatestToast())
        assertEquals("Enter PIN", shadowOf(latestDialog()).title)

        activity.press(KeyEvent.KEYCODE_MENU)
        // The default PIN opens the settings list.
        answer(AgentConfig.DEFAULT_KIOSK_PIN)
        choose("Enable Soft Kiosk Mode")
        assertTrue(prefs.getBoolean(AgentConfig.PREF_SOFT_KIOSK_ENABLED, false))

        // Within the PIN session Menu opens the settings straight away.
        activity.press(KeyEvent.KEYCODE_MENU)
        // Counts the receivers registered for screen-off, one of which belongs to auto-wake.
        val screenOffReceivers = { shadowOf(app).registeredReceivers.count { it.intentFilter.hasAction(Intent.ACTION_SCREEN_OFF) } }
        val before = screenOffReceivers()
        // Turning auto-wake off sets the flag to false and unregisters that receiver.
        choose("Toggle Auto-Wake")
        assertFalse(prefs.getBoolean(AgentConfig.PREF_AUTO_WAKE_ENABLED, true))
        assertEquals(before - 1, screenOffReceivers())

        activity.press(KeyEvent.KEYCODE_MENU)
        choose("Change PIN")
        // A PIN with a non-digit is refused, and the old PIN is kept.
        answer("12a4")
        assertEquals(AgentConfig.DEFAULT_KIOSK_PIN, prefs.getString(AgentConfig.PREF_KIOSK_PIN, AgentConfig.DEFAULT_KIOSK_PIN))
        activity.press(KeyEvent.KEYCODE_MENU)
        choose("Change PIN")
        answer("4321")
        assertEquals("4321", prefs.getString(AgentConfig.PREF_KIOSK_PIN, null))

        activity.press(KeyEvent.KEYCODE_MENU)
        choose("Show Diagnostics")
        val diagnostics = latestDialog()
        // The diagnostics reflect the soft kiosk flag set above.
        assertTrue("Soft Kiosk: true" in shadowOf(diagnostics).message)
        // The positive button copies the diagnostics text to the clipboard.
        diagnostics.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        val clip = (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!
        assertEquals(shadowOf(diagnostics).message.toString(), clip.getItemAt(0).text.toString())
    }

    @Test
    fun backGoesBackInWebHistoryIsBlockedInKioskAndOtherwiseExits() {
        val activity = start()
        val webView = shadowOf(activity.webView)
        // Back goes through the dispatcher, the same path the system uses.
        val back = { activity.onBackPressedDispatcher.onBackPressed(); idle() }

        webView.setCanGoBack(true)
        // With web history, back steps the page back.
        back()
        assertEquals(1, webView.goBackInvocations)

        prefs.edit().putBoolean(AgentConfig.PREF_SOFT_KIOSK_ENABLED, true).apply()
        // Soft kiosk blocks back altogether, even with history, and the activity stays open.
        back()
        assertEquals(1, webView.goBackInvocations)
        assertFalse(activity.isFinishing)

        prefs.edit().putBoolean(AgentConfig.PREF_SOFT_KIOSK_ENABLED, false).apply()
        webView.setCanGoBack(false)
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        // One alarm has been pending since start.
        assertEquals(1, alarms.scheduledAlarms.size)
        // With no history and no kiosk, back finishes the activity, stops the service and cancels
        // that alarm.
        back()
        assertTrue(activity.isFinishing)
        assertEquals(DeviceAgentService::class.java.name, shadowOf(app).nextStoppedService!!.component?.className)
        assertTrue(alarms.scheduledAlarms.isEmpty())
    }

    @Test
    fun localBroadcastsDriveThePageAndTheKioskLock() {
        val activity = start()
        val webView = shadowOf(activity.webView)
        val loading = activity.findViewById<View>(R.id.loadingOverlay)!!
        val blackout = activity.findViewById<View>(R.id.blackoutView)!!
        // The page must have finished first, so that the refresh can show the overlay again.
        activity.finishLoading()

        broadcast(Intent(AgentConfig.OVERLAY_INTENT_REFRESH))
        // A refresh reloads the page and shows the loading overlay.
        assertEquals(1, webView.reloadInvocations)
        assertEquals(View.VISIBLE, loading.visibility)

        // Blackout follows the enabled extra.
        broadcast(Intent(AgentConfig.OVERLAY_INTENT_BLACKOUT).putExtra("enabled", true))
        assertEquals(View.VISIBLE, blackout.visibility)
        broadcast(Intent(AgentConfig.OVERLAY_INTENT_BLACKOUT).putExtra("enabled", false))
        assertEquals(View.GONE, blackout.visibility)

        // Clearing the cache wipes disk files and history, then reloads again, making 2 reloads.
        broadcast(Intent(AgentConfig.INTENT_CLEAR_CACHE))
        assertTrue(webView.wasClearCacheCalled() && webView.didClearCacheIncludeDiskFiles() && webView.wasClearHistoryCalled())
        assertEquals(2, webView.reloadInvocations)

        broadcast(Intent("com.torlatia.ctv.EDGE_AI_PERMISSION_PROMPT").putExtra("needsMicrophone", false))
        // Without the microphone flag, only the camera permission is requested.
        assertEquals(listOf(Manifest.permission.CAMERA), shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())

        // Full kiosk is only for a device owner; then the lock also blocks back with web history.
        val kiosk = Intent(AgentConfig.INTENT_KIOSK_CONTROL).putExtra("mode", "full")
        broadcast(Intent(kiosk).putExtra("enabled", true))
        assertFalse(shadowOf(activity).isLockTask)
        shadowOf(app.getSystemService(DevicePolicyManager::class.java))
            .setDeviceOwner(ComponentName(app, DeviceAdminReceiver::class.java))
        broadcast(Intent(kiosk).putExtra("enabled", true))
        assertTrue(shadowOf(activity).isLockTask)
        webView.setCanGoBack(true)
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(0, webView.goBackInvocations)
        broadcast(Intent(kiosk).putExtra("enabled", false))
        // Disabling the full kiosk leaves lock task.
        assertFalse(shadowOf(activity).isLockTask)
    }

    @Test
    fun uncaughtExceptionIsRecordedAndSchedulesTheRestart() {
        // The manifest's application class is in use, since no override is configured.
        assertTrue(app is TrillboardAgentApplication)
        val before = System.currentTimeMillis()
        // Calls the default handler directly, as the runtime would for a thread that throws.
        Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), IllegalStateException("boom"))

        // The crash is stored as the simple class name, a colon and the message.
        assertEquals("IllegalStateException: boom", prefs.getString(MainActivity.PREF_LAST_CRASH, null))
        assertTrue(prefs.getLong(MainActivity.PREF_LAST_CRASH_TIME, 0) >= before)
        val stack = prefs.getString("last_crash_stack", null)!!
        // The stack trace is kept from its first line and cut to at most 500 characters.
        assertTrue(stack.startsWith("java.lang.IllegalStateException: boom") && stack.length <= 500)

        // There is exactly one restart alarm, on the wall clock, set at least 3 s after the crash.
        val alarm = shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms.single()
        assertEquals(AlarmManager.RTC, alarm.type)
        assertTrue(alarm.triggerAtTime >= before + 3000)
        val restart = shadowOf(alarm.operation)
        // The alarm relaunches MainActivity as an activity in a new task, which is needed when
        // starting from outside an activity.
        assertTrue(restart.isActivityIntent)
        assertEquals(MainActivity::class.java.name, restart.savedIntent.component?.className)
        assertTrue(restart.savedIntent.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
    }
}
