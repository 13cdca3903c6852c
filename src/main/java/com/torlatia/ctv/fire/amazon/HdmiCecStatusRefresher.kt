/*
 * Runs an HDMI/CEC status refresh in stages and folds the result into one HdmiCecRefreshOutcome.
 * The stages are: call refresh, check its response code, wait a settle delay, then read the
 * status. Each early stage that fails returns success false with a message and a null status. The
 * response is kept once one exists.
 */
package com.torlatia.ctv.fire.amazon

internal object HdmiCecStatusRefresher {
    const val SETTLE_DELAY_MS = 500L

    fun <Response, Status> execute(
        refresh: () -> Response?,
        responseCode: (Response) -> Int?,
        responseMessage: (Response) -> String?,
        readStatus: () -> Status,
        waitForStatus: (Long) -> Unit = Thread::sleep
    ): HdmiCecRefreshOutcome<Response?, Status?> {
        val response = refresh()
            ?: return HdmiCecRefreshOutcome(
                success = false,
                response = null,
                status = null,
                error = "Amazon HDMI/CEC status refresh returned no response"
            )

        val code = responseCode(response)
        // A null code also falls outside 200..299. For example, code 404 with message " Not Found
        // " yields "...failed: 404 Not Found", and a null message leaves a trailing space that the
        // outer trim removes.
        if (code !in 200..299) {
            return HdmiCecRefreshOutcome(
                success = false,
                response = response,
                status = null,
                error = "Amazon HDMI/CEC status refresh failed: $code ${responseMessage(response).orEmpty().trim()}".trim()
            )
        }

        try {
            waitForStatus(SETTLE_DELAY_MS)
        } catch (error: InterruptedException) {
            // Catching the exception clears the thread's interrupt flag, so it is set again here
            // to let callers still see the interruption.
            Thread.currentThread().interrupt()
            return HdmiCecRefreshOutcome(
                success = false,
                response = response,
                status = null,
                error = "Amazon HDMI/CEC status refresh was interrupted"
            )
        }

        // A throwing readStatus does not fail the outcome: success stays true and status is null.
        return HdmiCecRefreshOutcome(
            success = true,
            response = response,
            status = runCatching(readStatus).getOrNull()
        )
    }
}
