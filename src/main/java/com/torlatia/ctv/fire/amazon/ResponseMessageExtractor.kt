/*
 * Exposes the nullable message of an EMA ApiResponse as a function value.
 */
package com.torlatia.ctv.fire.amazon

import com.amazon.ads.ema.api.model.ApiResponse

internal object ResponseMessageExtractor : (ApiResponse) -> String? {
    override fun invoke(response: ApiResponse): String? = response.message
}
