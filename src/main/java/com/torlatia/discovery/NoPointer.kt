package com.torlatia.discovery

/**
 * Marker object standing in for the absence of a native pointer.
 */
internal object NoPointer
