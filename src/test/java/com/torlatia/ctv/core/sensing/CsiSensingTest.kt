/*
 * Covers the CSI sensing path. A UDP listener parses text frames and hands each one to its
 * callbacks, the aggregator groups frames by transmitter, and mDNS discovery keeps a count of
 * advertised nodes. The aggregator and discovery are shared objects, so the test clears or stops
 * them itself.
 */
package com.torlatia.ctv.core.sensing

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class CsiSensingTest {
    @Test
    fun framesSentOverUdpAreAggregatedPerTransmitter() {
        // A scope of its own, so cancelling it afterwards stops only the listener's work.
        val scope = CoroutineScope(SupervisorJob())
        val listener = CsiUdpListener()
        // The latch counts parsed frames only. The junk line fires no callback, so the latch opens
        // after the third real frame and the aggregate below sees all three.
        val received = CountDownLatch(3)
        // The aggregator keeps frames from earlier runs until it is cleared.
        CsiAggregator.clear()
        listener.addCallback { CsiAggregator.addFrame(it) }
        listener.addCallback { received.countDown() }
        listener.start(scope)
        try {
            DatagramSocket().use { socket ->
                listOf(
                    // Amplitudes |(3,4)| = 5 and |(0,1)| = 1: mean 3, then |(6,8)| = 10 and 0: mean 5.
                    "CSI_DATA,1,AA:BB:CC:00:00:01,-40,11,1,0,0,0,0,0,0,0,0,-90,0,6,1,100,0,0,0,4,0,\"[3,4,0,1]\"",
                    "CSI_DATA,2,AA:BB:CC:00:00:01,-50,11,1,0,0,0,0,0,0,0,0,-90,0,6,1,200,0,0,0,4,0,\"[6,8,0,0]\"",
                    "not a csi report",
                    "CSI_DATA,3,AA:BB:CC:00:00:02,-60,11,1,0,0,0,0,0,0,0,0,-90,0,6,1,300,0,0,0,2,0,\"[0,2]\"",
                ).forEach { line ->
                    val bytes = line.toByteArray()
                    // The listener was started without a port, so these sends reach it on its
                    // default, 5005.
                    socket.send(DatagramPacket(bytes, bytes.size, InetAddress.getByName("127.0.0.1"), 5005))
                }
            }
            assertTrue(received.await(5, TimeUnit.SECONDS))
        } finally {
            listener.stop()
            scope.cancel()
        }

        // Node one has 2 frames, an RSSI mean of (-40 + -50) / 2 = -45.0 and an amplitude mean of
        // (3 + 5) / 2 = 4.0. Its MAC comes back lower-cased, together with the sender's address.
        val snapshot = CsiAggregator.aggregate()!!
        assertEquals(3, snapshot.frameCount)
        assertEquals(
            CsiNodeSummary("aa:bb:cc:00:00:01", "127.0.0.1", 2, -45.0, 2, 4.0, 1.0),
            snapshot.nodes[0],
        )
        // The second node's one pair (0,2) has amplitude 2.
        assertEquals(2.0, snapshot.nodes[1].meanAmplitude, 0.0)
        // aggregate drains what it summarised, so a second call has nothing and returns null.
        assertNull(CsiAggregator.aggregate())
        // stop() releases the port once the receiving thread has left its blocked receive.
        val deadline = System.currentTimeMillis() + 5_000
        // Binding the default port fails while the listener's socket is open, so the loop retries
        // every 10 ms for up to 5 s.
        while (runCatching { DatagramSocket(CsiUdpListener.DEFAULT_PORT).close() }.isFailure) {
            assertTrue(System.currentTimeMillis() < deadline)
            Thread.sleep(10)
        }
    }

    @Test
    fun discoveryCountsTheNodesMdnsAdvertises() {
        val app = RuntimeEnvironment.getApplication()
        CsiNodeDiscovery.startDiscovery(app)
        val nsd = shadowOf(app.getSystemService(Context.NSD_SERVICE) as NsdManager)
        // Discovery registers exactly one listener for the service type.
        val listener = nsd.getDiscoveryListeners(CsiNodeDiscovery.SERVICE_TYPE)!!.single()
        listOf("csi-node-1", "csi-node-2").forEach { name ->
            listener.onServiceFound(NsdServiceInfo().apply { serviceName = name })
        }
        // A lost service is removed by name, leaving one node.
        listener.onServiceLost(NsdServiceInfo().apply { serviceName = "csi-node-1" })
        assertEquals(1, CsiNodeDiscovery.getNodeCount())

        // Stopping discovery also clears the count.
        CsiNodeDiscovery.stopDiscovery()
        assertEquals(0, CsiNodeDiscovery.getNodeCount())
    }
}
