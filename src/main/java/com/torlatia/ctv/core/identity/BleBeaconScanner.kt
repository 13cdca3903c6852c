/*
 * Runs a Bluetooth LE scan for a fixed time and folds every advertisement into one observation per
 * device address. scan checks, in order, the BLE feature, the adapter, the permission for this API
 * level, the adapter state and the scanner. It stops at the first missing one with that skip
 * reason. Otherwise it starts the scan, suspends for the window and always stops the scan
 * afterwards. The scan callback writes into a concurrent map through record, which is read only
 * after stopScan. Devices come back strongest first.
 */
package com.torlatia.ctv.core.identity

import android.Manifest
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.ParcelUuid
import androidx.core.content.ContextCompat
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.delay

/**
 * Passive BLE scan over a fixed window, gathering every advertiser nearby and tagging beacons.
 */
object BleBeaconScanner {
    /**
     * Bluetooth SIG company identifier used to look up the manufacturer data checked for the
     * iBeacon prefix.
     */
    private const val APPLE_COMPANY_ID = 0x004C
    /**
     * Eddystone frames are recognised by service data under this UUID.
     */
    private val EDDYSTONE_SERVICE = ParcelUuid.fromString("0000feaa-0000-1000-8000-00805f9b34fb")

    /**
     * Scans for [durationMs]. Missing hardware, permission or a disabled adapter gives an empty
     * snapshot with its skip reason; a scan the stack refuses gives "scan_failed_<code>".
     */
    @Suppress("MissingPermission")
    suspend fun scan(context: Context, durationMs: Long): BleScanSnapshot {
        // A skipped snapshot reports 0 devices and 0 ms because no scan was started.
        fun skipped(reason: String) = BleScanSnapshot(emptyList(), 0, 0L, reason)

        val app = context.applicationContext
        if (!app.packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            return skipped("ble_unsupported")
        }
        val adapter = (app.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter
            ?: return skipped("bluetooth_unavailable")
        // API 31+ scans under BLUETOOTH_SCAN; before that under location, fine from API 29.
        val permission = when {
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.S -> Manifest.permission.BLUETOOTH_SCAN
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q -> Manifest.permission.ACCESS_FINE_LOCATION
            else -> Manifest.permission.ACCESS_COARSE_LOCATION
        }
        if (ContextCompat.checkSelfPermission(app, permission) != PackageManager.PERMISSION_GRANTED) {
            return skipped("permission_denied")
        }
        if (!adapter.isEnabled) return skipped("bluetooth_disabled")
        // bluetoothLeScanner is null when Bluetooth is not on, for example if the adapter turned
        // off after the isEnabled check.
        val scanner = adapter.bluetoothLeScanner ?: return skipped("scanner_unavailable")

        // Keyed by device address, so repeated advertisements from one device merge into a single
        // observation.
        val seen = ConcurrentHashMap<String, BleDeviceObservation>()
        // Error codes start at 1, so 0 means the scan ran.
        val failureCode = AtomicInteger(0)
        val callback = object : ScanCallback() {
            override fun onScanResult(callbackType: Int, result: ScanResult) = record(seen, result)

            override fun onBatchScanResults(results: MutableList<ScanResult>) =
                results.forEach { record(seen, it) }

            // Only the latest failure code is kept, and any results already recorded are discarded
            // below once a code is set.
            override fun onScanFailed(errorCode: Int) = failureCode.set(errorCode)
        }
        val startedNs = System.nanoTime()
        // A null filter list reports every advertiser. Low-latency mode gathers the most results
        // in a short window, at a higher power cost.
        scanner.startScan(
            null,
            ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(),
            callback,
        )
        // stopScan sits in finally so the scan ends even if the coroutine is cancelled during
        // delay. Without it, the callback would stay registered.
        try {
            delay(durationMs)
        } finally {
            scanner.stopScan(callback)
        }
        // This is the measured time, not durationMs, so it includes start-up and late resumption;
        // a 5000 ms window may report, for example, 5012.
        val scanDurationMs = (System.nanoTime() - startedNs) / 1_000_000
        if (failureCode.get() != 0) {
            return BleScanSnapshot(emptyList(), 0, scanDurationMs, "scan_failed_${failureCode.get()}")
        }
        val devices = seen.values.sortedByDescending { it.rssiDbm }
        return BleScanSnapshot(devices, devices.size, scanDurationMs)
    }

    /**
     * Results without a device address are dropped.
     */
    private fun record(seen: ConcurrentHashMap<String, BleDeviceObservation>, result: ScanResult) {
        val address = result.device?.address ?: return
        val scanRecord = result.scanRecord
        val manufacturerData = scanRecord?.manufacturerSpecificData
        val appleData = scanRecord?.getManufacturerSpecificData(APPLE_COMPANY_ID)
        // iBeacon: Apple data 0x02 0x15, then UUID (16), major (2), minor (2) and TX power (1).
        val beaconType = when {
            // The minimum size of 23 is the sum 2 + 16 + 2 + 2 + 1 of that layout, so shorter
            // Apple data is not tagged.
            appleData != null && appleData.size >= 23 && appleData[0] == 0x02.toByte() &&
                appleData[1] == 0x15.toByte() -> "ibeacon"
            // when takes the first match, so a device whose Apple data matches is tagged ibeacon
            // even if it also carries Eddystone service data.
            scanRecord?.serviceData?.containsKey(EDDYSTONE_SERVICE) == true -> "eddystone"
            else -> null
        }
        // A first sighting is inserted as is. Later sightings keep the strongest RSSI (-70 then
        // -60 gives -60) and add one to sightings. They also keep the first non-null manufacturer
        // id and beacon type. keyAt(0) is the lowest company id in the record, because SparseArray
        // keeps its keys sorted.
        seen.merge(
            address,
            BleDeviceObservation(
                rawAddress = address,
                rssiDbm = result.rssi,
                sightings = 1,
                manufacturerId = manufacturerData?.takeIf { it.size() > 0 }?.keyAt(0),
                beaconType = beaconType,
            ),
        ) { old, new ->
            old.copy(
                rssiDbm = maxOf(old.rssiDbm, new.rssiDbm),
                sightings = old.sightings + 1,
                manufacturerId = old.manufacturerId ?: new.manufacturerId,
                beaconType = old.beaconType ?: new.beaconType,
            )
        }
    }
}
