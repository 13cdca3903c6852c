/*
 * details does not copy the payload; it returns the same map.
 */
package com.torlatia.ctv.fire.service

/**
 * The outcome of one command: status "acked" or "failed", and the payload sent back in the ack,
 * which the service reads as its details.
 */
data class CommandResult(
    val status: String,
    val payload: Map<String, Any?>,
) {
    val details: Map<String, Any?>
        get() = payload
}
