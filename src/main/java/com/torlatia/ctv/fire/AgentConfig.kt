package com.torlatia.ctv.fire

/**
 * Trillboard Agent Configuration for Fire TV (Native App)
 */
object AgentConfig {
    /**
     * Core agent configuration with Fire TV specific endpoints and storage keys
     */
    val coreConfig = com.torlatia.ctv.core.AgentConfig(
        "https://api.signage.example",
        "https://chat.signage.example",
        heartbeatEndpoint = "/openrtb/v1/heartbeat",
        sharedPrefs = "trillboard_agent_prefs",
        overlayRefreshIntent = "com.torlatia.ctv.fire.REFRESH_OVERLAY",
        overlayBlackoutIntent = "com.torlatia.ctv.fire.BLACKOUT_OVERLAY"
    )

    /**
     * These repeat the two URLs passed to coreConfig above. Change both places together, or the
     * core config and these constants will disagree.
     */
    val API_BASE_URL = "https://api.signage.example"
    val SOCKET_URL = "https://chat.signage.example"
    /**
     * 30000 ms means one heartbeat every 30 seconds.
     */
    const val HEARTBEAT_INTERVAL_MS = 30000L
    const val HEARTBEAT_PATH = "/openrtb/v1/heartbeat"

    // SharedPreferences keys
    const val SHARED_PREFS = "trillboard_agent_prefs"
    /**
     * Keys in the SHARED_PREFS file. The crash handler in TrillboardAgentApplication writes its
     * last_crash entries into the same file by literal name.
     */
    const val PREF_SCREEN_ID = "screen_id"
    const val PREF_DEVICE_TOKEN = "device_token"
    const val PREF_LAST_TELEMETRY = "last_telemetry"
    const val PREF_KIOSK_PIN = "kiosk_pin"
    const val PREF_AUTO_WAKE_ENABLED = "auto_wake_enabled"
    const val PREF_FINGERPRINT = "fingerprint"

    // Default kiosk PIN
    const val DEFAULT_KIOSK_PIN = "0000"

    // Maintenance cycle
    const val INTENT_MAINTENANCE_CYCLE = "com.torlatia.ctv.fire.MAINTENANCE_CYCLE"

    // Kiosk mode control
    const val PREF_KIOSK_MODE_ENABLED = "kiosk_mode_enabled"
    const val INTENT_KIOSK_CONTROL = "com.torlatia.ctv.fire.KIOSK_CONTROL"

    // Soft kiosk mode
    const val PREF_SOFT_KIOSK_ENABLED = "soft_kiosk_enabled"

    // Clear cache intent
    const val INTENT_CLEAR_CACHE = "com.torlatia.ctv.fire.CLEAR_CACHE"

    // Watchdog check intent
    const val INTENT_WATCHDOG_CHECK = "com.torlatia.ctv.fire.WATCHDOG_CHECK"

    // Command channel for ad-hoc device actions from the control plane.
    const val COMMAND_CHANNEL = "deviceCommand"

    // Socket.io room events
    const val PRIVATE_MESSAGE_EVENT = "privateMessage"

    // Socket.io command events between Fire TV and backend.
    const val DEVICE_COMMAND_EVENT = "deviceCommand"
    /**
     * DEVICE_COMMAND_EVENT has the same string value as COMMAND_CHANNEL, so a rename must keep the
     * two in step.
     */
    const val DEVICE_COMMAND_ACK_EVENT = "deviceCommandAck"

    // Socket command ack statuses reported back to the backend.
    const val COMMAND_ACK_STATUS_ACKED = "acked"
    /**
     * Only these two statuses are defined for deviceCommandAck replies.
     */
    const val COMMAND_ACK_STATUS_FAILED = "failed"

    // Retry delay for ad-hoc device commands.
    const val COMMAND_RETRY_MS = 5_000L

    // Overlay intents
    const val OVERLAY_INTENT_REFRESH = "com.torlatia.ctv.fire.REFRESH_OVERLAY"
    /**
     * These match the refresh and blackout actions given to coreConfig. Senders and receivers only
     * meet if the strings stay identical.
     */
    const val OVERLAY_INTENT_BLACKOUT = "com.torlatia.ctv.fire.BLACKOUT_OVERLAY"
}
