/*
 * Runs remote command strings, each with an optional JSON payload, on the device and turns every
 * outcome into a CommandResult whose status is "acked" or "failed". handle runs on the IO
 * dispatcher. Most hardware commands first try amazonRemoteManagement and fall back to
 * PowerController, AudioManager, local broadcasts or an in-process screenshot when that call
 * reports no success. Activity launches move to the main thread through startActivitySafely, and
 * destructive commands must pass hasConfirmation first. CMS restarts are deferred so the
 * acknowledgment is returned before they run. Screenshot and recording commands ask ApiClient for
 * an upload URL and send the bytes through one shared ScreenshotManager.
 */
package com.torlatia.ctv.fire.service

import android.app.Activity
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.torlatia.ctv.core.device.KioskLockManager
import com.torlatia.ctv.core.device.ScreenshotManager
import com.torlatia.ctv.core.net.ApiClient
import com.torlatia.ctv.fire.BuildConfig
import com.torlatia.ctv.fire.MainActivity
import com.torlatia.ctv.fire.amazon.AmazonRemoteManagementClient
import com.torlatia.ctv.fire.amazon.AmazonRemoteManagementCommands
import com.torlatia.ctv.fire.amazon.RemoteManagementAvailability
import com.torlatia.ctv.fire.amazon.WifiCredentialStore
import com.torlatia.ctv.fire.device.PowerController
import com.torlatia.ctv.fire.receiver.DeviceAdminReceiver
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import org.json.JSONObject
import java.util.concurrent.TimeUnit

/**
 * fingerprint is passed to every getScreenshotUploadUrl call. activityProvider is read only by the
 * local screenshot fallback and may return null, which fails that command.
 */
class CommandProcessor(
    private val context: Context,
    private val powerController: PowerController,
    private val apiClient: ApiClient,
    private val fingerprint: String,
    private val activityProvider: () -> Activity?
) {
    /**
     * Broadcasts sent through LocalBroadcastManager reach only receivers registered in this
     * process, so the overlay, cache and kiosk intents below are handled inside the app.
     */
    private val broadcastManager = LocalBroadcastManager.getInstance(context)
    /**
     * One remote-management client is created per processor and used by every command that tries
     * the remote-management path before any local fallback.
     */
    private val amazonRemoteManagement = AmazonRemoteManagementClient(context)

    /**
     * The write timeout (60 s) is much longer than the connect (10 s) and read (15 s) timeouts,
     * which leaves room for large screenshot and recording uploads. Every upload path in handle
     * goes through this one client.
     */
    private val screenshotManager = ScreenshotManager(
        OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .writeTimeout(60, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .build()
    )

    /**
     * Every branch yields a CommandResult. Early exits use return@withContext, and any exception
     * thrown inside the when is caught at the bottom and becomes failure(e.message). Commands that
     * match no branch fail with "Unsupported command: <name>".
     */
    suspend fun handle(command: String, payload: JSONObject?): CommandResult = withContext(Dispatchers.IO) {
        try {
            when (command) {
                "power.on" -> {
                    // The remote-management path is tried first. When it succeeds, the fallback
                    // controller is never touched.
                    val amazon = amazonRemoteManagement.setDisplayPower(true)
                    // In Kotlin map plus map, keys from the right-hand map win, so "mode" and
                    // "controlSource" replace any same-named entries in amazon.details.
                    if (amazon.success) return@withContext success(amazon.details + mapOf("mode" to "cec", "controlSource" to "amazon_remote_management"))
                    // supportsCec only picks the reported mode label. A false value reports
                    // "soft_blackout" even though powerOn decides how power is actually applied.
                    val mode = powerController.supportsCec()
                    val success = powerController.powerOn()
                    if (success) success(mapOf("power" to "on", "mode" to if (mode) "cec" else "soft_blackout")) else failure("Power on not available")
                }
                "power.off" -> {
                    val amazon = amazonRemoteManagement.setDisplayPower(false)
                    if (amazon.success) return@withContext success(amazon.details + mapOf("mode" to "cec", "controlSource" to "amazon_remote_management"))
                    val mode = powerController.supportsCec()
                    val success = powerController.powerOff()
                    if (success) success(mapOf("power" to "off", "mode" to if (mode) "cec" else "soft_blackout")) else failure("Power off not available")
                }
                "power.toggle" -> {
                    val amazon = amazonRemoteManagement.toggleDisplayPower()
                    if (amazon.success) return@withContext success(amazon.details + mapOf("mode" to "cec", "controlSource" to "amazon_remote_management"))
                    val mode = powerController.supportsCec()
                    val success = powerController.togglePower()
                    if (success) success(mapOf("power" to "toggle", "mode" to if (mode) "cec" else "soft_blackout")) else failure("Unable to toggle power")
                }
                "input.set" -> {
                    // A null payload gives a null source, and optString returns an empty string
                    // when "source" is absent. Both reach selectInput unchanged.
                    val source = payload?.optString("source")
                    val success = powerController.selectInput(source)
                    if (success) success(mapOf("input" to source)) else failure("Input switching not supported")
                }
                "volume.set" -> {
                    // A missing payload or missing "level" gives -1, which is passed to both
                    // setVolumeLevel and setVolume, so those calls are what reject it.
                    val level = payload?.optInt("level", -1) ?: -1
                    val amazon = amazonRemoteManagement.setVolumeLevel(level)
                    if (amazon.success) return@withContext success(amazon.details + mapOf("mode" to "amazon_remote_management"))
                    val success = powerController.setVolume(level)
                    if (success) success(mapOf("volume" to level)) else failure("Invalid volume payload")
                }
                "volume.up" -> {
                    val amazon = amazonRemoteManagement.adjustVolume(true)
                    if (amazon.success) return@withContext success(amazon.details + mapOf("mode" to "amazon_remote_management"))
                    // The fallback adjusts by one step on the stream the system picks, and
                    // FLAG_SHOW_UI shows the volume panel. It reports success without checking the
                    // result.
                    val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
                    audioManager.adjustVolume(AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI)
                    success(mapOf("volume" to "up"))
                }
                "volume.down" -> {
                    val amazon = amazonRemoteManagement.adjustVolume(false)
                    if (amazon.success) return@withContext success(amazon.details + mapOf("mode" to "amazon_remote_management"))
                    val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
                    audioManager.adjustVolume(AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI)
                    success(mapOf("volume" to "down"))
                }
                "mute.on" -> {
                    // Mute and unmute go straight to STREAM_MUSIC with flags 0, so no volume UI
                    // appears, and no remote-management call is tried first.
                    val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
                    audioManager.adjustStreamVolume(
                        AudioManager.STREAM_MUSIC,
                        AudioManager.ADJUST_MUTE,
                        0
                    )
                    success(mapOf("muted" to true))
                }
                "mute.off" -> {
                    val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
                    audioManager.adjustStreamVolume(
                        AudioManager.STREAM_MUSIC,
                        AudioManager.ADJUST_UNMUTE,
                        0
                    )
                    success(mapOf("muted" to false))
                }
                "mute.toggle" -> {
                    val amazon = amazonRemoteManagement.toggleMute()
                    if (amazon.success) return@withContext success(amazon.details + mapOf("mode" to "amazon_remote_management"))
                    // The toggled state from powerController goes through the vararg success
                    // overload, giving a payload such as {"muted": true}.
                    val muted = powerController.toggleMute()
                    success("muted" to muted)
                }
                "refresh.content", "refresh.playlist" -> {
                    // Both refresh commands share one local broadcast to the overlay receiver and
                    // acknowledge with an empty payload.
                    broadcastManager.sendBroadcast(Intent("com.torlatia.ctv.fire.REFRESH_OVERLAY"))
                    success(emptyMap())
                }
                "device.reboot" -> {
                    // A fresh KioskLockManager is built for each call around this app's admin
                    // component. Only its device-owner check is used here.
                    val adminComponent = ComponentName(context, DeviceAdminReceiver::class.java)
                    val kioskLockManager = KioskLockManager(context, adminComponent)

                    if (kioskLockManager.isDeviceOwner()) {
                        // DevicePolicyManager.reboot is permitted only for a device owner, which
                        // is why the check above gates this call.
                        val dpm = context.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
                        dpm.reboot(adminComponent)
                        success(mapOf("action" to "reboot"))
                    } else {
                        failure("Device reboot requires Device Owner mode")
                    }
                }
                "reboot.app" -> {
                    // This command only reloads the overlay through the same broadcast as
                    // "app.reload". It does not restart the process.
                    broadcastManager.sendBroadcast(Intent("com.torlatia.ctv.fire.REFRESH_OVERLAY"))
                    success(mapOf("action" to "reload"))
                }
                "blackout.start" -> {
                    powerController.setBlackout(true)
                    success(mapOf("blackout" to true))
                }
                "blackout.end" -> {
                    powerController.setBlackout(false)
                    success(mapOf("blackout" to false))
                }
                "device.restart" -> {
                    // When the CMS restart can be scheduled, the result is acknowledged at once
                    // with scheduled=true and the restart runs later from
                    // scheduleAmazonCmsRestart.
                    if (canScheduleAmazonCmsRestart()) {
                        scheduleAmazonCmsRestart()
                        success(
                            mapOf(
                                "action" to "restart_cms",
                                "mode" to "amazon_remote_management",
                                "scheduled" to true,
                            ),
                        )
                    } else {
                        // Fallback when restartCms is unavailable: relaunch this app by killing
                        // the current process and starting a fresh intent.
                        val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)
                        // getLaunchIntentForPackage returns null when the package has no launcher
                        // activity, so the flags are added only through the safe call, and the
                        // null case fails below.
                        intent?.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
                        if (intent != null) {
                            // This call runs on the IO dispatcher and does not use
                            // startActivitySafely. An exception here reaches the outer catch.
                            context.startActivity(intent)
                            // Give the system a short grace period before killing our process
                            Handler(Looper.getMainLooper()).postDelayed({
                                // killProcess ends this process without any further cleanup, so
                                // the relaunched activity starts in a new process.
                                android.os.Process.killProcess(android.os.Process.myPid())
                            }, 500)
                            // The result is built right away. The process is killed 500 ms later,
                            // after this result has been returned to the caller.
                            success(
                                mapOf(
                                    "action" to "restart",
                                    "mode" to "local_process",
                                    "amazonError" to "Amazon CMS restart is not available",
                                ),
                            )
                        } else {
                            failure("Could not create restart intent")
                        }
                    }
                }
                "device.clearCache" -> {
                    // When remote cache clearing fails, its error is kept and reported as
                    // "amazonError" next to the local WebView clear, which is still acknowledged.
                    val amazon = amazonRemoteManagement.clearApplicationCaches()
                    if (amazon.success) return@withContext success(amazon.details + mapOf("mode" to "amazon_remote_management"))
                    broadcastManager.sendBroadcast(Intent("com.torlatia.ctv.fire.CLEAR_CACHE"))
                    success(mapOf("cache" to "cleared", "mode" to "local_webview", "amazonError" to amazon.error))
                }
                "app.reload" -> {
                    broadcastManager.sendBroadcast(Intent("com.torlatia.ctv.fire.REFRESH_OVERLAY"))
                    success(mapOf("action" to "reload"))
                }
                "app.resume" -> {
                    // Bring our MainActivity back to the foreground.
                    val launchIntent = Intent(context, MainActivity::class.java).apply {
                        // NEW_TASK is needed because the start comes from a non-activity context.
                        // SINGLE_TOP with CLEAR_TOP reuses an existing MainActivity instance
                        // rather than stacking a new one.
                        addFlags(
                            Intent.FLAG_ACTIVITY_NEW_TASK or
                                Intent.FLAG_ACTIVITY_SINGLE_TOP or
                                Intent.FLAG_ACTIVITY_CLEAR_TOP
                        )
                    }
                    // A non-null string from startActivitySafely is an error message and turns
                    // into a failure. Null means the activity started.
                    startActivitySafely(launchIntent)?.let { error ->
                        return@withContext failure(error)
                    }

                    success(mapOf("resumed" to true))
                }
                "app.launch" -> {
                    // The package comes from "package", or from "packageName" when "package" is
                    // missing or blank. The URI comes from "deepLink", then "url". Blank values
                    // count as absent.
                    val packageName = payload?.optString("package")?.takeIf { it.isNotBlank() }
                        ?: payload?.optString("packageName")?.takeIf { it.isNotBlank() }
                    val uri = payload?.optString("deepLink")?.takeIf { it.isNotBlank() }
                        ?: payload?.optString("url")?.takeIf { it.isNotBlank() }

                    val intent = when {
                        !uri.isNullOrBlank() -> {
                            Intent(Intent.ACTION_VIEW, Uri.parse(uri)).apply {
                                if (!packageName.isNullOrBlank()) {
                                    setPackage(packageName)
                                }
                            }
                        }
                        !packageName.isNullOrBlank() -> {
                            // This returns null when p has no launch activity, so an uninstalled
                            // package ends in "Invalid app.launch payload".
                            context.packageManager.getLaunchIntentForPackage(packageName)
                        }
                        else -> null
                    }

                    if (intent != null) {
                        // NEW_TASK is added for both kinds of intent because the start does not
                        // come from an activity.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        val error = startActivitySafely(intent)
                        if (error == null) {
                            success(mapOf("launched" to true, "package" to packageName, "uri" to uri))
                        } else {
                            failure(error)
                        }
                    } else {
                        failure("Invalid app.launch payload")
                    }
                }
                "app.home" -> {
                    // ACTION_MAIN with CATEGORY_HOME resolves to the current home app. If that
                    // start throws, the exception message is returned as the failure.
                    val intent = Intent(Intent.ACTION_MAIN).apply {
                        addCategory(Intent.CATEGORY_HOME)
                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    }
                    val error = startActivitySafely(intent)
                    if (error == null) {
                        success(mapOf("home" to true))
                    } else {
                        failure(error)
                    }
                }
                "kiosk.enable" -> {
                    // Check if Device Owner - enable full kiosk lock
                    val prefs = context.getSharedPreferences("trillboard_agent_prefs", Context.MODE_PRIVATE)
                    // The device-owner check decides between full kiosk mode and soft kiosk mode.
                    // The two modes persist different preference keys, so both flags can end up
                    // set independently.
                    val adminComponent = ComponentName(context, DeviceAdminReceiver::class.java)
                    val kioskLockManager = KioskLockManager(context, adminComponent)

                    if (kioskLockManager.isDeviceOwner()) {
                        // The flag is written before enableKioskMode and
                        // configureDeviceOwnerPolicies run, so it stays true even if one of them
                        // throws and the command fails.
                        prefs.edit().putBoolean("kiosk_mode_enabled", true).apply()
                        kioskLockManager.enableKioskMode()
                        kioskLockManager.configureDeviceOwnerPolicies()
                        // The "mode" extra is sent only on the full path, so receivers can tell
                        // full mode from soft mode by whether the extra is present.
                        broadcastManager.sendBroadcast(
                            Intent("com.torlatia.ctv.fire.KIOSK_CONTROL")
                                .putExtra("enabled", true)
                                .putExtra("mode", "full")
                        )
                        success(mapOf("kiosk" to true, "mode" to "full"))
                    } else {
                        // Not a device owner: fall back to soft kiosk mode
                        prefs.edit().putBoolean("soft_kiosk_enabled", true).apply()
                        // The soft path sets only "enabled". No policy is applied, and enforcement
                        // is left to whatever receives the broadcast.
                        broadcastManager.sendBroadcast(
                            Intent("com.torlatia.ctv.fire.KIOSK_CONTROL")
                                .putExtra("enabled", true)
                        )
                        success(mapOf("kiosk" to true, "mode" to "soft"))
                    }
                }
                "kiosk.disable" -> {
                    val prefs = context.getSharedPreferences("trillboard_agent_prefs", Context.MODE_PRIVATE)
                    val adminComponent = ComponentName(context, DeviceAdminReceiver::class.java)
                    val kioskLockManager = KioskLockManager(context, adminComponent)

                    if (kioskLockManager.isDeviceOwner()) {
                        prefs.edit().putBoolean("kiosk_mode_enabled", false).apply()
                        // In full mode the broadcast goes out before disableKioskMode. This order
                        // is the reverse of enabling, where the lock is applied first.
                        broadcastManager.sendBroadcast(
                            Intent("com.torlatia.ctv.fire.KIOSK_CONTROL")
                                .putExtra("enabled", false)
                                .putExtra("mode", "full")
                        )
                        kioskLockManager.disableKioskMode()
                        success(mapOf("kiosk" to false, "mode" to "full"))
                    } else {
                        prefs.edit().putBoolean("soft_kiosk_enabled", false).apply()
                        broadcastManager.sendBroadcast(
                            Intent("com.torlatia.ctv.fire.KIOSK_CONTROL")
                                .putExtra("enabled", false)
                        )
                        success(mapOf("kiosk" to false, "mode" to "soft"))
                    }
                }
                "device.info", "device.amazon.status" -> {
                    // Both names are answered only by the remote-management status. There is no
                    // local fallback, so the command fails when that service reports failure.
                    val amazon = amazonRemoteManagement.getDeviceStatus()
                    if (!amazon.success) return@withContext failure(amazon.error)
                    success(amazon.details)
                }
                "device.rotation.get", "display.rotation.get" -> {
                    val rotation = amazonRemoteManagement.getScreenRotation()
                    if (!rotation.success) return@withContext failure(rotation.error)
                    success(rotation.details)
                }
                "device.rotation.set", "display.rotation.set" -> {
                    // The value comes from "rotation", or from "orientation" when "rotation" is
                    // missing or blank. An empty value fails before any remote call is made.
                    val rotation = payload?.optString("rotation")?.takeIf { it.isNotBlank() }
                        ?: payload?.optString("orientation")?.takeIf { it.isNotBlank() }
                    if (rotation.isNullOrBlank()) return@withContext failure("Missing rotation payload")
                    val result = amazonRemoteManagement.setScreenRotation(rotation)
                    if (!result.success) return@withContext failure(result.error)
                    success(result.details)
                }
                "device.amazon.wakeScreen", "device.wakeScreen" -> {
                    // There is no local wake fallback. The error from remote management is
                    // returned as-is.
                    val wake = amazonRemoteManagement.wakeScreen()
                    if (wake.success) return@withContext success(wake.details + mapOf("mode" to "amazon_remote_management"))
                    failure(wake.error)
                }
                "device.update.status" -> {
                    val status = amazonRemoteManagement.getUpdateStatus()
                    if (!status.success) return@withContext failure(status.error)
                    success(status.details)
                }
                "device.update.os" -> {
                    // The lookup is nested: "forceApply" wins when present, otherwise "force",
                    // otherwise false. For example, {"force":true} gives true,
                    // {"forceApply":false,"force":true} gives false, and a null payload gives
                    // false.
                    val force = payload?.optBoolean("forceApply", payload.optBoolean("force", false)) ?: false
                    val status = amazonRemoteManagement.checkOsUpdate(force)
                    if (!status.success) return@withContext failure(status.error)
                    success(status.details)
                }
                "device.update.cms" -> {
                    val force = payload?.optBoolean("forceApply", payload.optBoolean("force", false)) ?: false
                    val status = amazonRemoteManagement.checkCmsUpdate(force)
                    if (!status.success) return@withContext failure(status.error)
                    success(status.details)
                }
                "device.checkUpdate" -> {
                    // A null manifest makes the command fail. The elvis return leaves the branch
                    // before any version comparison.
                    val manifest = apiClient.fetchApkManifest("fire-tv-agent")
                        ?: return@withContext failure("Failed to fetch APK manifest")
                    // The update flag compares version codes, not version names. Available 42
                    // against built 41 gives true, and equal codes give false.
                    val availableVersionCode = manifest.versionCode
                    // Compared against the version of this build
                    success(
                        mapOf(
                            "currentVersion" to BuildConfig.VERSION_NAME,
                            "currentVersionCode" to BuildConfig.VERSION_CODE,
                            "availableVersion" to manifest.version,
                            "availableVersionCode" to availableVersionCode,
                            "updateAvailable" to (availableVersionCode > BuildConfig.VERSION_CODE),
                            "downloadUrl" to manifest.url,
                            "changelog" to manifest.changelog,
                        ),
                    )
                }
                "device.timezone.list", "device.amazon.timezone.list" -> {
                    // The timezone list is answered only by remote management.
                    val timezones = amazonRemoteManagement.getTimezoneList()
                    if (!timezones.success) return@withContext failure(timezones.error)
                    success(timezones.details + mapOf("mode" to "amazon_remote_management"))
                }
                "device.timezone.set", "device.amazon.timezone.set" -> {
                    // The confirmation check comes before the payload is parsed, so an unconfirmed
                    // request fails even when it has a valid timezone.
                    if (!hasConfirmation(payload, "SET_TIMEZONE")) {
                        return@withContext failure("Timezone change requires confirmation")
                    }
                    // The id comes from "timezoneId", or from "timezone" when "timezoneId" is
                    // missing or blank.
                    val timezoneId = payload?.optString("timezoneId")?.takeIf { it.isNotBlank() }
                        ?: payload?.optString("timezone")?.takeIf { it.isNotBlank() }
                    if (timezoneId.isNullOrBlank()) {
                        return@withContext failure("Missing timezoneId payload")
                    }

                    val result = amazonRemoteManagement.setTimezone(timezoneId)
                    if (!result.success) return@withContext failure(result.error)
                    success(result.details + mapOf("mode" to "amazon_remote_management"))
                }
                "device.amazon.restartCms" -> {
                    // This explicit variant fails outright when a restart cannot be scheduled,
                    // unlike "device.restart", which relaunches the process locally.
                    if (!canScheduleAmazonCmsRestart()) {
                        return@withContext failure("Amazon CMS restart is not available")
                    }
                    scheduleAmazonCmsRestart()
                    success(
                        mapOf(
                            "action" to "restart_cms",
                            "mode" to "amazon_remote_management",
                            "scheduled" to true,
                        ),
                    )
                }
                "device.amazon.hdmi.refreshStatus", "device.hdmi.refreshStatus" -> {
                    // HDMI-CEC status refresh has no local fallback.
                    val hdmi = amazonRemoteManagement.refreshHdmiCecStatus()
                    if (hdmi.success) return@withContext success(hdmi.details + mapOf("mode" to "amazon_remote_management"))
                    failure(hdmi.error)
                }
                "device.amazon.reboot" -> {
                    // The delay comes from "delaySeconds", then "delay", and defaults to 0. The
                    // value is passed to rebootDevice without any range check.
                    val delaySeconds = payload?.optInt("delaySeconds", payload.optInt("delay", 0)) ?: 0
                    val reboot = amazonRemoteManagement.rebootDevice(delaySeconds)
                    if (reboot.success) return@withContext success(reboot.details + mapOf("mode" to "amazon_remote_management"))
                    failure(reboot.error)
                }
                "device.amazon.wifi.scan", "device.wifi.scan" -> {
                    // Network scan results are returned exactly as given by getVisibleNetworks.
                    val scan = amazonRemoteManagement.getVisibleNetworks()
                    if (!scan.success) return@withContext failure(scan.error)
                    success(scan.details)
                }
                "device.amazon.factoryReset", "device.factoryReset" -> {
                    // Both confirm=true and the exact string FACTORY_RESET are required. A payload
                    // with only one of them is refused before anything else runs.
                    if (!hasConfirmation(payload, "FACTORY_RESET")) {
                        return@withContext failure("Factory reset requires confirm=true and confirmation=FACTORY_RESET")
                    }

                    // External storage is wiped only when the payload explicitly sets
                    // "wipeExternalStorage" to true.
                    val wipeExternalStorage = payload?.optBoolean("wipeExternalStorage", false) ?: false
                    val reset = amazonRemoteManagement.factoryResetDevice(wipeExternalStorage)
                    if (!reset.success) return@withContext failure(reset.error)
                    success(reset.details + mapOf("mode" to "amazon_remote_management"))
                }
                "device.wifi.configure", "device.amazon.wifi.configure" -> {
                    if (!hasConfirmation(payload, "CONFIGURE_WIFI")) {
                        return@withContext failure("Wi-Fi configuration requires confirmation")
                    }
                    val wifi = try {
                        // The !! cannot fail here, because hasConfirmation returned true only for
                        // a non-null payload. A missing "encryptedWifi" object throws and gets the
                        // same message as a decryption failure.
                        WifiCredentialStore.open(payload!!.getJSONObject("encryptedWifi"))
                    } catch (error: Exception) {
                        // The underlying exception is not reported.
                        return@withContext failure("Wi-Fi credentials expired or could not be decrypted; refresh capabilities and retry")
                    }
                    try {
                        // ssid, securityType, hidden and priority use the throwing getters, so a
                        // missing field goes to the catch below. password uses optString, which
                        // gives an empty string when the field is absent.
                        val configure = amazonRemoteManagement.configureWifi(
                            ssid = wifi.getString("ssid"),
                            password = wifi.optString("password"),
                            securityType = wifi.getString("securityType"),
                            hidden = wifi.getBoolean("hidden"),
                            priority = wifi.getInt("priority"),
                        )
                        return@withContext if (configure.success) {
                            success(
                                configure.details + mapOf("mode" to "amazon_remote_management"),
                            )
                        } else {
                            // The failed result is built directly rather than through failure so
                            // that the "responseCode" from the details can sit next to the error.
                            CommandResult(
                                status = "failed",
                                payload = mapOf(
                                    "error" to configure.error,
                                    "responseCode" to configure.details["responseCode"],
                                ),
                            )
                        }
                    } catch (error: Exception) {
                        // Any exception after decryption is reported with this fixed message. The
                        // exception text is not included.
                        return@withContext failure("Wi-Fi configuration failed; connectivity is unverified")
                    } finally {
                        // The finally block removes the password from the decrypted object on
                        // every exit path, whether the configure call succeeded, failed or threw.
                        wifi.remove("password")
                    }
                }
                "device.screenshot" -> {
                    // The upload URL is fetched first, and the same URL is reused by the local
                    // capture fallback if the remote capture path does not finish.
                    val result = apiClient.getScreenshotUploadUrl(fingerprint)
                        ?: return@withContext failure("Failed to get screenshot upload URL")

                    val amazonCapture = amazonRemoteManagement.captureScreenshotBytes()
                    // The code falls through to the local capture when remote capture returns null
                    // or when its upload reports no success.
                    if (amazonCapture != null) {
                        val upload = screenshotManager.uploadBytes(
                            result.uploadUrl,
                            result.cdnUrl,
                            amazonCapture.bytes,
                            amazonCapture.contentType,
                        )
                        if (upload.success) {
                            return@withContext success(
                                amazonCapture.details + mapOf("cdnUrl" to upload.cdnUrl, "mode" to "amazon_remote_management"),
                            )
                        }
                    }

                    // The local path needs a live activity to capture. When activityProvider
                    // returns null, the command fails without trying to capture anything.
                    val activity = activityProvider()
                    if (activity == null) {
                        return@withContext failure("No activity available for screenshot")
                    }
                    // The result is labelled "local_pixelcopy", and the capture and upload are
                    // done inside captureAndUpload with the same URLs.
                    val capture = screenshotManager.captureAndUpload(activity, result.uploadUrl, result.cdnUrl)

                    if (capture.success) {
                        success(mapOf("cdnUrl" to capture.cdnUrl, "mode" to "local_pixelcopy"))
                    } else {
                        failure(capture.error ?: "Screenshot capture failed")
                    }
                }
                "device.screenshot.scaled", "device.screenshot.enhanced" -> {
                    // Defaults are JPEG, quality 80 and a width of 1280. The width comes from
                    // "maxWidth", then "max_width". These values go to the capture call unchecked.
                    val format = payload?.optString("format")?.takeIf { it.isNotBlank() } ?: "JPEG"
                    val quality = payload?.optInt("quality", 80) ?: 80
                    val width = payload?.optInt("maxWidth", payload.optInt("max_width", 1280)) ?: 1280
                    // Here the capture happens before the upload URL is requested, because the URL
                    // request needs the capture's contentType. There is no local fallback.
                    val scaled = amazonRemoteManagement.captureScaledScreenshotBytes(format, quality, width)
                        ?: return@withContext failure("Amazon enhanced screenshot capture is not available")
                    // The third argument sets the upload kind to "screenshot", and the recording
                    // branch below passes "screen_recording" instead.
                    val result = apiClient.getScreenshotUploadUrl(fingerprint, scaled.contentType, "screenshot")
                        ?: return@withContext failure("Failed to get screenshot upload URL")
                    val upload = screenshotManager.uploadBytes(
                        result.uploadUrl,
                        result.cdnUrl,
                        scaled.bytes,
                        scaled.contentType,
                    )
                    if (upload.success) {
                        success(scaled.details + mapOf("cdnUrl" to upload.cdnUrl, "mode" to "amazon_remote_management_chunked"))
                    } else {
                        failure(upload.error ?: "Enhanced screenshot upload failed")
                    }
                }
                "device.recordScreen", "device.screenRecord" , "device.screenRecord.start" -> {
                    // Defaults are 5 seconds, 720p and 4 Mbps. Duration is read from
                    // "durationSeconds" then "duration", and bitrate from "bitrateMbps" then
                    // "bitrate".
                    val duration = payload?.optInt("durationSeconds", payload.optInt("duration", 5)) ?: 5
                    val resolution = payload?.optString("resolution")?.takeIf { it.isNotBlank() } ?: "720p"
                    val bitrate = payload?.optInt("bitrateMbps", payload.optInt("bitrate", 4)) ?: 4
                    // A null recording means remote recording is unavailable. There is no local
                    // recording path.
                    val recording = amazonRemoteManagement.captureScreenRecordingBytes(duration, resolution, bitrate)
                        ?: return@withContext failure("Amazon screen recording is not available")
                    val result = apiClient.getScreenshotUploadUrl(fingerprint, recording.contentType, "screen_recording")
                        ?: return@withContext failure("Failed to get recording upload URL")
                    val upload = screenshotManager.uploadBytes(
                        result.uploadUrl,
                        result.cdnUrl,
                        recording.bytes,
                        recording.contentType,
                    )
                    if (upload.success) {
                        success(recording.details + mapOf("cdnUrl" to upload.cdnUrl, "mode" to "amazon_remote_management_chunked"))
                    } else {
                        failure(upload.error ?: "Screen recording upload failed")
                    }
                }
                "device.update.os.force" -> {
                    // Unlike "device.update.os", which reads force from the payload, this command
                    // always passes true but requires the FORCE_OS_UPDATE confirmation first.
                    if (!hasConfirmation(payload, "FORCE_OS_UPDATE")) {
                        return@withContext failure("Force OS update requires confirm=true and confirmation=FORCE_OS_UPDATE")
                    }
                    val update = amazonRemoteManagement.checkOsUpdate(true)
                    if (update.success) return@withContext success(update.details + mapOf("mode" to "amazon_remote_management"))
                    failure(update.error)
                }
                "config.push" -> {
                    // Only settings that pass validation are written and listed in "settings".
                    // Invalid or missing fields are skipped quietly, and the command is still
                    // acknowledged.
                    val configPayload = payload ?: return@withContext failure("No config payload")
                    val prefs = context.getSharedPreferences("trillboard_agent_prefs", Context.MODE_PRIVATE)
                    val applied = mutableMapOf<String, Any>()

                    // Volume
                    val configVolume = configPayload.optInt("volume", -1)
                    // The default -1 falls outside 0..100, so a missing volume is skipped. A value
                    // of 150 is also ignored, while 40 is applied only if setVolume returns true.
                    if (configVolume in 0..100) {
                        val ok = powerController.setVolume(configVolume)
                        if (ok) applied["volume"] = configVolume
                    }

                    // Kiosk PIN
                    val kioskPin = configPayload.optString("kioskPin", "")
                    // The PIN must be exactly four digit characters. "0420" is stored, while
                    // "12a4" and "12345" are ignored. The response says "updated" and never echoes
                    // the PIN.
                    if (kioskPin.length == 4 && kioskPin.all { it.isDigit() }) {
                        prefs.edit().putString("kiosk_pin", kioskPin).apply()
                        applied["kioskPin"] = "updated"
                    }

                    // Auto-wake
                    if (configPayload.has("autoWake")) {
                        val autoWake = configPayload.opt("autoWake")
                        // Only a JSON boolean is accepted. A string such as "true" is present in
                        // the payload but is not applied.
                        if (autoWake is Boolean) {
                            prefs.edit().putBoolean("auto_wake_enabled", autoWake).apply()
                            applied["autoWake"] = autoWake
                        }
                    }

                    success(mapOf("config" to "applied", "settings" to applied))
                }
                else -> failure("Unsupported command: $command")
            }
        } catch (e: Exception) {
            // A null exception message becomes "Unknown error" inside failure.
            failure(e.message)
        }
    }

    /**
     * Activity starts run on the main dispatcher. The return value is null on success, or an error
     * message, with a fixed fallback when the exception has no message.
     */
    private suspend fun startActivitySafely(intent: Intent): String? {
        return withContext(Dispatchers.Main) {
            try {
                context.startActivity(intent)
                null
            } catch (e: Exception) {
                e.message ?: "Failed to start activity"
            }
        }
    }

    private fun hasConfirmation(payload: JSONObject?, expected: String): Boolean {
        // Both conditions are required: confirm must be the boolean true, and confirmation must
        // equal the expected token exactly, including case. A null payload always returns false.
        return payload?.optBoolean("confirm", false) == true &&
            payload.optString("confirmation", "") == expected
    }

    private fun canScheduleAmazonCmsRestart(): Boolean {
        // Every condition must hold: the service is present, permission is granted, the API
        // version is at least 1.1, and "device.amazon.restartCms" is in the supported command set.
        val availability = RemoteManagementAvailability.snapshot(context)
        return availability.serviceAvailable &&
            availability.permissionGranted &&
            amazonApiVersionAtLeast(availability.apiVersion, 1, 1) &&
            AmazonRemoteManagementCommands.SUPPORTED_COMMANDS.contains("device.amazon.restartCms")
    }

    private fun amazonApiVersionAtLeast(version: String?, major: Int, minor: Int): Boolean {
        // The regex is anchored and reads a leading major number and an optional minor number
        // after trimming. " 1.3-beta" matches as 1.3, while "v1.2" or null returns false.
        val match = version?.trim()?.let {
            Regex("""^(\d+)(?:\.(\d+))?""").find(it)
        } ?: return false
        val actualMajor = match.groupValues.getOrNull(1)?.toIntOrNull() ?: return false
        // An unmatched optional group gives an empty string, which becomes minor 0. With a 1.1
        // minimum, "1" fails, "1.1" passes and "2.0" passes on major alone.
        val actualMinor = match.groupValues.getOrNull(2)?.toIntOrNull() ?: 0
        return actualMajor > major || (actualMajor == major && actualMinor >= minor)
    }

    private fun scheduleAmazonCmsRestart(delayMs: Long = 1_500) {
        // The main-thread post delays the restart by 1.5 s, which lets handle return its
        // acknowledgment first. The restart call itself then runs on a new thread, so it never
        // blocks the main looper.
        Handler(Looper.getMainLooper()).postDelayed({
            Thread {
                val restart = amazonRemoteManagement.restartCmsApp()
                if (!restart.success) {
                    // By this point the command has already been acknowledged, so a failed restart
                    // is only logged.
                    Log.w(TAG, "Amazon restartCms failed after ACK: ${restart.error}")
                }
            }.start()
        }, delayMs)
    }

    /**
     * The vararg overload lets a branch pass pairs directly. Both overloads produce the same
     * "acked" status.
     */
    private fun success(vararg pairs: Pair<String, Any?>): CommandResult = CommandResult(
        status = "acked",
        payload = pairs.toMap()
    )

    private fun success(map: Map<String, Any?>): CommandResult = CommandResult(status = "acked", payload = map)

    /**
     * The error text always ends up as a non-null string, so every failed payload has exactly one
     * "error" entry.
     */
    private fun failure(message: String?): CommandResult = CommandResult(
        status = "failed",
        payload = mapOf("error" to (message ?: "Unknown error"))
    )
    private companion object {
        const val TAG = "CommandProcessor"
    }
}
