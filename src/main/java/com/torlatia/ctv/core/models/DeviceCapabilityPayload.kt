/*
 * Groups the capability flags into nested classes that HeartbeatPayload's reflective serializer
 * writes as nested JSON objects, keyed by property name. Nullable groups and fields are left out
 * of the JSON when null. The power, input, audio and sensors groups are always present.
 */
package com.torlatia.ctv.core.models

/**
 * What the device can do, as the heartbeat reports it under `deviceCapabilities`. The power
 * controller fills the control groups; the service copies in the rest.
 */
data class DeviceCapabilityPayload(
    val power: PowerControl,
    val input: InputControl,
    val audio: AudioControl,
    val sensors: EnvironmentSensors,
    val audienceSensing: AudienceSensing? = null,
    val amazonRemoteManagement: AmazonRemoteManagement? = null,
    val managementCapabilities: ManagementCapabilities? = null,
    val deviceOwner: Boolean? = null,
    val wifiCsiSensing: WifiCsiSensing? = null,
    val deviceType: String? = null,
    val agentVersion: String? = null,
) {
    /**
     * Property names become JSON keys, so renaming a property here changes the wire format.
     */
    data class PowerControl(
        val supportsCec: Boolean,
        val supportsWakeOnLan: Boolean,
        val supportsSoftBlackout: Boolean,
    )

    data class InputControl(
        val supportsInputSwitching: Boolean,
        val supportsSourceHealthReporting: Boolean,
    )

    data class AudioControl(
        val supportsVolumeControl: Boolean,
        val supportsMute: Boolean,
    )

    /**
     * Declares no sensor of its own: the readings travel as heartbeat fields
     * (ambientLightLux, barometerPressureHpa, nativeSensors), so this serialises as `{}`.
     */
    class EnvironmentSensors

    data class AudienceSensing(
        val camera: Boolean,
        val cameraType: String,
        val cameraCount: Int,
        val microphone: Boolean,
        val edgeAiMode: String,
    )

    /**
     * wifiCredentialKey is written as a nested JSON object. apiVersion, serviceClass and amazonDsn
     * drop out when null, and the two lists become JSON arrays.
     */
    data class AmazonRemoteManagement(
        val serviceAvailable: Boolean,
        val permissionDeclared: Boolean,
        val permissionGranted: Boolean,
        val apiVersion: String?,
        val servicePackage: String,
        val serviceClass: String?,
        val supportedFeatures: List<String>,
        val supportedCommands: List<String>,
        val amazonDsn: String?,
        val networkControlVersion: Int,
        val wifiCredentialKey: Map<String, String>?,
    )

    data class ManagementCapabilities(
        val screenConfig: Boolean,
        val displayControl: Boolean,
        val screenshotCapture: Boolean,
        val commandAckRelay: Boolean,
        val telemetryTransport: Boolean,
        val leDeviceDiagnostics: Boolean,
        val fullHardwareInventoryWarranty: Boolean,
    )

    /**
     * nodeCount and the other fields are written as they stand. Whole-group absence is expressed
     * by leaving wifiCsiSensing null.
     */
    data class WifiCsiSensing(
        val supported: Boolean,
        val nodeCount: Int,
        val chipset: String,
    )
}
