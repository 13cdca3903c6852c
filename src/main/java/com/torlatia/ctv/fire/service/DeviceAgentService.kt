/*
 * Runs the long-lived foreground agent. On create it loads the stored screen id, posts the ongoing
 * notification, opens the Socket.IO connection, starts the telemetry scheduler and memory
 * watchdog, and launches loops for maintenance broadcasts, the watchdog heartbeat and the activity
 * relaunch check, then starts CSI sensing. Socket events flow into handlers that rebind the screen
 * or run device commands through CommandProcessor, acknowledging each on the socket and over HTTP.
 * Screen id and device token live both in memory and in preferences; a changed token forces a
 * socket reconnect. buildHeartbeatPayload gathers display, memory, power, camera, microphone,
 * radio and sensor data, turning most optional collector failures into null fields.
 */
package com.torlatia.ctv.fire.service

import android.Manifest
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Build
import android.os.SystemClock
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleService
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.torlatia.ctv.core.DeviceIdentity
import com.torlatia.ctv.core.device.KioskLockManager
import com.torlatia.ctv.core.identity.SkipReasonAggregator
import com.torlatia.ctv.core.identity.WiFiSignalCollector
import com.torlatia.ctv.core.models.DeviceCapabilityPayload
import com.torlatia.ctv.core.models.HeartbeatPayload
import com.torlatia.ctv.core.net.ApiClient
import com.torlatia.ctv.core.sensing.CsiAggregator
import com.torlatia.ctv.core.sensing.CsiNodeDiscovery
import com.torlatia.ctv.core.sensing.CsiUdpListener
import com.torlatia.ctv.core.service.TelemetryScheduler
import com.torlatia.ctv.core.socket.AgentSocketManager
import com.torlatia.ctv.core.stability.DeviceHealthCollector
import com.torlatia.ctv.core.stability.MemoryWatchdog
import com.torlatia.ctv.core.stability.ServiceWatchdog
import com.torlatia.ctv.fire.AgentConfig
import com.torlatia.ctv.fire.BuildConfig
import com.torlatia.ctv.fire.MainActivity
import com.torlatia.ctv.fire.R
import com.torlatia.ctv.fire.TrillboardAgentApplication
import com.torlatia.ctv.fire.amazon.NetworkCommandReceipts
import com.torlatia.ctv.fire.amazon.RemoteManagementAvailability
import com.torlatia.ctv.fire.auth.CapabilityAuthRecovery
import com.torlatia.ctv.fire.device.PowerController
import com.torlatia.ctv.fire.measurement.SignageMeasurementCollector
import com.torlatia.ctv.fire.measurement.SignageMeasurementPolicy
import com.torlatia.ctv.fire.receiver.DeviceAdminReceiver
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Foreground service for the Fire TV agent.
 *
 * - IO-dispatcher coroutines survive Activity destruction
 * - Periodic maintenance cycle every 6 hours
 * - Full overlay refresh every 4th maintenance cycle (daily)
 * - START_STICKY for OS-level service restart
 * - Relaunches the Activity when it is no longer alive
 *
 * Responsibilities:
 * - Maintain Socket.IO connection for real-time command relay
 * - Run periodic maintenance cycles
 * - Write the service watchdog heartbeat
 * - Build heartbeat payloads for telemetry
 */
class DeviceAgentService : LifecycleService() {
    // IO-dispatcher scope for all background work of the service.
    private val serviceScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Handle of the 15 s activity check loop; cancelled in onDestroy and onTaskRemoved.
     */
    private var activityHealthJob: Job? = null
    /**
     * Handle of the maintenance loop; cancelled with the other loop jobs on teardown.
     */
    private var maintenanceJob: Job? = null
    /**
     * Counts completed maintenance cycles in memory only, so it restarts from 0 whenever the
     * service instance is recreated and the daily refresh is then counted from that point.
     */
    private var maintenanceCycleCount = 0
    /**
     * Handle of the 30 s watchdog heartbeat loop.
     */
    private var watchdogJob: Job? = null
    /**
     * elapsedRealtime of the last permission broadcast; 0 until the first prompt is sent, and read
     * by the cooldown check in maybePromptEdgeAiPermissions.
     */
    private var lastEdgeAiPermissionPromptMs: Long = 0L

    /**
     * Same preferences file name that stableFingerprint receives, so fingerprint, screen_id,
     * device_token, venue_type and crash counters share one file.
     */
    internal val prefs by lazy { getSharedPreferences("trillboard_agent_prefs", MODE_PRIVATE) }

    /**
     * Built on first use; the reader and saver are passed as function references bound to the
     * dedicated receipts preferences.
     */
    private val networkCommandReceipts by lazy {
        val receiptPrefs = getSharedPreferences(
            "network-command-receipts",
            MODE_PRIVATE,
        )
        // Receipts are kept in their own prefs file, so a claimed command id survives a service
        // restart.
        NetworkCommandReceipts(
            AttemptedReceiptsReader(receiptPrefs)::invoke,
            ReceiptsSaver(receiptPrefs)::invoke,
        )
    }

    @Volatile
    internal var screenId: String? = null

    /**
     * Lazily created health collector exposed internally; it is not used elsewhere in this class.
     */
    internal val deviceHealthCollector by lazy { DeviceHealthCollector(this) }

    /**
     * Built on first use. The screen id provider falls back to the stored screen_id when the
     * in-memory field is null, e.g. after a "deleted" binding cleared it only in memory.
     */
    private val apiClient by lazy {
        ApiClient(
            config = AgentConfig.coreConfig,
            tokenProvider = DeviceTokenProvider(this)::invoke,
            screenIdProvider = { screenId ?: prefs.getString("screen_id", null) },
        )
    }

    /**
     * Power and display controller; it is both handed to CommandProcessor and queried directly for
     * blackout, power state, display state and the base capability snapshot in
     * buildHeartbeatPayload.
     */
    private val powerController by lazy { PowerController(this) }

    /**
     * Created on the first device command, inside the serviceScope coroutine launched by
     * handleDeviceCommand, so its construction happens on an IO thread.
     */
    private val commandProcessor by lazy {
        CommandProcessor(
            context = this,
            powerController = powerController,
            apiClient = apiClient,
            fingerprint = fingerprint,
            activityProvider = CurrentActivityProvider::invoke,
        )
    }

    /**
     * Its coroutines run in serviceScope, so they end when onDestroy cancels that scope. Each
     * payload is produced by TelemetryHeartbeatTask and converted to the protocol form; responses
     * go to HeartbeatResponseHandler.
     */
    internal val telemetryScheduler by lazy {
        TelemetryScheduler(
            scope = serviceScope,
            config = AgentConfig.coreConfig,
            apiClient = apiClient,
            payloadBuilder = { TelemetryHeartbeatTask(this).invoke().toProtocolPayload() },
            onHeartbeatResponse = HeartbeatResponseHandler(this),
        )
    }

    /**
     * Created eagerly with the instance, unlike most collaborators here, so connectSocket and the
     * disconnect calls in teardown always act on this one manager.
     */
    private val socketManager: AgentSocketManager =
        AgentSocketManager(AgentConfig.coreConfig)

    /**
     * Instance gate for token refresh; paired with onRefreshCompleted in
     * handleCapabilityAuthResponse.
     */
    private val capabilityAuthRecovery = CapabilityAuthRecovery()

    /**
     * In-process broadcasts for maintenance, overlay refresh and permission prompts; only
     * receivers registered with this LocalBroadcastManager see them.
     */
    private val localBroadcastManager by lazy { LocalBroadcastManager.getInstance(this) }

    /**
     * Signage measurement collector (BLE scan + native sensors) used while
     * building the heartbeat.
     */
    internal val signageMeasurementCollector by lazy {
        // Both collectors are passed as function references, so the BLE scan and sensor capture
        // run only when the collector invokes them.
        SignageMeasurementCollector(
            bleScan = BleBeaconScanTask(this)::invoke,
            nativeSensorCollect = NativeSensorCaptureTask(this)::invoke,
        )
    }
    /**
     * Accumulates skip reasons recorded in buildHeartbeatPayload; snapshotAndReset drains it into
     * each payload, so a payload carries reasons recorded since the previous completed build.
     */
    private val skipReasonAggregator = SkipReasonAggregator()

    /**
     * Computed once per instance on first access; onCreate touches it first through the log line,
     * and the same value identifies the device to the socket, the screen resolution call and every
     * heartbeat.
     */
    private val fingerprint: String by lazy {
        DeviceIdentity.stableFingerprint(
            context = this,
            prefsName = "trillboard_agent_prefs",
            preferSignageId = true,
        )
    }

    /**
     * WiFi CSI UDP listener. Frames are fed to [CsiAggregator] through the
     * callback registered in [startCsiSensing].
     */
    private val csiUdpListener: CsiUdpListener by lazy {
        // Lazy, so the listener is only created when startCsiSensing first reaches it;
        // stopCsiSensing returns early before touching it when sensing never started.
        CsiUdpListenerFactory()
    }

    /** Whether the CSI sensing pipeline has been successfully started. */
    @Volatile
    private var csiSensingStarted = false

    /**
     * Start the WiFi CSI mDNS discovery + UDP listener pipeline.
     *
     * Idempotent: calling this multiple times has no effect if already running.
     * Wrapped in try-catch so failures never crash the agent.
     */
    private fun startCsiSensing() {
        // Guard against a second start while the flag is set.
        if (csiSensingStarted) return
        try {
            CsiNodeDiscovery.startDiscovery(this)
            csiUdpListener.addCallback { frame ->
                CsiAggregator.addFrame(frame)
            }
            csiUdpListener.start(serviceScope)
            // Set only after discovery, callback registration and listener start all return; if
            // any throws, the flag stays false and a later call repeats every step, including
            // adding another callback.
            csiSensingStarted = true
            Log.i(TAG, "WiFi CSI sensing pipeline started (mDNS + UDP:5005)")
        } catch (e: Exception) {
            Log.w(TAG, "WiFi CSI sensing failed to start (non-blocking): ${e.message}")
        }
    }

    /**
     * Stop the WiFi CSI sensing pipeline and clean up resources.
     *
     * Idempotent: calling this multiple times has no effect if already stopped.
     * Wrapped in try-catch so failures never crash the agent.
     */
    private fun stopCsiSensing() {
        // Nothing to tear down when the start never completed.
        if (!csiSensingStarted) return
        try {
            csiUdpListener.stop()
            CsiNodeDiscovery.stopDiscovery()
            // Drops frames already buffered so a later aggregate() does not report data from
            // before the stop.
            CsiAggregator.clear()
            // Cleared only when all three stop steps succeed; if one throws, the flag stays true
            // and a later call retries the whole sequence.
            csiSensingStarted = false
            Log.i(TAG, "WiFi CSI sensing pipeline stopped")
        } catch (e: Exception) {
            Log.w(TAG, "WiFi CSI sensing stop failed: ${e.message}")
        }
    }

    /**
     * Memory watchdog that clears caches when system memory is critically low.
     */
    private val memoryWatchdog by lazy {
        // Started in onCreate on serviceScope and stopped in both teardown paths; the action
        // string is the broadcast it is given for cache clearing.
        MemoryWatchdog(
            context = this,
            clearCacheAction = "com.torlatia.ctv.fire.CLEAR_CACHE",
        )
    }

    override fun onCreate() {
        super.onCreate()
        Log.d(TAG, "[identity] Fire TV identity initialized (${fingerprint.take(8)})")
        // Loads the persisted binding before the socket and telemetry start, so their screen id
        // lookups see it immediately.
        screenId = prefs.getString("screen_id", null)
        // Posted right after setup begins; a service started as a foreground service must call
        // startForeground promptly.
        startForegroundNotification()
        // Connects with the fingerprint as identity and whatever device_token is stored now; a
        // later token change reconnects through updateDeviceToken.
        connectSocket()
        telemetryScheduler.start()
        // Runs asynchronously, so telemetry may start before the server resolution finishes.
        serviceScope.launch { resolveScreenId() }
        memoryWatchdog.start(serviceScope)
        // The three loops each launch in serviceScope and store their Job for cancellation.
        startMaintenanceCycle()
        startWatchdogHeartbeat()
        startActivityHealthCheck()

        // Start WiFi CSI sensing pipeline (mDNS discovery + UDP listener).
        // Wrapped in try-catch: CSI failure must never crash the agent.
        startCsiSensing()
    }

    /**
     * Stops loops and components that use serviceScope before cancelling the scope itself, then
     * lets the superclass finish.
     */
    override fun onDestroy() {
        activityHealthJob?.cancel()
        maintenanceJob?.cancel()
        watchdogJob?.cancel()
        ServiceWatchdog.clearHeartbeat(this, DeviceAgentService::class.java.name)
        memoryWatchdog.stop()
        stopCsiSensing()
        telemetryScheduler.stop()
        socketManager.disconnect()
        // Cancels anything still running in the scope, including command handlers and token
        // refreshes in flight.
        serviceScope.cancel()
        super.onDestroy()
    }

    /**
     * START_STICKY asks the system to recreate the service after it is killed; the intent is
     * ignored because all setup happens in onCreate.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int = START_STICKY

    /**
     * Swiping the app away tears the agent down rather than leaving it running. stopSelf normally
     * leads to onDestroy, which repeats these stops and also cancels serviceScope.
     */
    override fun onTaskRemoved(rootIntent: Intent?) {
        Log.i(TAG, "App removed from recents - stopping service")
        activityHealthJob?.cancel()
        maintenanceJob?.cancel()
        watchdogJob?.cancel()
        ServiceWatchdog.clearHeartbeat(this, DeviceAgentService::class.java.name)
        memoryWatchdog.stop()
        stopCsiSensing()
        socketManager.disconnect()
        telemetryScheduler.stop()
        // Removes the ongoing notification as the foreground state ends.
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
        super.onTaskRemoved(rootIntent)
    }

    // ========================================================================
    //  MAINTENANCE CYCLE — every 6 hours
    // ========================================================================

    private fun startMaintenanceCycle() {
        // The delay comes first, so the first cycle fires one interval after start, not at start.
        maintenanceJob = serviceScope.launch {
            while (isActive) {
                delay(MAINTENANCE_INTERVAL_MS)
                // With the 21_600_000 ms interval, cycles 4, 8, 12 land every 86_400_000 ms (24
                // h), which is when the overlay refresh broadcast is also sent.
                maintenanceCycleCount++
                Log.i(TAG, "Maintenance cycle #$maintenanceCycleCount triggered")
                localBroadcastManager.sendBroadcast(Intent("com.torlatia.ctv.fire.MAINTENANCE_CYCLE"))

                // Full overlay refresh once per day (every 4th cycle)
                if (maintenanceCycleCount % 4 == 0) {
                    Log.i(TAG, "Daily full refresh triggered")
                    localBroadcastManager.sendBroadcast(Intent("com.torlatia.ctv.fire.REFRESH_OVERLAY"))
                }
            }
        }
    }

    // ========================================================================
    //  WATCHDOG HEARTBEAT — written every 30s
    // ========================================================================

    private fun startWatchdogHeartbeat() {
        // Writes first and then waits, so a heartbeat exists as soon as the service starts.
        watchdogJob = serviceScope.launch {
            while (isActive) {
                try {
                    // Keyed by this class name, the same key clearHeartbeat uses on teardown.
                    ServiceWatchdog.writeHeartbeat(this@DeviceAgentService, DeviceAgentService::class.java.name)
                } catch (e: Exception) {
                    // Write errors are logged and the loop keeps going; only cancellation, raised
                    // from delay outside the try, ends it.
                    Log.w(TAG, "Watchdog heartbeat write failed", e)
                }
                delay(30_000L)
            }
        }
    }

    // ========================================================================
    //  ACTIVITY HEALTH CHECK
    // ========================================================================

    private fun startActivityHealthCheck() {
        // Polls every ACTIVITY_CHECK_INTERVAL_MS (15 s) and relaunches the UI whenever no current
        // activity is reported.
        activityHealthJob = serviceScope.launch {
            while (isActive) {
                delay(ACTIVITY_CHECK_INTERVAL_MS)
                // A null reference is treated as the activity being gone.
                val activityRef = CurrentActivityProvider()
                if (activityRef == null) {
                    // Activity is dead, try to relaunch
                    Log.w(TAG, "Activity not alive — relaunching")
                    try {
                        // Starting an activity from a service context requires
                        // FLAG_ACTIVITY_NEW_TASK; SINGLE_TOP avoids stacking another copy if one
                        // is already on top.
                        val intent = android.content.Intent(this@DeviceAgentService, MainActivity::class.java).apply {
                            addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK or android.content.Intent.FLAG_ACTIVITY_SINGLE_TOP)
                        }
                        startActivity(intent)
                    } catch (e: Exception) {
                        Log.e(TAG, "Failed to relaunch Activity", e)
                    }
                }
            }
        }
    }

    // ========================================================================
    //  SOCKET.IO CONNECTION
    // ========================================================================

    private fun connectSocket() {
        // Reads device_token from preferences at call time, which is why updateDeviceToken stores
        // the new token before calling this again.
        socketManager.connect(
            screenId = fingerprint,
            listener = object : AgentSocketManager.Listener {
                override fun onConnect(socketId: String?) {
                    Log.i(TAG, "Socket connected: $socketId")
                }

                override fun onDisconnect() {
                    Log.i(TAG, "Socket disconnected")
                }

                override fun onError(args: Array<Any>) {
                    Log.w(TAG, "Socket error: ${args.joinToString()}")
                }

                override fun onPrivateMessage(payload: JSONObject) {
                    // Private messages may carry a screen binding.
                    handlePrivateMessage(payload)
                }

                override fun onDeviceCommand(payload: JSONObject) {
                    // Device commands run through the receipt gate and CommandProcessor.
                    handleDeviceCommand(payload)
                }

                // Policy push and the remote session events below are only logged; payload fields
                // fall back to "unknown" when absent.
                override fun onPolicyPush(payload: JSONObject) {
                    Log.i(TAG, "Policy push received")
                }

                override fun onRemoteStart(payload: JSONObject) {
                    Log.i(TAG, "Remote session start: ${payload.optString("sessionId", "unknown")}")
                }

                override fun onRemoteEnd(payload: JSONObject) {
                    Log.i(TAG, "Remote session end: ${payload.optString("sessionId", "unknown")}")
                }

                override fun onRemoteSignal(payload: JSONObject) {
                    Log.d(TAG, "Remote signal: ${payload.optString("type", "unknown")}")
                }

                override fun onRemoteInput(payload: JSONObject) {
                    Log.d(TAG, "Remote input: ${payload.optString("type", "unknown")}")
                }

                override fun onScreenBinding(payload: JSONObject) {
                    // Pair and delete notices update the stored screen id.
                    handleScreenBinding(payload)
                }
            },
            // Persisted device token used to authenticate the socket.
            deviceToken = prefs.getString("device_token", null),
        )
    }

    private fun handlePrivateMessage(json: JSONObject) {
        val data = json.optJSONObject("data")
        // Prefers a non-blank top-level screenId, then a non-blank data._id; when both are blank
        // or missing nothing changes.
        val dataScreenId = json.optString("screenId").takeIf { it.isNotBlank() }
            ?: data?.optString("_id")?.takeIf { it.isNotBlank() }
        dataScreenId?.let { updateScreenId(it) }
    }

    internal fun handleDeviceCommand(json: JSONObject) {
        // Falls back from commandId to id, then to an empty string when neither is present.
        val commandId = json.optString("commandId", json.optString("id", ""))
        val command = json.optString("command")
        val commandPayload = json.optJSONObject("payload")

        // Commands with an empty name are only logged, and no acknowledgement is sent.
        if (command.isNotEmpty()) {
            // Network commands are claimed once so a redelivered command is not applied twice.
            if (command in setOf(
                    "device.wifi.configure",
                    "device.amazon.wifi.configure",
                    "device.timezone.set",
                    "device.amazon.timezone.set",
                ) &&
                !networkCommandReceipts.claim(commandId)
            ) {
                // A network command whose id cannot be claimed is dropped silently, without
                // running or acknowledging it.
                return
            }

            // Runs on the IO scope so the socket callback returns at once; commands may complete
            // out of order.
            serviceScope.launch {
                val result = commandProcessor.handle(command, commandPayload)
                val ack = JSONObject().apply {
                    // The socket ack omits commandId when it is empty but is still sent.
                    if (commandId.isNotEmpty()) put("commandId", commandId)
                    put("status", result.status)
                    put("details", JSONObject(result.details))
                }
                socketManager.emitCommandAck(ack)
                // The HTTP ack needs a command id, so commands without one are acknowledged on the
                // socket only.
                if (commandId.isNotEmpty()) {
                    apiClient.sendCommandAck(
                        commandId = commandId,
                        status = result.status,
                        details = JSONObject(result.details),
                        screenId = screenId,
                    )
                }
            }
        } else {
            Log.w(TAG, "Invalid command payload: $json")
        }
    }

    /**
     * The action defaults to "paired"; actions other than "paired" and "deleted" are ignored.
     */
    private fun handleScreenBinding(json: JSONObject) {
        val incomingScreenId = json.optString("screenId", "")
        val action = json.optString("action", "paired")
        // Stays null when the field is missing, and updateScreenId then keeps the stored venue
        // type.
        val venueType = json.optString("venueType", null)

        if (action == "paired") {
            // An empty id or the same id as now is a no-op, so repeated pair notices do not
            // rewrite preferences.
            if (incomingScreenId.isNotEmpty() && incomingScreenId != screenId) {
                Log.i(TAG, "[screen_binding] Screen paired: $screenId -> $incomingScreenId")
                updateScreenId(incomingScreenId, venueType)
            }
        } else if (action == "deleted") {
            Log.i(TAG, "[screen_binding] Screen deleted, clearing screenId")
            // Clears memory and the stored screen_id, but leaves venue_type and device_token as
            // they are.
            screenId = null
            prefs.edit().remove("screen_id").apply()
        }
    }

    private fun startForegroundNotification() {
        // Tapping the notification opens MainActivity; FLAG_IMMUTABLE is required for
        // PendingIntents on Android 12 and later.
        val pendingIntent = PendingIntent.getActivity(
            this, 0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )

        val notification = NotificationCompat.Builder(this, "trillboard_agent")
            .setContentTitle(getString(R.string.app_name))
            .setContentText("Connected to Torlatia")
            .setSmallIcon(android.R.drawable.stat_sys_data_bluetooth)
            .setContentIntent(pendingIntent)
            .setOngoing(true)
            .build()

        // Uses the application-wide notification id, so this notification replaces any other
        // posted with that id.
        startForeground(
            TrillboardAgentApplication.FOREGROUND_NOTIFICATION_ID,
            notification,
        )
    }

    /**
     * Returns true only when the server returned a non-blank device token; false when the gate
     * skipped the call or the response was null or carried no token.
     */
    private suspend fun resolveScreenId(force: Boolean = false): Boolean {
        val storedToken = prefs.getString("device_token", null)
        // The recovery gate decides from current screen id, stored token and force whether a
        // server call is needed at all.
        if (!CapabilityAuthRecovery.shouldResolveBinding(screenId, storedToken, force)) {
            return false
        }

        // A forced call asks ApiClient not to prefer its cached token.
        val response = apiClient.fetchScreenResolution(
            deviceIdentifier = fingerprint,
            retryAfterRegistration = true,
            preferCachedToken = !force,
        )
        // Id and venue type are applied before the token, and updateDeviceToken ignores a blank
        // token.
        if (response != null) {
            updateScreenId(response.screenId, response.venueType)
            updateDeviceToken(response.deviceToken)
        }
        return !response?.deviceToken.isNullOrBlank()
    }

    /**
     * Reads the rejection reason from a capability response and, when the gate allows, runs a
     * forced token refresh in the background.
     */
    internal fun handleCapabilityAuthResponse(response: JSONObject) {
        val reason = response
            .optString("capabilityWriteRejectedReason", "")
            .trim()
        // An empty or unrecognised reason is decided by shouldRefresh; when it says no, nothing is
        // launched.
        if (!capabilityAuthRecovery.shouldRefresh(reason)) return

        Log.w(TAG, "[auth] Capability write rejected ($reason); refreshing device token")
        serviceScope.launch {
            try {
                // Forced, so it bypasses the cached token and always reaches the server unless the
                // gate blocks it.
                val refreshed = resolveScreenId(force = true)
                Log.i(
                    TAG,
                    if (refreshed) {
                        "[auth] Device token refreshed; awaiting capability acceptance"
                    } else {
                        "[auth] Device token refresh returned no token"
                    },
                )
            } catch (e: Exception) {
                Log.w(TAG, "[auth] Device token refresh failed", e)
            } finally {
                // Runs on success, empty result and exception alike, so the recovery gate is
                // always told the attempt ended.
                capabilityAuthRecovery.onRefreshCompleted()
            }
        }
    }

    /**
     * Updates memory first, then persists the id with apply(), which writes asynchronously.
     */
    internal fun updateScreenId(id: String, venueType: String? = null) {
        screenId = id
        prefs.edit().putString("screen_id", id).apply()
        // A null venueType keeps the stored value; when neither exists nothing is written.
        val resolvedVenueType = venueType ?: prefs.getString(PREF_VENUE_TYPE, null)
        if (resolvedVenueType != null) {
            prefs.edit().putString(PREF_VENUE_TYPE, resolvedVenueType).apply()
        }
    }

    /**
     * Persists a new device token and reconnects the socket so it authenticates with that token.
     */
    private fun updateDeviceToken(token: String?) {
        if (token.isNullOrBlank()) return
        val currentToken = prefs.getString("device_token", null)
        // Unchanged tokens skip the reconnect, avoiding needless socket churn on every resolution.
        if (currentToken == token) return

        prefs.edit().putString("device_token", token).apply()
        // Disconnects before connecting so only one connection is open with the new token.
        socketManager.disconnect()
        connectSocket()
    }

    /**
     * Assembles one heartbeat; collectors that can fail are wrapped so their failure becomes a
     * null or zero field rather than an exception from this method.
     */
    internal suspend fun buildHeartbeatPayload(): HeartbeatPayload {
        // Refreshes the binding first, so screenId below reflects any server change.
        resolveScreenId()
        val dm = resources.displayMetrics
        val runtime = Runtime.getRuntime()
        val memInfo = android.app.ActivityManager.MemoryInfo()
        (getSystemService(Context.ACTIVITY_SERVICE) as android.app.ActivityManager)
            .getMemoryInfo(memInfo)

        val crashCount = prefs.getInt("renderer_crash_count", 0)
        val lastCrashTime = prefs.getLong("last_crash_time", 0L)

        val cameraStatus = detectCameraStatus()
        val microphoneAvailable = detectMicrophoneAvailable()
        val cameraPermissionGranted = hasPermission(Manifest.permission.CAMERA)
        val microphonePermissionGranted = hasPermission(Manifest.permission.RECORD_AUDIO)
        // Permission is only required for hardware that exists; a device without a camera never
        // reports the camera permission as required.
        val edgeAiCameraPermissionRequired = cameraStatus.available && !cameraPermissionGranted
        val edgeAiMicrophonePermissionRequired = microphoneAvailable && !microphonePermissionGranted
        // Hardware presence alone; this same value is reported as both edgeAiAutoActivated and
        // edgeAiHardwarePresent.
        val edgeAiAutoActive = cameraStatus.available || microphoneAvailable
        val edgeAiPermissionsReady = !edgeAiCameraPermissionRequired && !edgeAiMicrophonePermissionRequired
        // Snapshot of remote-management availability used both in metrics and in the capability
        // payload.
        val remoteSnapshot = RemoteManagementAvailability.snapshot(this)
        val signageMeasurementEnabled = SignageMeasurementPolicy.isTargetModel(Build.MODEL)
        val blackoutState = powerController.currentBlackoutState()
        val powerState = powerController.getPowerState()
        val displayOn = powerController.isDisplayOn()
        // Collection eligibility depends on model, display, power and blackout state, and gates
        // the WiFi scan and signage measurement below.
        val signageEligible = SignageMeasurementPolicy.shouldCollect(
            Build.MODEL,
            displayOn,
            powerState,
            blackoutState,
        )

        Log.d(
            TAG,
            "Edge AI auto state: active=$edgeAiAutoActive, hardware=$edgeAiAutoActive, " +
                "permissionsReady=$edgeAiPermissionsReady, cameraType=${cameraStatus.type}, cameraCount=${cameraStatus.count}, " +
                "microphone=$microphoneAvailable",
        )
        // May broadcast a prompt, limited by the cooldown; the heartbeat continues either way.
        maybePromptEdgeAiPermissions(
            needsCamera = edgeAiCameraPermissionRequired,
            needsMicrophone = edgeAiMicrophonePermissionRequired,
        )

        // Memory figures are integer MB: e.g. availMem 3_221_225_472 bytes / 1_048_576 = 3072.
        // Uptime is whole seconds. The health sampler's map is appended, and on a duplicate key
        // its value wins.
        val metrics = mapOf(
            "screenWidth" to dm.widthPixels,
            "screenHeight" to dm.heightPixels,
            "densityDpi" to dm.densityDpi,
            "manufacturer" to Build.MANUFACTURER,
            "model" to Build.MODEL,
            "board" to Build.BOARD,
            "hardware" to Build.HARDWARE,
            "os" to "Android ${Build.VERSION.RELEASE}",
            "sdkInt" to Build.VERSION.SDK_INT,
            "uptimeSeconds" to android.os.SystemClock.elapsedRealtime() / 1000,
            "timestamp" to System.currentTimeMillis(),
            "blackout" to blackoutState,
            "powerState" to powerState,
            "displayOn" to displayOn,
            "deviceType" to "fire-tv",
            "agentType" to "fire-tv-agent",
            "agentVersion" to BuildConfig.VERSION_NAME,
            "signageMeasurementEnabled" to signageMeasurementEnabled,
            "signageMeasurementProfile" to if (signageMeasurementEnabled) {
                "ble-native-v1"
            } else {
                // The measurement profile is null when the model is not a signage target.
                null
            },
            "javaHeapUsedMb" to ((runtime.totalMemory() - runtime.freeMemory()) / (1024 * 1024)),
            "javaHeapMaxMb" to (runtime.maxMemory() / (1024 * 1024)),
            "systemAvailableMemMb" to (memInfo.availMem / (1024 * 1024)),
            "systemTotalMemMb" to (memInfo.totalMem / (1024 * 1024)),
            "systemLowMemory" to memInfo.lowMemory,
            "lastCrashTime" to if (lastCrashTime > 0) lastCrashTime else null,
            "webViewRendererCrashCount" to crashCount,
            "webViewWatchdogRecoveries" to prefs.getInt("renderer_watchdog_recoveries", 0),
            "webViewWatchdogLastOutcome" to prefs.getString("renderer_watchdog_last_outcome", null),
            "webViewWatchdogLastTime" to prefs.getLong("renderer_watchdog_last_time", 0L),
            "edgeAiAutoActivated" to edgeAiAutoActive,
            "edgeAiHardwarePresent" to edgeAiAutoActive,
            "edgeAiPermissionsReady" to edgeAiPermissionsReady,
            "edgeAiCameraPermissionGranted" to cameraPermissionGranted,
            "edgeAiMicrophonePermissionGranted" to microphonePermissionGranted,
            "amazonRemoteManagement" to remoteSnapshot.toMap(),
        ) + DeviceHealthSampler(this)()

        // Device-owner status gates display control, diagnostics and hardware inventory
        // capabilities.
        val kioskLockManager = KioskLockManager(
            this,
            ComponentName(this, DeviceAdminReceiver::class.java),
        )
        val deviceOwner = kioskLockManager.isDeviceOwner()
        val baseCapabilityPayload = powerController.capabilitySnapshot()
        val managementCapabilities = DeviceCapabilityPayload.ManagementCapabilities(
            screenConfig = true,
            displayControl = deviceOwner,
            screenshotCapture = true,
            commandAckRelay = true,
            telemetryTransport = true,
            leDeviceDiagnostics = deviceOwner,
            fullHardwareInventoryWarranty = deviceOwner,
        )
        // Any discovery error is reported as 0 nodes.
        val wifiCsiNodeCount = try {
            CsiNodeDiscovery.getNodeCount()
        } catch (_: Exception) {
            0
        }
        // With 0 nodes, supported is false and the chipset string is "none"; any positive count
        // reports supported with the fixed chipset string.
        val wifiCsiCapability = DeviceCapabilityPayload.WifiCsiSensing(
            supported = wifiCsiNodeCount > 0,
            nodeCount = wifiCsiNodeCount,
            chipset = if (wifiCsiNodeCount > 0) "esp32-s3" else "none",
        )
        // Starts from the power controller's snapshot and overrides sensing, management, device
        // owner, CSI, type and version fields.
        val capabilityPayload = baseCapabilityPayload.copy(
            audienceSensing = DeviceCapabilityPayload.AudienceSensing(
                camera = cameraStatus.available,
                cameraType = cameraStatus.type,
                cameraCount = cameraStatus.count,
                microphone = microphoneAvailable,
                edgeAiMode = when {
                    // No camera and no microphone gives NONE.
                    !edgeAiAutoActive -> "NONE"
                    // Hardware present with every needed permission gives AUTO_ACTIVE; e.g. camera
                    // present, microphone absent and camera denied gives AUTO_PENDING_PERMISSION.
                    edgeAiPermissionsReady -> "AUTO_ACTIVE"
                    else -> "AUTO_PENDING_PERMISSION"
                },
            ),
            amazonRemoteManagement = DeviceCapabilityPayload.AmazonRemoteManagement(
                serviceAvailable = remoteSnapshot.serviceAvailable,
                permissionDeclared = remoteSnapshot.permissionDeclared,
                permissionGranted = remoteSnapshot.permissionGranted,
                apiVersion = remoteSnapshot.apiVersion,
                servicePackage = remoteSnapshot.servicePackage,
                serviceClass = remoteSnapshot.serviceClass,
                supportedFeatures = remoteSnapshot.supportedFeatures,
                supportedCommands = remoteSnapshot.supportedCommands,
                amazonDsn = remoteSnapshot.amazonDsn,
                networkControlVersion = remoteSnapshot.networkControlVersion,
                wifiCredentialKey = remoteSnapshot.wifiCredentialKey,
            ),
            managementCapabilities = managementCapabilities,
            deviceOwner = deviceOwner,
            wifiCsiSensing = wifiCsiCapability,
            deviceType = "fire-tv",
            agentVersion = BuildConfig.VERSION_NAME,
        )
        // Advertising id and WiFi signal hashes become null on any collector error.
        val advertisingId = try {
            com.torlatia.ctv.core.identity.AdvertisingIdCollector.collectIdentity(this)
        } catch (_: Exception) { null }
        val wifiSignal = try {
            WiFiSignalCollector.collect(this)
        } catch (_: Exception) { null }
        // Collect the WiFi scan and the signage measurement (BLE + native sensors)
        // for this heartbeat, gated by signage eligibility.
        val (wifiScan, signageMeasurement) = coroutineScope {
            try {
                // The collector runs in this coroutineScope, so any child work it launches
                // finishes before the pair is returned.
                HeartbeatPartsCollector(this@DeviceAgentService, signageEligible)(this)
            } catch (e: Exception) {
                // Any failure drops both the WiFi scan and the signage measurement for this
                // heartbeat.
                Pair(null, null)
            }
        }
        // Only BLE skip reasons are recorded, under the "ble" key.
        signageMeasurement?.ble?.skipReason?.let { skipReasonAggregator.record("ble", it) }
        if (signageMeasurement != null) {
            val model = SignageMeasurementPolicy.normalizedModel(Build.MODEL)
            // Missing BLE data logs as 0 devices and 0 ms.
            val bleCount = signageMeasurement.ble?.deviceCount ?: 0
            val scanDurationMs = signageMeasurement.ble?.scanDurationMs ?: 0L
            val hasLight = signageMeasurement.nativeSensors?.ambientLightLux != null
            val hasBaro = signageMeasurement.nativeSensors?.barometerPressureHpa != null
            Log.i(
                TAG,
                "Signage measurement collected: model=$model, bleDevices=$bleCount, " +
                    "scanDurationMs=$scanDurationMs, ambientLight=$hasLight, barometer=$hasBaro",
            )
        }
        // WiFi environment analysis; failures never block the heartbeat.
        val wifiEnvironment = try {
            // Receives a possibly null scan when collection failed or was not eligible.
            com.torlatia.ctv.core.identity.WifiEnvironmentAnalyzer.analyze(this, wifiScan)
        } catch (e: Exception) {
            Log.w(TAG, "WiFi environment analysis failed (non-blocking): ${e.message}")
            null
        }

        // Aggregate received WiFi CSI frames into a snapshot.
        // Wrapped in try-catch so CSI failure never blocks the heartbeat.
        val csiSnapshot = try {
            // Snapshot of the frames added by the callback registered in startCsiSensing.
            com.torlatia.ctv.core.sensing.CsiAggregator.aggregate()
        } catch (e: Exception) {
            Log.w(TAG, "CSI aggregation failed (non-blocking): ${e.message}")
            null
        }

        // Node count from mDNS discovery.
        val csiNodeCount = try {
            val count = CsiNodeDiscovery.getNodeCount()
            // Unlike the capability block, zero nodes or a discovery error reports null here; the
            // two counts come from separate calls and can differ.
            if (count > 0) count else null
        } catch (_: Exception) { null }

        // Draining the skip-reason aggregator happens here, so reasons are cleared only when a
        // payload is actually built.
        return HeartbeatPayload(
            fingerprint = fingerprint,
            screenId = screenId,
            status = "active",
            metrics = metrics,
            deviceCapabilities = capabilityPayload,
            advertisingId = advertisingId,
            bssidHash = wifiSignal?.bssidHash,
            ssidHash = wifiSignal?.ssidHash,
            gatewayIpHash = wifiSignal?.gatewayIpHash,
            wifiEnvironment = wifiEnvironment,
            bleDevices = signageMeasurement?.ble?.devices,
            bleDeviceCount = signageMeasurement?.ble?.deviceCount,
            ambientLightLux = signageMeasurement?.nativeSensors?.ambientLightLux,
            barometerPressureHpa = signageMeasurement?.nativeSensors?.barometerPressureHpa,
            nativeSensors = signageMeasurement?.nativeSensors,
            wifiCsiFrames = csiSnapshot,
            wifiCsiNodeCount = csiNodeCount,
            batchedSkipReasons = skipReasonAggregator.snapshotAndReset(),
        )
    }

    /**
     * Runtime permission check against this service's context.
     */
    private fun hasPermission(permission: String): Boolean {
        return ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * Sends at most one permission prompt broadcast per cooldown window, and only when a
     * permission is missing.
     */
    private fun maybePromptEdgeAiPermissions(
        needsCamera: Boolean,
        needsMicrophone: Boolean,
    ) {
        if (!needsCamera && !needsMicrophone) return
        val now = SystemClock.elapsedRealtime()
        // Uses elapsedRealtime, which wall-clock changes do not affect. E.g. a prompt at 700_000
        // ms allows the next at 1_300_000 ms; since the field starts at 0, nothing is sent before
        // 600_000 ms of uptime.
        if (now - lastEdgeAiPermissionPromptMs < EDGE_AI_PERMISSION_PROMPT_COOLDOWN_MS) return
        // Stamped before broadcasting, so a failed send still starts the cooldown.
        lastEdgeAiPermissionPromptMs = now

        Log.i(
            TAG,
            "Edge AI hardware detected without required permissions " +
                "(camera=$needsCamera, mic=$needsMicrophone); broadcasting INTENT_EDGE_AI_PERMISSION_PROMPT",
        )
        // Receivers get which permissions are missing as two boolean extras.
        localBroadcastManager.sendBroadcast(
            Intent("com.torlatia.ctv.EDGE_AI_PERMISSION_PROMPT")
                .putExtra("needsCamera", needsCamera)
                .putExtra("needsMicrophone", needsMicrophone),
        )
    }

    /**
     * True when a microphone-type input device is attached or the system declares the microphone
     * feature.
     */
    private fun detectMicrophoneAvailable(): Boolean {
        return try {
            val audioManager = getSystemService(Context.AUDIO_SERVICE) as? AudioManager
            // A null AudioManager yields null, which == true turns into false, leaving only the
            // feature flag.
            val hasInputDevice = audioManager
                ?.getDevices(AudioManager.GET_DEVICES_INPUTS)
                ?.any { device ->
                    device.type == AudioDeviceInfo.TYPE_BUILTIN_MIC ||
                        device.type == AudioDeviceInfo.TYPE_USB_DEVICE ||
                        device.type == AudioDeviceInfo.TYPE_USB_HEADSET ||
                        device.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO ||
                        device.type == AudioDeviceInfo.TYPE_WIRED_HEADSET
                } == true
            hasInputDevice || packageManager.hasSystemFeature(PackageManager.FEATURE_MICROPHONE)
        } catch (error: Exception) {
            Log.w(TAG, "Microphone detection failed, falling back to feature flags", error)
            // On error only the declared microphone feature decides.
            packageManager.hasSystemFeature(PackageManager.FEATURE_MICROPHONE)
        }
    }

    /**
     * Prefers the camera2 list; falls back to package features when the manager is null or
     * querying throws.
     */
    private fun detectCameraStatus(): CameraStatus {
        try {
            val cameraManager = getSystemService(Context.CAMERA_SERVICE) as? CameraManager
            if (cameraManager != null) {
                val cameraIds = cameraManager.cameraIdList
                // An empty camera list returns none directly, without consulting feature flags.
                if (cameraIds.isEmpty()) {
                    return CameraStatus(false, "none", 0)
                }
                // Any externally facing lens marks the type "usb"; a camera whose characteristics
                // cannot be read counts as not external.
                val hasExternal = cameraIds.any { cameraId ->
                    try {
                        val facing = cameraManager.getCameraCharacteristics(cameraId)
                            .get(CameraCharacteristics.LENS_FACING)
                        facing == CameraCharacteristics.LENS_FACING_EXTERNAL
                    } catch (_: Exception) {
                        false
                    }
                }
                // Count is the number of listed camera ids, e.g. two ids give 2.
                return CameraStatus(
                    available = true,
                    type = if (hasExternal) "usb" else "internal",
                    count = cameraIds.size,
                )
            }
        } catch (error: Exception) {
            Log.w(TAG, "Camera detection failed, falling back to feature flags", error)
        }
        // Fallback path: either camera feature counts as one internal camera, whatever the real
        // number.
        val hasAnyPackageCamera = packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY) ||
            packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA)
        return if (hasAnyPackageCamera) {
            CameraStatus(true, "internal", 1)
        } else {
            CameraStatus(false, "none", 0)
        }
    }

    /**
     * Camera result carried into logs and the audience-sensing payload.
     */
    private data class CameraStatus(
        val available: Boolean,
        val type: String,
        val count: Int,
    )

    /**
     * Intervals and keys shared by this service's loops and preferences.
     */
    companion object {
        private const val TAG = "DeviceAgentService"
        private const val PREF_VENUE_TYPE = "venue_type"
        /**
         * 6 h × 3_600_000 ms = 21_600_000 ms.
         */
        private const val MAINTENANCE_INTERVAL_MS = 21_600_000L // 6 hours
        /**
         * Activity liveness is checked every 15 seconds.
         */
        private const val ACTIVITY_CHECK_INTERVAL_MS = 15_000L

        /**
         * 10 × 60 × 1000 = 600_000 ms between permission prompts.
         */
        private const val EDGE_AI_PERMISSION_PROMPT_COOLDOWN_MS = 10 * 60 * 1000L // 10 minutes
    }
}
