/*
 * Bundles one agent flavour's endpoints, preference file and intent names. Only the two URLs are
 * computed; the other values are stored as given.
 */
package com.torlatia.ctv.core

/**
 * Endpoints, storage and intent names one agent flavour hands to the core classes.
 *
 * The JVM system properties `torlatia.apiBaseUrl` and `torlatia.socketUrl`, when set, replace the
 * two URLs, so a run or a test can point the agent at a control plane on this machine.
 */
class AgentConfig(
    apiBaseUrl: String,
    socketUrl: String,
    val heartbeatEndpoint: String,
    val sharedPrefs: String,
    val overlayRefreshIntent: String,
    val overlayBlackoutIntent: String,
) {
    /**
     * trimEnd drops every trailing slash, so a base given as "x//" becomes "x". The socket URL is
     * left untrimmed.
     */
    val apiBaseUrl: String = (System.getProperty("torlatia.apiBaseUrl") ?: apiBaseUrl).trimEnd('/')
    val socketUrl: String = System.getProperty("torlatia.socketUrl") ?: socketUrl
}
