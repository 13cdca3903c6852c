/*
 * Exposes an EMA ApiResponse's nullable code as a function value.
 */
package com.torlatia.ctv.fire.amazon

import com.amazon.ads.ema.api.model.ApiResponse

internal object ResponseCodeExtractor : (ApiResponse) -> Int? {
    override fun invoke(response: ApiResponse): Int? = response.code
}
