/*
 * Stand-in for the Android host (Robolectric does the host's part): boots the app the way a Fire TV
 * would and keeps it running. It creates the application, sets MainActivity up as the launcher
 * does, creates DeviceAgentService from the intent MainActivity starts, binds the EMA stand-in
 * (stubs/ema) as Fire OS would, installs the AndroidKeyStore stand-in, lets alarms go off, keeps
 * the main looper running in step with real time and prints the app's Log. Run by stubs/start.sh;
 * `torlatia.runSeconds` (0 = until stopped) bounds the run.
 */
package com.torlatia.ctv.host

import android.app.AlarmManager
import android.app.Application
import android.app.UiModeManager
import android.content.res.Configuration
import android.os.Looper
import com.amazon.ads.ema.sys.DeviceManagementStandIn
import com.torlatia.ctv.fire.MainActivity
import com.torlatia.ctv.fire.service.DeviceAgentService
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowLog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "television")
class AgentLauncher {
    @Test
    fun run() {
        ShadowLog.stream = System.out
        boot()
        val seconds = System.getProperty("torlatia.runSeconds", "0").toLong()
        val deadline = if (seconds > 0) System.nanoTime() + seconds * 1_000_000_000L else Long.MAX_VALUE
        while (System.nanoTime() < deadline) runLooperFor(100)
    }

    class Booted(
        val application: Application,
        val activity: ActivityController<MainActivity>,
        val service: ServiceController<DeviceAgentService>,
    )

    companion object {
        /** The host's start: a Fire TV model in TV mode, the EMA service, the launcher activity and its service. */
        fun boot(): Booted {
            ShadowBuild.setManufacturer("Amazon")
            ShadowBuild.setModel("AFKLNK")
            val application = RuntimeEnvironment.getApplication()
            shadowOf(application.getSystemService(UiModeManager::class.java))
                .setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION)
            DeviceManagementStandIn.install(application)
            AndroidKeyStoreStandIn.install()
            // Alarms go off as the clock passes them, as Android's alarm manager does.
            ShadowAlarmManager.setAutoSchedule(true)
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup()
            val serviceIntent = shadowOf(application).nextStartedService
            val service = Robolectric.buildService(DeviceAgentService::class.java, serviceIntent)
                .create()
                .startCommand(0, 1)
            return Booted(application, activity, service)
        }

        /**
         * Sleeps [millis] of real time, then runs the main looper's tasks due in that time. Robolectric
         * times every auto-scheduled alarm on the elapsed-realtime clock, so wall-clock (RTC) alarms,
         * such as the crash restart, are fired here once the wall clock passes them.
         */
        fun runLooperFor(millis: Long) {
            val start = System.nanoTime()
            Thread.sleep(millis)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(System.nanoTime() - start))
            val alarms = shadowOf(RuntimeEnvironment.getApplication().getSystemService(AlarmManager::class.java))
            alarms.scheduledAlarms
                .filter { (it.type == AlarmManager.RTC || it.type == AlarmManager.RTC_WAKEUP) && it.triggerAtTime <= System.currentTimeMillis() }
                .forEach(alarms::fireAlarm)
        }
    }
}
