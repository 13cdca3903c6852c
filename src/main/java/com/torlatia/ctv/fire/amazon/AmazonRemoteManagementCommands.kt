/*
 * Holds the command identifiers as one flat list of strings. Many actions appear twice, with and
 * without an "amazon" segment, as in "device.reboot" and "device.amazon.reboot". Nothing here runs
 * or routes a command.
 */
package com.torlatia.ctv.fire.amazon

object AmazonRemoteManagementCommands {
    /**
     * This is a List, so a membership check scans the entries in order. No entry appears twice.
     */
    val SUPPORTED_COMMANDS = listOf(
        "power.on",
        "power.off",
        "power.toggle",
        "device.wakeScreen",
        "device.amazon.wakeScreen",
        "device.hdmi.refreshStatus",
        "device.amazon.hdmi.refreshStatus",
        "volume.set",
        "volume.up",
        "volume.down",
        "mute.toggle",
        "mute.on",
        "mute.off",
        "device.restart",
        "device.amazon.restartCms",
        "device.clearCache",
        "device.reboot",
        "device.amazon.reboot",
        "device.factoryReset",
        "device.amazon.factoryReset",
        "device.screenshot",
        "device.screenshot.enhanced",
        "device.screenshot.scaled",
        "device.screenRecord",
        "device.screenRecord.start",
        "device.recordScreen",
        "device.info",
        "device.amazon.status",
        "device.rotation.get",
        "display.rotation.get",
        "device.rotation.set",
        "display.rotation.set",
        "device.update.status",
        "device.update.cms",
        "device.update.os",
        "device.update.os.force",
        "device.checkUpdate",
        "device.wifi.scan",
        "device.amazon.wifi.scan",
        "device.wifi.configure",
        "device.amazon.wifi.configure",
        "device.timezone.list",
        "device.amazon.timezone.list",
        "device.timezone.set",
        "device.amazon.timezone.set"
    )
}
