/*
 * Stand-in, not Amazon's code: installs the EMA stand-in (DeviceManagementService) under
 * Robolectric the way Fire OS provides the real one.
 */
package com.amazon.ads.ema.sys

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.ServiceInfo
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

object DeviceManagementStandIn {
    const val PERMISSION = "com.amazon.ads.ema.permission.DEVICE_MANAGEMENT"

    /**
     * Registers the service component in the package manager, grants the app the EMA permission,
     * creates the service and makes bindService for its component deliver the service's binder.
     * Without this call the device has no EMA service.
     */
    fun install(application: Application): DeviceManagementService {
        val component = ComponentName("com.amazon.ads.ema.sys", DeviceManagementService::class.java.name)
        shadowOf(application.packageManager).addOrUpdateService(
            ServiceInfo().apply {
                packageName = component.packageName
                name = component.className
                exported = true
                permission = PERMISSION
                applicationInfo = ApplicationInfo().apply { packageName = component.packageName }
            },
        )
        shadowOf(application).grantPermissions(PERMISSION)
        val intent = Intent().setComponent(component)
        val service = Robolectric.buildService(DeviceManagementService::class.java, intent).create().get()
        shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(intent, component, service.onBind(intent))
        return service
    }
}
