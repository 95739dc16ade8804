/*
 * On each broadcast, schedules the next daily alarm, then posts a notification built from today's
 * Stats counters, keyed by the start of today.
 */
package cc.renlevel.ctm

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** Digest of today's counters; silent when nothing was missed, sent or failed. */
class DailySummaryReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // Rescheduling runs before every early return, so the daily chain continues even when the
        // summary is disabled or nothing happened.
        AlarmScheduler.scheduleDailySummary(context)
        if (!Settings.bool(context, "daily_summary_enabled", true)) return
        val day = Stats.startOfToday()
        val today = Stats.today(context)
        // Cancelled and skipped counts alone never trigger a notification; they only add to the
        // text when something else is non-zero.
        if (today.missed == 0 && today.sent == 0 && today.failed == 0) return
        val title = "Today: ${plural(today.missed, "missed call")}"
        val text = buildString {
            append(plural(today.sent, "auto-reply", "auto-replies")); append(" sent")
            if (today.failed > 0) append(" · ${today.failed} failed")
            if (today.cancelled > 0) append(" · ${today.cancelled} cancelled")
            if (today.skipped > 0) append(" · ${today.skipped} skipped")
        }
        Notifications.dailySummary(context, title, text, day)
    }

    /**
     * Zero takes the plural form: plural(0, "missed call") gives "0 missed calls", and plural(2,
     * "auto-reply", "auto-replies") gives "2 auto-replies".
     */
    private fun plural(n: Int, singular: String, plural: String = singular + "s") =
        if (n == 1) "1 $singular" else "$n $plural"
}
