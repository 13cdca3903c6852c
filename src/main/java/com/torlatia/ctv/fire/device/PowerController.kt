package com.torlatia.ctv.fire.device

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.hardware.display.DisplayManager
import android.media.AudioManager
import android.os.Build
import android.util.Log
import android.view.Display
import android.view.KeyEvent
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.torlatia.ctv.core.models.DeviceCapabilityPayload

class PowerController(private val context: Context) {

    private val audioManager: AudioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    private val displayManager: DisplayManager = context.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager
    private val broadcastManager = LocalBroadcastManager.getInstance(context)
    private val volumeFixed by lazy { audioManager.isVolumeFixed }

    private var blackoutEnabled = false
    /**
     * Cached on first call. playbackClient is only assigned during init, so the cached value
     * cannot go stale.
     */
    private var cecSupported: Boolean? = null

    // HDMI-CEC components (stored as Any? since HdmiControlManager is hidden API)
    private var hdmiControlManager: Any? = null
    private var playbackClient: Any? = null

    companion object {
        private const val TAG = "PowerController"
        private const val HDMI_CONTROL_SERVICE = "hdmi_control"
    }

    init {
        initHdmiControlManager()
    }

    /**
     * Initialize HDMI-CEC control manager for TV power control.
     * Uses reflection because HdmiControlManager is a hidden API.
     */
    @SuppressLint("PrivateApi")
    private fun initHdmiControlManager() {
        try {
            // Get HdmiControlManager via system service
            hdmiControlManager = context.getSystemService(HDMI_CONTROL_SERVICE)

            if (hdmiControlManager != null) {
                Log.d(TAG, "HdmiControlManager obtained successfully")

                // Get the playback client for power control
                // HdmiControlManager.getPlaybackClient()
                val getPlaybackClientMethod = hdmiControlManager!!.javaClass.getMethod("getPlaybackClient")
                playbackClient = getPlaybackClientMethod.invoke(hdmiControlManager)

                Log.d(TAG, "PlaybackClient: ${if (playbackClient != null) "available" else "null"}")
            }
        } catch (e: Exception) {
            Log.d(TAG, "HDMI-CEC not available on this device: ${e.message}")
            hdmiControlManager = null
            playbackClient = null
        }
    }

    /**
     * Power on the connected TV via HDMI-CEC.
     * Uses HdmiPlaybackClient.sendKeyEvent() with KEYCODE_WAKEUP.
     */
    fun powerOn(): Boolean {
        // Without CEC this only shows or hides the overlay and still reports success. The TV's
        // real power state is untouched.
        return if (supportsCec()) {
            sendPlaybackKey(KeyEvent.KEYCODE_WAKEUP)
        } else {
            // Fallback: turn off blackout overlay
            setBlackout(false)
            true
        }
    }

    /**
     * Power off the connected TV via HDMI-CEC.
     * Uses HdmiPlaybackClient.sendKeyEvent() with KEYCODE_SLEEP.
     */
    fun powerOff(): Boolean {
        return if (supportsCec()) {
            sendPlaybackKey(KeyEvent.KEYCODE_SLEEP)
        } else {
            // Fallback: show blackout overlay
            setBlackout(true)
            true
        }
    }

    /**
     * Toggle TV power via HDMI-CEC by sending KEYCODE_POWER.
     */
    fun togglePower(): Boolean {
        return if (supportsCec()) {
            sendPlaybackKey(KeyEvent.KEYCODE_POWER)
        } else {
            // Toggle blackout state
            setBlackout(!blackoutEnabled)
            true
        }
    }

    /**
     * Check if HDMI-CEC is supported on this device.
     */
    fun supportsCec(): Boolean {
        if (cecSupported == null) {
            cecSupported = playbackClient != null
        }
        return cecSupported ?: false
    }

    fun supportsInputSwitching(): Boolean {
        // Input switching needs API 33 or later as well as a CEC playback client.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && supportsCec()
    }

    fun supportsVolumeControl(): Boolean = !volumeFixed

    /**
     * Set blackout overlay state.
     * When enabled, shows a black overlay that hides content without pausing video.
     */
    fun setBlackout(enabled: Boolean) {
        blackoutEnabled = enabled
        // A local broadcast reaches only receivers registered in this process.
        broadcastManager.sendBroadcast(
            Intent("com.torlatia.ctv.fire.BLACKOUT_OVERLAY").putExtra("enabled", enabled)
        )
    }

    /**
     * Select input source via HDMI-CEC.
     * Uses the input control manager's selectInput() to switch to a specific HDMI input.
     *
     * @param source The input source display name or null for first available input
     * @return true if input selection was requested successfully
     */
    fun selectInput(source: String?): Boolean {
        if (!supportsInputSwitching()) {
            return false
        }

        return try {
            // Get InputControlManager from HdmiControlManager
            val getInputControlManagerMethod = hdmiControlManager?.javaClass?.getMethod("getInputControlManager")
            val inputControlManager = getInputControlManagerMethod?.invoke(hdmiControlManager) ?: return false

            // Get list of available inputs
            val getInputDevicesMethod = inputControlManager.javaClass.getMethod("getInputDevices")
            // A result that is not a List is treated as no inputs, and selection fails.
            val inputDevices = getInputDevicesMethod.invoke(inputControlManager) as? List<*> ?: return false

            // Find target device
            val targetDevice = if (source != null) {
                inputDevices.firstOrNull { device ->
                    try {
                        val getHdmiDeviceInfoMethod = device?.javaClass?.getMethod("getHdmiDeviceInfo")
                        val hdmiDeviceInfo = getHdmiDeviceInfoMethod?.invoke(device)
                        val getDisplayNameMethod = hdmiDeviceInfo?.javaClass?.getMethod("getDisplayName")
                        val displayName = getDisplayNameMethod?.invoke(hdmiDeviceInfo) as? String
                        // Names are matched case-insensitively. A device whose info lookup throws
                        // is skipped rather than failing the whole search.
                        displayName?.equals(source, ignoreCase = true) == true
                    } catch (e: Exception) {
                        false
                    }
                }
            } else {
                // With no source name, the first listed input is used.
                inputDevices.firstOrNull()
            } ?: return false

            // Request input selection
            val selectInputMethod = inputControlManager.javaClass.getMethod("selectInput", targetDevice.javaClass)
            // A non-Int result maps to -1 and counts as failure.
            val result = selectInputMethod.invoke(inputControlManager, targetDevice) as? Int ?: -1

            // RESULT_SUCCESS = 0
            result == 0
        } catch (e: Exception) {
            Log.w(TAG, "selectInput failed", e)
            false
        }
    }

    fun setVolume(level: Int): Boolean {
        if (!supportsVolumeControl()) {
            return false
        }
        // Negative levels are rejected. Levels above the maximum are clamped: with a max of 15, a
        // level of 40 sets 15.
        return if (level < 0) {
            false
        } else {
            val maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
            // Flags of 0 mean no system volume UI is shown.
            audioManager.setStreamVolume(
                AudioManager.STREAM_MUSIC,
                level.coerceIn(0, maxVolume),
                0
            )
            true
        }
    }

    fun toggleMute(): Boolean {
        val isMuted = audioManager.isStreamMute(AudioManager.STREAM_MUSIC)
        audioManager.adjustStreamVolume(
            AudioManager.STREAM_MUSIC,
            if (isMuted) AudioManager.ADJUST_UNMUTE else AudioManager.ADJUST_MUTE,
            0
        )
        // Returns the new mute state: true if the stream is now muted.
        return !isMuted
    }

    fun supportsMute(): Boolean {
        return true
    }

    fun supportsSoftBlackout(): Boolean {
        return true
    }

    fun capabilitySnapshot(): DeviceCapabilityPayload {
        return DeviceCapabilityPayload(
            power = DeviceCapabilityPayload.PowerControl(
                supportsCec = supportsCec(),
                supportsWakeOnLan = false,
                supportsSoftBlackout = supportsSoftBlackout(),
            ),
            input = DeviceCapabilityPayload.InputControl(
                supportsInputSwitching = supportsInputSwitching(),
                supportsSourceHealthReporting = true,
            ),
            audio = DeviceCapabilityPayload.AudioControl(
                supportsVolumeControl = supportsVolumeControl(),
                supportsMute = supportsMute(),
            ),
            sensors = DeviceCapabilityPayload.EnvironmentSensors(),
        )
    }

    /**
     * Send a key event to the HDMI-CEC playback client.
     */
    private fun sendPlaybackKey(keyCode: Int): Boolean {
        if (playbackClient == null) {
            return false
        }

        return try {
            // HdmiPlaybackClient.sendKeyEvent(int keyCode, boolean isPressed)
            val sendKeyEventMethod = playbackClient!!.javaClass.getMethod(
                "sendKeyEvent",
                Int::class.javaPrimitiveType,
                Boolean::class.javaPrimitiveType
            )

            // Send key down and key up events
            val downResult = sendKeyEventMethod.invoke(playbackClient, keyCode, true) as? Boolean ?: false
            // The key-up is sent even if the key-down failed. Success requires both calls to
            // return true, and a non-Boolean result counts as false.
            val upResult = sendKeyEventMethod.invoke(playbackClient, keyCode, false) as? Boolean ?: false

            downResult && upResult
        } catch (e: Exception) {
            Log.w(TAG, "sendPlaybackKey failed for keyCode $keyCode", e)
            false
        }
    }

    /**
     * Get current blackout state.
     */
    fun currentBlackoutState(): Boolean = blackoutEnabled

    /**
     * Check if any display is currently on.
     * Uses DisplayManager.getDisplays() to check display state.
     */
    fun isDisplayOn(): Boolean {
        return try {
            val displays = displayManager.displays
            displays.any { display ->
                display.state == Display.STATE_ON
            }
        } catch (e: Exception) {
            Log.w(TAG, "Failed to check display state: ${e.message}")
            // If the state can't be read, the display is reported as on.
            true // Assume on if we can't determine
        }
    }

    /**
     * Get the current power state of the device.
     *
     * @return "on", "off", "standby", or "unknown"
     */
    fun getPowerState(): String {
        return try {
            val display = displayManager.getDisplay(Display.DEFAULT_DISPLAY)
            // A null default display falls to "unknown". VR mode counts as on, and both suspend
            // states count as standby.
            when (display?.state) {
                Display.STATE_ON -> "on"
                Display.STATE_OFF -> "off"
                Display.STATE_DOZE, Display.STATE_DOZE_SUSPEND -> "standby"
                Display.STATE_VR -> "on"
                Display.STATE_ON_SUSPEND -> "standby"
                else -> "unknown"
            }
        } catch (e: Exception) {
            Log.w(TAG, "Failed to get power state: ${e.message}")
            "unknown"
        }
    }
}
