package cc.renlevel.ctm

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** After a reboot, starts again what completeSetup started: the watchdog and the summary alarm. */
class BootReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != Intent.ACTION_BOOT_COMPLETED) return
        WatchdogService.ensureRunning(context)
        AlarmScheduler.scheduleDailySummary(context)
    }
}
