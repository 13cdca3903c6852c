/*
 * Owns one UDP socket and one IO coroutine that loops on blocking receives. Each datagram is
 * decoded as ASCII, parsed, and every valid frame is passed to all callbacks in registration
 * order. start and stop pair through socket: a non-null socket means the loop runs. Callbacks run
 * on the receive coroutine's thread, so a slow one delays the next receive. They can be added at
 * any time because the list is copy-on-write.
 */
package com.torlatia.ctv.core.sensing

import android.util.Log
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.math.hypot
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Receives CSI reports that ESP32 sensing nodes send over UDP, one ESP-IDF line per datagram:
 * `CSI_DATA,<seq>,<mac>,<rssi>,...,"[<imag>,<real>,...]"`, and hands each parsed frame to the
 * callbacks.
 */
class CsiUdpListener(private val port: Int = DEFAULT_PORT) {
    companion object {
        const val DEFAULT_PORT = 5005
        private const val TAG = "CsiUdpListener"
        /**
         * A longer datagram is cut to this many bytes by the receive.
         */
        private const val MAX_DATAGRAM_BYTES = 4096

        /**
         * Null for anything but a CSI_DATA line with a MAC, an RSSI and at least one I/Q pair.
         */
        private fun parse(line: String, nodeAddress: String, receivedAtMs: Long): CsiFrame? {
            val text = line.trim()
            if (!text.startsWith("CSI_DATA")) return null
            val open = text.indexOf('[')
            val close = text.lastIndexOf(']')
            if (open < 0 || close < open) return null
            // Only the text before '[' is split, so commas inside the I/Q list cannot shift the
            // header fields. Index 2 is the MAC and index 3 the RSSI.
            val fields = text.substring(0, open).split(',')
            val mac = fields.getOrNull(2)?.trim()?.takeIf { it.isNotEmpty() } ?: return null
            val rssi = fields.getOrNull(3)?.trim()?.toIntOrNull() ?: return null
            // Tokens that are not integers are skipped rather than rejecting the frame.
            val raw = text.substring(open + 1, close).split(',').mapNotNull { it.trim().toIntOrNull() }
            if (raw.size < 2) return null
            // Values are taken in pairs, and an odd trailing value is dropped. For [3,4,6,8] the
            // amplitudes are 5 and 10; hypot gives the same result whichever order imag and real
            // come in.
            val amplitudes = FloatArray(raw.size / 2) { i ->
                hypot(raw[2 * i].toFloat(), raw[2 * i + 1].toFloat())
            }
            // The lowercase MAC makes the aggregator's per-MAC key the same whatever case the
            // sender uses.
            return CsiFrame(nodeAddress, mac.lowercase(), rssi, amplitudes, receivedAtMs)
        }
    }

    private val callbacks = CopyOnWriteArrayList<(CsiFrame) -> Unit>()

    @Volatile
    private var socket: DatagramSocket? = null
    private var receiveJob: Job? = null

    fun addCallback(callback: (CsiFrame) -> Unit) {
        callbacks += callback
    }

    /**
     * Binds the port at once, so a port in use throws here, then receives on [scope] until
     * [stop]. A second call while running does nothing.
     */
    @Synchronized
    fun start(scope: CoroutineScope) {
        if (socket != null) return
        val boundSocket = DatagramSocket(port)
        socket = boundSocket
        receiveJob = scope.launch(Dispatchers.IO) {
            // One buffer is reused for every packet, since each line is copied into a String
            // before the next receive overwrites it.
            val buffer = ByteArray(MAX_DATAGRAM_BYTES)
            while (isActive && !boundSocket.isClosed) {
                val packet = DatagramPacket(buffer, buffer.size)
                try {
                    boundSocket.receive(packet)
                } catch (e: Exception) {
                    // Closing the socket in stop() ends the blocked receive with an exception.
                    if (!boundSocket.isClosed) Log.w(TAG, "CSI receive failed: ${e.message}")
                    continue
                }
                val frame = parse(
                    String(packet.data, 0, packet.length, Charsets.US_ASCII),
                    packet.address.hostAddress ?: "",
                    System.currentTimeMillis(),
                ) ?: continue
                callbacks.forEach { it(frame) }
            }
        }
    }

    @Synchronized
    fun stop() {
        // Closing the socket first unblocks receive, which cancelling the job alone would not
        // interrupt. The loop then sees isClosed and ends.
        socket?.close()
        socket = null
        receiveJob?.cancel()
        receiveJob = null
    }
}
