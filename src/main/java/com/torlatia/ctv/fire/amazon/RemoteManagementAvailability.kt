/*
 * Reports, as a Snapshot, whether a device-management service in a fixed package can be resolved,
 * whether this app requests and holds its permission, and what the bound service says about
 * itself. snapshot resolves a service class through the package manager and checks the permission.
 * Only when both succeed does it bind to the service for a short query, whose results fill the
 * version, feature and DSN fields. The WIFI_CONFIG feature decides whether a public key from
 * WifiCredentialStore is attached. Nothing is cached, so each call repeats the lookups and the
 * binding.
 */
package com.torlatia.ctv.fire.amazon

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat
import com.amazon.ads.ema.api.IDeviceManagement
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference

/**
 * Detects whether the Amazon Device Management (EMA) service is present on
 * this device.
 */
object RemoteManagementAvailability {
    const val SERVICE_PACKAGE: String = "com.amazon.ads.ema.sys"
    const val PERMISSION: String = "com.amazon.ads.ema.permission.DEVICE_MANAGEMENT"

    private const val SERVICE_CLASS_SYS: String = "com.amazon.ads.ema.sys.DeviceManagementService"
    private const val SERVICE_CLASS_API: String = "com.amazon.ads.ema.service.DeviceManagementService"
    /**
     * Each name is sent to the remote service in this order, and only the names it reports as
     * supported reach supportedFeatures, keeping this order.
     */
    val FEATURE_NAMES: List<String> = listOf(
        "HDMI_CEC",
        "SCREENSHOT",
        "CACHE_CLEAR",
        "OTA_UPDATE",
        "SCREEN_ROTATION",
        "SCREEN_RECORD",
        "WIFI_CONFIG",
        "WIFI_SCAN",
        "TIMEZONE",
        "TIMEZONE_CONFIG"
    )

    data class Snapshot(
        val serviceAvailable: Boolean,
        val servicePackage: String = SERVICE_PACKAGE,
        val serviceClass: String? = null,
        val permissionDeclared: Boolean,
        val permissionGranted: Boolean,
        val apiVersion: String? = null,
        val supportedFeatures: List<String> = emptyList(),
        val supportedCommands: List<String> = AmazonRemoteManagementCommands.SUPPORTED_COMMANDS,
        val amazonDsn: String? = null,
        val wifiCredentialKey: Map<String, String>? = null,
        val networkControlVersion: Int = 1
    ) {
        // Keys mirror the fields, plus deviceData, which wraps the DSN as a map with key dsn or is
        // null when no DSN was read.
        fun toMap(): Map<String, Any?> = mapOf(
            "serviceAvailable" to serviceAvailable,
            "servicePackage" to servicePackage,
            "serviceClass" to serviceClass,
            "permissionDeclared" to permissionDeclared,
            "permissionGranted" to permissionGranted,
            "apiVersion" to apiVersion,
            "supportedFeatures" to supportedFeatures,
            "supportedCommands" to supportedCommands,
            "networkControlVersion" to networkControlVersion,
            "wifiCredentialKey" to wifiCredentialKey,
            "amazonDsn" to amazonDsn,
            "deviceData" to amazonDsn?.let { mapOf("dsn" to it) },
        )
    }

    private data class ServiceQuery(
        val apiVersion: String? = null,
        val supportedFeatures: List<String> = emptyList(),
        val amazonDsn: String? = null,
    )

    fun snapshot(context: Context): Snapshot {
        val serviceClass = resolveServiceClass(context)
        val permissionDeclared = isPermissionDeclared(context)
        val permissionGranted = isPermissionGranted(context)
        /**
         * Binding is skipped when no class resolved or the permission is not granted, which leaves
         * version, features and DSN at their empty defaults.
         */
        val query = if (serviceClass == null || !permissionGranted) {
            ServiceQuery()
        } else {
            queryService(context, serviceClass)
        }
        return Snapshot(
            serviceAvailable = serviceClass != null,
            serviceClass = serviceClass,
            permissionDeclared = permissionDeclared,
            permissionGranted = permissionGranted,
            apiVersion = query.apiVersion,
            supportedFeatures = query.supportedFeatures,
            amazonDsn = query.amazonDsn,
            wifiCredentialKey = if (permissionGranted && query.supportedFeatures.contains("WIFI_CONFIG")) {
                WifiCredentialStore.publicKey()
            } else {
                null
            },
        )
    }

    fun availableServiceClass(context: Context): String? = resolveServiceClass(context)

    fun hasRequiredPermission(context: Context): Boolean =
        isPermissionGranted(context)

    /**
     * Blocks the calling thread for up to timeoutMs while waiting on the latch handed to
     * RemoteServiceConnection. Any failure while binding or querying yields an empty ServiceQuery
     * rather than an exception.
     */
    private fun queryService(
        context: Context,
        serviceClass: String,
        timeoutMs: Long = 750L
    ): ServiceQuery {
        val appContext = context.applicationContext
        val latch = CountDownLatch(1)
        val service = AtomicReference<IDeviceManagement?>()
        val connection = RemoteServiceConnection(service, latch)
        val bound = try {
            appContext.bindService(
                Intent().setClassName(SERVICE_PACKAGE, serviceClass),
                connection,
                Context.BIND_AUTO_CREATE,
            )
        } catch (_: SecurityException) {
            return ServiceQuery()
        } catch (_: Exception) {
            return ServiceQuery()
        }
        return try {
            // A failed bind and a latch not released within timeoutMs both return empty results.
            // The finally block still unbinds whenever bound is true.
            if (!bound || !latch.await(timeoutMs, TimeUnit.MILLISECONDS)) return ServiceQuery()
            val remote = service.get() ?: return ServiceQuery()
            // Each remote call is wrapped separately, so one failing call leaves the other results
            // intact. Strings that are blank after trimming become null.
            ServiceQuery(
                apiVersion = runCatching { remote.getApiVersion() }.getOrNull()
                    ?.trim()?.takeIf { value -> value.isNotEmpty() },
                supportedFeatures = FEATURE_NAMES.filter { feature ->
                    runCatching { remote.isFeatureSupported(feature) }.getOrDefault(false)
                },
                amazonDsn = runCatching { remote.getDeviceInfo() }.getOrNull()
                    ?.data?.dsn?.trim()?.takeIf { value -> value.isNotEmpty() },
            )
        } catch (_: SecurityException) {
            ServiceQuery()
        } catch (_: Exception) {
            ServiceQuery()
        } finally {
            // Unbinds only when bindService returned true, and any error from unbinding is
            // ignored.
            if (bound) runCatching { appContext.unbindService(connection) }
        }
    }

    private fun resolveServiceClass(context: Context): String? {
        // The sys class is tried before the api class, so when both resolve, the sys class is
        // returned.
        for (candidate in listOf(SERVICE_CLASS_SYS, SERVICE_CLASS_API)) {
            val intent = Intent().setClassName(SERVICE_PACKAGE, candidate)
            if (context.packageManager.queryIntentServices(intent, 0).isNotEmpty()) return candidate
        }
        return null
    }

    private fun isPermissionDeclared(context: Context): Boolean {
        return runCatching {
            // API 33 and later use the PackageInfoFlags overload, and older releases use the
            // int-flag form.
            val packageInfo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.packageManager.getPackageInfo(
                    context.packageName,
                    PackageManager.PackageInfoFlags.of(PackageManager.GET_PERMISSIONS.toLong())
                )
            } else {
                @Suppress("DEPRECATION")
                context.packageManager.getPackageInfo(
                    context.packageName,
                    PackageManager.GET_PERMISSIONS
                )
            }
            // requestedPermissions can be null when the app requests nothing. That case and any
            // lookup failure both count as not declared.
            packageInfo.requestedPermissions?.contains(PERMISSION) == true
        }.getOrDefault(false)
    }

    /**
     * This is checked separately from isPermissionDeclared because a permission listed in the
     * manifest can still be reported as not granted.
     */
    private fun isPermissionGranted(context: Context): Boolean =
        ContextCompat.checkSelfPermission(context, PERMISSION) ==
            PackageManager.PERMISSION_GRANTED
}
