/*
 * Returns the activity currently held by the application object, or null when none is set.
 */
package com.torlatia.ctv.fire.service

import android.app.Activity
import com.torlatia.ctv.fire.TrillboardAgentApplication

object CurrentActivityProvider {
    operator fun invoke(): Activity? = TrillboardAgentApplication.currentActivity
}
