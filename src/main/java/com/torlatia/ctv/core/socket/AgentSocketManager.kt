/*
 * Keeps at most one Socket.IO client. connect tears down the previous client, builds a new one
 * with auth and registers every handler. Only then does it store the client in socket and connect.
 * connect and disconnect share the object's lock, while emitCommandAck reads the volatile field
 * once without it. Each handler captures the listener passed to its own connect call.
 */
package com.torlatia.ctv.core.socket

import android.util.Log
import com.torlatia.ctv.core.AgentConfig
import io.socket.client.IO
import io.socket.client.Socket
import org.json.JSONObject

/**
 * The agent's Socket.IO connection to [AgentConfig.socketUrl]. The device joins under its screen
 * id (or fingerprint) with its token in the handshake's auth; the server's events are handed to a
 * [Listener], and command acks go back on `deviceCommandAck`. The client reconnects by itself
 * until [disconnect].
 */
class AgentSocketManager(private val config: AgentConfig) {

    /** Callbacks run on the socket's event thread. */
    interface Listener {
        fun onConnect(socketId: String?) {}
        fun onDisconnect() {}
        fun onError(args: Array<Any>) {}
        fun onPrivateMessage(payload: JSONObject) {}
        fun onDeviceCommand(payload: JSONObject) {}
        fun onPolicyPush(payload: JSONObject) {}
        fun onRemoteStart(payload: JSONObject) {}
        fun onRemoteEnd(payload: JSONObject) {}
        fun onRemoteSignal(payload: JSONObject) {}
        fun onRemoteInput(payload: JSONObject) {}
        fun onScreenBinding(payload: JSONObject) {}
    }

    @Volatile
    private var socket: Socket? = null

    /** Opens a new connection, closing the one before. A bad URL is reported to [Listener.onError]. */
    @Synchronized
    fun connect(screenId: String, listener: Listener, deviceToken: String?) {
        // Disconnecting first means two clients are not left running under this manager.
        disconnect()
        val options = IO.Options().apply {
            // forceNew gives this client its own Manager instead of one cached for the same URL,
            // so the new auth is used.
            forceNew = true
            auth = buildMap {
                put("screenId", screenId)
                // A null or blank token leaves the deviceToken key out of the auth entirely.
                if (!deviceToken.isNullOrBlank()) put("deviceToken", deviceToken)
            }
        }
        val socket = try {
            IO.socket(config.socketUrl, options)
        } catch (e: Exception) {
            Log.w(TAG, "Invalid socket URL ${config.socketUrl}", e)
            listener.onError(arrayOf(e))
            return
        }
        // socket.id() is read inside the connect event, once the handshake has assigned it.
        socket.on(Socket.EVENT_CONNECT) { listener.onConnect(socket.id()) }
        socket.on(Socket.EVENT_DISCONNECT) { listener.onDisconnect() }
        socket.on(Socket.EVENT_CONNECT_ERROR) { args -> listener.onError(args) }
        // All custom events share one handler shape. Only the first argument is used, and anything
        // other than a JSONObject is logged and dropped.
        mapOf<String, (JSONObject) -> Unit>(
            PRIVATE_MESSAGE_EVENT to listener::onPrivateMessage,
            DEVICE_COMMAND_EVENT to listener::onDeviceCommand,
            "policyPush" to listener::onPolicyPush,
            "remoteStart" to listener::onRemoteStart,
            "remoteEnd" to listener::onRemoteEnd,
            "remoteSignal" to listener::onRemoteSignal,
            "remoteInput" to listener::onRemoteInput,
            "screenBinding" to listener::onScreenBinding,
        ).forEach { (event, handler) ->
            socket.on(event) { args ->
                val payload = args.firstOrNull() as? JSONObject
                if (payload != null) handler(payload) else Log.w(TAG, "Ignoring $event without a JSON object")
            }
        }
        // Stored before connect() so that an ack emitted while connecting finds a socket to buffer
        // on.
        this.socket = socket
        socket.connect()
    }

    @Synchronized
    fun disconnect() {
        // An explicit disconnect also stops the client's automatic reconnection.
        socket?.disconnect()
        socket = null
    }

    /** Sends a command's outcome; buffered by the client until the socket is connected. */
    fun emitCommandAck(ack: JSONObject) {
        // Read once into a local so that a concurrent disconnect cannot null it between the check
        // and emit.
        val current = socket
        if (current == null) {
            Log.w(TAG, "No socket for command ack ${ack.optString("commandId")}")
            return
        }
        current.emit(DEVICE_COMMAND_ACK_EVENT, ack)
    }

    companion object {
        private const val TAG = "AgentSocketManager"

        /** Event names as the Fire agent's AgentConfig declares them. */
        private const val PRIVATE_MESSAGE_EVENT = "privateMessage"
        private const val DEVICE_COMMAND_EVENT = "deviceCommand"
        private const val DEVICE_COMMAND_ACK_EVENT = "deviceCommandAck"
    }
}
