package cc.renlevel.ctm

import android.content.Context
import java.util.Calendar

/**
 * The reply brain. It decides:
 *
 *  1. which attempt this is from this caller (attempt_index),
 *  2. whether any rule matches it,
 *  3. which messages to send, at what delay,
 *  4. whether to skip instead (veto).
 *
 * On-device and deterministic.
 */
object RuleEngine {

    // ---- attempt counter ------------------------------------------------

    /**
     * The 1-based position of [occurredAt] in the current attempt series from this caller.
     * Where the series starts depends on the configured counter reset mode.
     */
    fun attemptIndex(context: Context, e164: String, occurredAt: Long): Int {
        val mode = Settings.str(context, Settings.COUNTER_RESET_MODE, Settings.RESET_ON_ANSWERED)
        val floor = when (mode) {
            Settings.RESET_NEVER -> 0L
            Settings.RESET_ON_ANSWERED -> {
                // Start one millisecond after the last answered call, so that call and anything
                // before it never count. With no answered call on record the whole history counts.
                val lastAnswered = CallLogReader.lastConversationAt(context, e164)
                if (lastAnswered == null) 0L else lastAnswered + 1
            }
            else -> {
                // A mode with no window gives a floor equal to occurredAt, so only calls at that
                // exact instant count. Example: "6h" at 10:00 sets the floor to 04:00.
                val windowMs = Settings.counterWindowMs(mode)
                occurredAt - (windowMs ?: 0L)
            }
        }
        // Numbers are compared on their last 9 digits, so the same caller counts once whether or
        // not it was stored with a country code. maxOf below yields 1 even when this call's row is
        // not stored yet.
        Db.get(context).readableDatabase.rawQuery(
            "SELECT COUNT(*) FROM missed_calls\n" +
                "WHERE substr(e164, -9) = ? AND occurred_at >= ? AND occurred_at <= ?",
            arrayOf(e164.takeLast(9), floor.toString(), occurredAt.toString())
        ).use { c ->
            val count = if (c.moveToFirst()) c.getInt(0) else 0
            // Always at least 1, counting this call.
            return maxOf(1, count)
        }
    }

    // ---- rule matching --------------------------------------------------

    fun match(context: Context, e164: String, attemptIndex: Int, at: Long): MatchedRule? {
        val known = Contacts.isKnown(context, e164)
        // Calendar uses the device's default time zone, so rule time windows follow local
        // wall-clock time.
        val cal = Calendar.getInstance().apply { timeInMillis = at }
        val minuteOfDay = cal.get(Calendar.HOUR_OF_DAY) * 60 +
            cal.get(Calendar.MINUTE)

        // Only the first enabled rule that passes every filter is returned: lowest position first,
        // then lowest id.
        Db.get(context).readableDatabase
            .rawQuery("SELECT * FROM rules WHERE enabled = 1 ORDER BY position ASC, id ASC", null)
            .use { c ->
                while (c.moveToNext()) {
                    val attMin = c.intOrNull("attempt_min")
                    val attMax = c.intOrNull("attempt_max")
                    // A null bound leaves that side of the attempt range open. Both bounds are
                    // inclusive.
                    if (attMin != null && attemptIndex < attMin) continue
                    if (attMax != null && attemptIndex > attMax) continue

                    val tStart = c.intOrNull("time_start")
                    val tEnd = c.intOrNull("time_end")
                    // The time window applies only when both ends are set. A rule with just one
                    // end set matches at any time.
                    if (tStart != null && tEnd != null && !inWindow(minuteOfDay, tStart, tEnd)) continue

                    // Any value other than "known" or "unknown" matches every caller.
                    val filter = c.str("contact_filter", "any")
                    if (filter == "known" && !known) continue
                    if (filter == "unknown" && known) continue

                    val ruleId = c.long("id")
                    return MatchedRule(
                        ruleId = ruleId,
                        ruleName = c.str("name", "Rule $ruleId"),
                        channel = c.str("channel", "sms"),
                        messages = messagesFor(context, ruleId),
                        delaySeconds = c.intOrNull("delay_seconds")
                    )
                }
            }
        return null
    }

    /**
     * Start is inclusive and end exclusive. Example: start 1320 (22:00) and end 420 (07:00) wrap
     * past midnight, so 1410 (23:30) is inside and 720 (12:00) is not. When start equals end the
     * window is empty.
     */
    private fun inWindow(minute: Int, start: Int, end: Int): Boolean =
        if (start <= end) minute in start until end else minute >= start || minute < end

    fun messagesFor(context: Context, ruleId: Long): List<String> {
        val out = ArrayList<String>()
        Db.get(context).readableDatabase
            .rawQuery(
                "SELECT body FROM rule_messages WHERE rule_id = ? ORDER BY position ASC, id ASC",
                arrayOf(ruleId.toString())
            )
            .use { c -> while (c.moveToNext()) out.add(c.getString(0)) }
        // This is empty when the rule has no rule_messages rows.
        return out
    }

    // ---- vetoes ---------------------------------------------------------

    /** Veto from the configured number list mode, or null. */
    fun listVeto(context: Context, e164: String): String? {
        val mode = Settings.str(context, Settings.LIST_MODE, Settings.LIST_OFF)
        // In "off" mode the list table is never queried.
        if (mode == Settings.LIST_OFF) return null
        val listed = Db.get(context).readableDatabase
            .rawQuery(
                "SELECT COUNT(*) FROM number_list WHERE substr(e164, -9) = ?",
                arrayOf(e164.takeLast(9))
            )
            .use { c -> c.moveToFirst() && c.getInt(0) > 0 }
        return when {
            mode == Settings.LIST_BLOCK && listed -> "number is on the block list"
            mode == Settings.LIST_ALLOW && !listed -> "number is not on the allow list"
            else -> null
        }
    }

    /**
     * Outbound de-duplication: never reply to the same number twice inside the
     * configured window.
     */
    fun dedupeVeto(context: Context, e164: String, before: Long): String? {
        val windowMinutes = Settings.int(context, Settings.DEDUPE_MINUTES, 10)
        if (windowMinutes <= 0) return null
        // Example: 10 minutes before a `before` of 1_000_000 ms gives since = 400_000. Only sent
        // or delivered rows count, so failed or queued replies do not block a retry.
        val since = before - windowMinutes * 60_000L
        val hit = Db.get(context).readableDatabase
            .rawQuery(
                "SELECT COUNT(*) FROM outbox\n" +
                    "WHERE substr(to_e164, -9) = ? AND status IN (?, ?) AND sent_at >= ?",
                arrayOf(e164.takeLast(9), "sent", "delivered", since.toString())
            )
            .use { c -> c.moveToFirst() && c.getInt(0) > 0 }
        return if (hit) "already replied within the last $windowMinutes minutes" else null
    }
}

/** The rule chosen for one call: what to send, on which channel, after what delay (null: the default). */
data class MatchedRule(
    val ruleId: Long,
    val ruleName: String,
    val channel: String,
    val messages: List<String>,
    val delaySeconds: Int?,
)
