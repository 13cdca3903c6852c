/*
 * Tracks advertised sensing nodes by service name in a concurrent set. NsdManager's callbacks
 * update the set, and getNodeCount reads it without locking. startDiscovery and stopDiscovery pair
 * through discoveryListener: a non-null listener means discovery is running, and stop passes that
 * same listener back to stopServiceDiscovery. Nodes are counted by name only; no service is
 * resolved to an address here.
 */
package com.torlatia.ctv.core.sensing

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.util.Log
import java.util.concurrent.ConcurrentHashMap

/**
 * Finds CSI sensing nodes on the local network by mDNS (DNS-SD) through Android's NsdManager and
 * keeps the set of nodes currently advertised.
 */
object CsiNodeDiscovery {
    const val SERVICE_TYPE = "_csi._udp."
    private const val TAG = "CsiNodeDiscovery"

    private val nodes = ConcurrentHashMap.newKeySet<String>()
    private var nsdManager: NsdManager? = null
    private var discoveryListener: NsdManager.DiscoveryListener? = null

    /** Does nothing while a discovery is already running. */
    @Synchronized
    fun startDiscovery(context: Context) {
        if (discoveryListener != null) return
        // Taking the application context keeps this long-lived object from holding on to the
        // caller's context.
        val manager = context.applicationContext.getSystemService(Context.NSD_SERVICE) as NsdManager
        val listener = object : NsdManager.DiscoveryListener {
            override fun onDiscoveryStarted(serviceType: String) = Unit
            override fun onDiscoveryStopped(serviceType: String) = Unit
            override fun onStopDiscoveryFailed(serviceType: String, errorCode: Int) = Unit

            override fun onStartDiscoveryFailed(serviceType: String, errorCode: Int) {
                Log.w(TAG, "CSI node discovery failed to start: $errorCode")
                synchronized(this@CsiNodeDiscovery) {
                    // The identity check stops a failure reported by an older listener from
                    // clearing a newer one. Clearing it lets a later startDiscovery try again.
                    if (discoveryListener === this) discoveryListener = null
                }
            }

            override fun onServiceFound(serviceInfo: NsdServiceInfo) {
                // The set counts a name announced twice only once.
                nodes += serviceInfo.serviceName
            }

            override fun onServiceLost(serviceInfo: NsdServiceInfo) {
                nodes -= serviceInfo.serviceName
            }
        }
        manager.discoverServices(SERVICE_TYPE, NsdManager.PROTOCOL_DNS_SD, listener)
        nsdManager = manager
        discoveryListener = listener
    }

    @Synchronized
    fun stopDiscovery() {
        discoveryListener?.let { nsdManager?.stopServiceDiscovery(it) }
        discoveryListener = null
        nsdManager = null
        // The count drops to 0 as soon as discovery stops, without waiting for onServiceLost
        // callbacks.
        nodes.clear()
    }

    fun getNodeCount(): Int = nodes.size
}
