/*
 * Generic result pairing a success flag and an optional error with a response and a status whose
 * types the caller chooses.
 */
package com.torlatia.ctv.fire.amazon

data class HdmiCecRefreshOutcome<Response, Status>(
    val success: Boolean,
    val response: Response,
    val status: Status,
    val error: String? = null
)
