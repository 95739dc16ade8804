/*
 * Counts what happened in a time window, using the local database tables missed_calls and outbox,
 * and summarises recent health_events. today() takes the local calendar day from startOfToday and
 * nextDay and passes it to counts(). counts() then runs one COUNT query per figure through
 * callCount and outboxCount. asJson turns the resulting DayCounts into JSON. health() works on its
 * own, over the 24 hours before now rather than a calendar day.
 */
package cc.renlevel.ctm

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import org.json.JSONObject
import java.util.Calendar

/** Counts and health summaries read from the local database. */
object Stats {

    /**
     * The cancelled and skipped counts are subsets of missed, picked by state. The missed count
     * takes every missed_calls row in the window, whatever its state.
     */
    data class DayCounts(
        val missed: Int, val sent: Int, val failed: Int,
        val cancelled: Int, val skipped: Int,
    ) {
        val handled get() = sent
    }

    fun startOfToday(): Long = startOfDay(System.currentTimeMillis())

    /**
     * Clears the time of day in the default time zone, so 14:30 local becomes 00:00 local on the
     * same date.
     */
    fun startOfDay(at: Long): Long {
        val c = Calendar.getInstance()
        c.timeInMillis = at
        c[Calendar.HOUR_OF_DAY] = 0
        c[Calendar.MINUTE] = 0
        c[Calendar.SECOND] = 0
        c[Calendar.MILLISECOND] = 0
        return c.timeInMillis
    }

    /** The midnight after [dayStart]: a day is 23 or 25 hours long when the clocks change. */
    fun nextDay(dayStart: Long): Long =
        Calendar.getInstance().apply { timeInMillis = dayStart; add(Calendar.DAY_OF_YEAR, 1) }.timeInMillis

    /**
     * Every window is half-open, [from, to). Missed-call counts filter on occurred_at but outbox
     * counts filter on scheduled_at, so a reply scheduled after midnight counts on the later day
     * even if its call came before.
     */
    fun counts(context: Context, from: Long, to: Long): DayCounts {
        val db = Db.get(context).readableDatabase
        val missed = db.rawQuery(
            "SELECT COUNT(*) FROM missed_calls WHERE occurred_at >= ? AND occurred_at < ?",
            arrayOf(from.toString(), to.toString()),
        ).use { if (it.moveToFirst()) it.getInt(0) else 0 }
        // These local helpers bind the window and the open database, so each field below needs
        // only its state or status names.
        fun call(vararg states: String) = callCount(from, to, db, *states)
        fun outbox(vararg statuses: String) = outboxCount(from, to, db, *statuses)
        return DayCounts(
            missed = missed,
            sent = outbox("sent", "delivered"),
            failed = outbox("failed"),
            cancelled = call("cancelled"),
            skipped = call("skipped"),
        )
    }

    /**
     * Adds one "?" per status. For example, ("sent", "delivered") gives "?,?" with args [from, to,
     * "sent", "delivered"], so the order of args must match the SQL.
     */
    private fun outboxCount(from: Long, to: Long, db: SQLiteDatabase, vararg statuses: String): Int {
        val placeholders = statuses.joinToString(",") { "?" }
        val args = arrayOf(from.toString(), to.toString(), *statuses)
        return db.rawQuery(
            "SELECT COUNT(*) FROM outbox WHERE scheduled_at >= ? AND scheduled_at < ? " +
                "AND status IN ($placeholders)",
            args,
        ).use { if (it.moveToFirst()) it.getInt(0) else 0 }
    }

    private fun callCount(from: Long, to: Long, db: SQLiteDatabase, vararg states: String): Int {
        val placeholders = states.joinToString(",") { "?" }
        val args = arrayOf(from.toString(), to.toString(), *states)
        return db.rawQuery(
            "SELECT COUNT(*) FROM missed_calls WHERE occurred_at >= ? AND occurred_at < ? " +
                "AND state IN ($placeholders)",
            args,
        ).use { if (it.moveToFirst()) it.getInt(0) else 0 }
    }

    /**
     * Passes nextDay rather than start plus 24 hours, so days with a clock change still end at
     * midnight.
     */
    fun today(context: Context): DayCounts {
        val start = startOfToday()
        return counts(context, start, nextDay(start))
    }

    /**
     * The handled alias is left out because it only repeats sent.
     */
    fun asJson(counts: DayCounts): JSONObject = JSONObject()
        .put("missed", counts.missed)
        .put("sent", counts.sent)
        .put("failed", counts.failed)
        .put("cancelled", counts.cancelled)
        .put("skipped", counts.skipped)

    /**
     * The window runs back 24 hours from now, which is 86,400,000 ms, and not from midnight. Each
     * kind is counted with its own query.
     */
    fun health(context: Context): JSONObject {
        val db = Db.get(context).readableDatabase
        val since = System.currentTimeMillis() - 24 * 3600 * 1000L
        fun count(kind: String): Int {
            val args = arrayOf(kind, since.toString())
            return db.rawQuery(
                "SELECT COUNT(*) FROM health_events WHERE kind = ? AND created_at >= ?",
                args,
            ).use { if (it.moveToFirst()) it.getInt(0) else 0 }
        }
        // Returns the newest event of any kind with no age limit, or null when the table is empty.
        // The JSON then holds JSONObject.NULL, so both keys are always present.
        val last = db.rawQuery(
            "SELECT kind, created_at FROM health_events ORDER BY created_at DESC LIMIT 1", null,
        ).use { if (it.moveToFirst()) Pair(it.getString(0), it.getLong(1)) else null }
        return JSONObject()
            .put("ringsSeen24h", count("ringing"))
            .put("alarmsFired24h", count("alarm_fired"))
            .put("watchdogRestarts24h", count("watchdog_started"))
            .put("startRefusals24h", count("watchdog_start_refused"))
            .put("lastEventKind", last?.first ?: JSONObject.NULL)
            .put("lastEventAt", last?.second ?: JSONObject.NULL)
    }
}
