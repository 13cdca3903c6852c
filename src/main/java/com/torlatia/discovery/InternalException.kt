package com.torlatia.discovery

/**
 * A failure of the FFI machinery itself (a native panic or an unexpected call status), not of
 * discovery.
 */
class InternalException(message: String) : kotlin.Exception(message)
