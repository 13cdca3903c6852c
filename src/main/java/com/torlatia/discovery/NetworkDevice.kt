package com.torlatia.discovery

/**
 * One discovered mDNS service.
 */
public data class NetworkDevice(
    public val serviceType: String,
    public val instanceName: String,
    public val host: String?,
    public val port: Int?,
    public val mdnsModel: String? = null,
    public val mdnsVendor: String? = null,
    public val mdnsSoftwareVersion: String? = null,
)
