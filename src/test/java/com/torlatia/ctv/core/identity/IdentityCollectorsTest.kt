/*
 * Runs the identity and environment collectors against Robolectric shadows of the Settings
 * provider, WifiManager, the Bluetooth LE scanner and SensorManager. Each test seeds a shadow,
 * runs one collector and checks the snapshot it builds, including the skip reason given when a
 * permission, adapter or sensor is missing. The advertising id collector keeps its result in
 * shared state, so tearDown clears it after every test. The Wi-Fi scan is also passed to the
 * environment analyzer, and BLE skip reasons go through the aggregator the way the service batches
 * them.
 */
package com.torlatia.ctv.core.identity

import android.Manifest
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.content.Context
import android.content.pm.PackageManager
import android.hardware.Sensor
import android.hardware.SensorManager
import android.net.DhcpInfo
import android.net.wifi.WifiManager
import android.provider.Settings
import java.security.MessageDigest
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowScanResult
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowWifiInfo

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class IdentityCollectorsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val wifi = app.getSystemService(Context.WIFI_SERVICE) as WifiManager

    /**
     * The advertising id result is cached across calls, so without this one test's id would carry
     * into the next.
     */
    @After
    fun tearDown() = AdvertisingIdCollector.clearCache()

    @Test
    fun amazonAdvertisingIdComesFromSettingsSecureAndHonoursLimitAdTracking() = runBlocking {
        ShadowBuild.setManufacturer("Amazon")
        Settings.Secure.putString(app.contentResolver, "advertising_id", " 3f2a9c1e-1111-2222-3333-444455556666 ")
        Settings.Secure.putInt(app.contentResolver, "limit_ad_tracking", 0)

        // The surrounding spaces are trimmed, the source is afai, and tracking is not limited
        // because the flag is 0.
        assertEquals(
            AdvertisingIdResult("3f2a9c1e-1111-2222-3333-444455556666", "afai", false),
            AdvertisingIdCollector.collect(app),
        )
        // The result stays cached until cleared; a limited user then gets no id.
        Settings.Secure.putInt(app.contentResolver, "limit_ad_tracking", 1)
        assertEquals("afai", AdvertisingIdCollector.collect(app)?.source)
        AdvertisingIdCollector.clearCache()
        // collectIdentity still reports why there is no id: the status is LIMITED and the source
        // stays known.
        val limited = AdvertisingIdCollector.collectIdentity(app)
        assertEquals(AdvertisingIdentityStatus.LIMITED, limited.status)
        assertEquals(AdvertisingIdentitySource.AMAZON_FIRE_OS, limited.source)
        assertNull(limited.id)
        assertNull(AdvertisingIdCollector.collect(app))
    }

    @Test
    fun wifiSignalHashesTheConnectionsBssidSsidAndGateway() {
        connect(bssid = "AA:BB:CC:00:00:01", frequency = 5180)
        shadowOf(wifi).setDhcpInfo(DhcpInfo().apply { gateway = 0x0101A8C0 }) // 192.168.1.1

        // The connection's identifiers come back only as hashes.
        val signal = WiFiSignalCollector.collect(app)!!
        // The BSSID is lower-cased before hashing, so the upper-case input hashes as
        // aa:bb:cc:00:00:01.
        assertEquals(sha256("aa:bb:cc:00:00:01"), signal.bssidHash)
        // The quotes the platform puts round the SSID are dropped, so the hash is of the bare
        // name.
        assertEquals(sha256("Lobby"), signal.ssidHash)
        // The gateway is hashed in dotted form.
        assertEquals(sha256("192.168.1.1"), signal.gatewayIpHash)
    }

    @Test
    fun wifiScanFeedsTheEnvironmentAndNamesItsSkipReason() {
        // Without location permission the scan is skipped and names why, instead of returning an
        // empty list.
        assertEquals("location_permission_denied", WifiScanCollector.collect(app).skipReason)
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        wifi.isWifiEnabled = true
        connect(bssid = "aa:bb:cc:00:00:01", frequency = 5180)
        // Two reports share the Cafe BSSID, at -70 and -60, and the connected network's BSSID
        // appears here in upper case.
        shadowOf(wifi).setScanResults(
            listOf(
                ShadowScanResult.newInstance("Lobby", "AA:BB:CC:00:00:01", "[WPA2]", -48, 5180),
                ShadowScanResult.newInstance("Cafe", "aa:bb:cc:00:00:02", "[WPA2]", -70, 5180),
                ShadowScanResult.newInstance("Cafe", "aa:bb:cc:00:00:02", "[WPA2]", -60, 5180),
                ShadowScanResult.newInstance("Street", "aa:bb:cc:00:00:03", "", -80, 2437),
            ),
        )

        val scan = WifiScanCollector.collect(app)
        assertNull(scan.skipReason)
        // Four reports give only three distinct BSSIDs.
        assertEquals(3, scan.uniqueBssidCount)
        // All four reports stay in networks. Only the first is marked connected, matching the
        // lower-case connected BSSID to the upper-case report, so the comparison ignores case.
        assertEquals(listOf(true, false, false, false), scan.networks.map { it.isConnected })
        assertEquals(20, scan.networks[0].channelWidthMhz)

        // A networkCount of 3 shows the analyzer counts Cafe once.
        val environment = WifiEnvironmentAnalyzer.analyze(app, scan)!!
        assertEquals(3, environment.networkCount)
        // 2437 MHz counts as 2.4 GHz, and both networks at 5180 MHz count as 5 GHz.
        assertEquals(1, environment.band24GhzCount)
        assertEquals(2, environment.band5GhzCount)
        assertEquals(-48, environment.strongestSignalDbm)
        // Cafe is kept at its stronger -60, so the readings -48, -60 and -80 have -60 as their
        // median.
        assertEquals(-60, environment.medianSignalDbm)
        assertEquals(5180, environment.connectedFrequencyMhz)
        assertEquals(-48, environment.connectedSignalDbm)
        // Only one other network, Cafe, shares the connected 5180 MHz channel.
        assertEquals(1, environment.coChannelCount)
        // No scan gives no environment.
        assertNull(WifiEnvironmentAnalyzer.analyze(app, null))
    }

    @Test
    fun bleScanTagsBeaconsAndADisabledAdapterGivesASkipReason() = runBlocking {
        // Grants the feature, the permission and an enabled adapter so the scan runs. Of the skip
        // reasons, only the disabled adapter's is checked below.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true)
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN)
        val adapter = (app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
        shadowOf(adapter).setEnabled(true)
        // Flags, then Apple manufacturer data: 0x02 0x15, UUID, major, minor, TX power.
        val iBeacon = byteArrayOf(2, 0x01, 0x06, 26, 0xFF.toByte(), 0x4C, 0x00, 0x02, 0x15) +
            ByteArray(16) { it.toByte() } + byteArrayOf(0, 1, 0, 2, 0xC5.toByte())
        // ScanRecord.parseFromBytes is not public API, so it is reached by reflection to build a
        // real record from the raw advertisement.
        val record = ScanRecord::class.java.getMethod("parseFromBytes", ByteArray::class.java)
            .invoke(null, iBeacon) as ScanRecord
        val beacon = adapter.getRemoteDevice("AA:BB:CC:DD:EE:01")
        val scanner = shadowOf(adapter.bluetoothLeScanner)
        scanner.addScanResult(ScanResult(beacon, record, -70, 1L))
        // The same device is reported twice, at -70 and then at -55.
        scanner.addScanResult(ScanResult(beacon, record, -55, 2L))
        // A device with no scan record still counts.
        scanner.addScanResult(ScanResult(adapter.getRemoteDevice("AA:BB:CC:DD:EE:02"), null, -90, 3L))

        val snapshot = BleBeaconScanner.scan(app, 50L)
        assertNull(snapshot.skipReason)
        // Three results from two addresses give two devices.
        assertEquals(2, snapshot.deviceCount)
        // The first device keeps -55, which is both its later and its stronger reading. It counts
        // 2 sightings and is tagged with manufacturer id 0x004C and the kind ibeacon.
        assertEquals(
            BleDeviceObservation("AA:BB:CC:DD:EE:01", -55, 2, 0x004C, "ibeacon"),
            snapshot.devices.first(),
        )
        // The scan waits out at least the 50 ms window it was given.
        assertEquals(true, snapshot.scanDurationMs >= 50L)
        // The scan is stopped before it returns, leaving no active scan on the shadow.
        assertEquals(emptyList<Any>(), scanner.activeScans)

        // As the service does: a skipped scan's reason is batched until the next heartbeat.
        shadowOf(adapter).setEnabled(false)
        val aggregator = SkipReasonAggregator()
        // Two skipped scans add to one counter, keyed by source and then by reason.
        repeat(2) { BleBeaconScanner.scan(app, 50L).skipReason?.let { aggregator.record("ble", it) } }
        assertEquals(mapOf("ble" to mapOf("bluetooth_disabled" to 2)), aggregator.snapshotAndReset())
        // Taking a snapshot resets the counts, and an empty aggregator yields null rather than an
        // empty map.
        assertNull(aggregator.snapshotAndReset())
    }

    @Test
    fun nativeSensorsAverageTheWindowsReadings() = runBlocking {
        val manager = app.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        val shadow = shadowOf(manager)
        // With no light or pressure sensor registered, the collector skips at once.
        assertEquals("no_supported_sensors", NativeSensorCollector.collect(app, 10L).skipReason)
        val light = ShadowSensor.newInstance(Sensor.TYPE_LIGHT)
        val pressure = ShadowSensor.newInstance(Sensor.TYPE_PRESSURE)
        shadow.addSensor(light)
        shadow.addSensor(pressure)

        // The collection runs as a coroutine on the runBlocking thread and listens for 100 ms.
        val collecting = async { NativeSensorCollector.collect(app, 100L) }
        // yield lets the coroutine start and register its listeners before any event is sent.
        // Events sent earlier would reach no listener.
        yield()
        listOf(light to 100f, light to 300f, pressure to 1013.25f).forEach { (sensor, value) ->
            shadow.sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, floatArrayOf(value)).build())
        }
        val snapshot = collecting.await()
        // The light readings 100 and 300 average to 200 lux.
        assertEquals(200f, snapshot.ambientLightLux!!, 0.001f)
        assertEquals(1013.25f, snapshot.barometerPressureHpa!!, 0.001f)
        // sampleCount totals the readings from all sensors: two light and one pressure.
        assertEquals(3, snapshot.sampleCount)
        assertNull(snapshot.skipReason)
        // The listeners are unregistered once the window ends.
        assertEquals(emptyList<Any>(), shadow.listeners)
    }

    @Suppress("DEPRECATION")
    private fun connect(bssid: String, frequency: Int) {
        val info = ShadowWifiInfo.newInstance()
        shadowOf(info).apply {
            setSSID("Lobby") // reported quoted, as on a device
            setBSSID(bssid)
            setRssi(-48)
            setFrequency(frequency)
            setNetworkId(1)
        }
        shadowOf(wifi).setConnectionInfo(info)
    }

    /**
     * Lower-case hex SHA-256 of the UTF-8 bytes, the form the collector's hashes are compared in.
     */
    private fun sha256(value: String) =
        MessageDigest.getInstance("SHA-256").digest(value.toByteArray()).joinToString("") { "%02x".format(it) }
}
