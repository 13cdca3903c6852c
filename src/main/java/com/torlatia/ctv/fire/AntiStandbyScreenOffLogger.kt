/*
 * Writes a single info log line whenever this callback is invoked.
 */
package com.torlatia.ctv.fire

import android.util.Log

internal object AntiStandbyScreenOffLogger : () -> Unit {
    override fun invoke() {
        Log.i("MainActivity", "Screen off detected, auto-wake will trigger")
    }
}
