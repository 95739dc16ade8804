package cc.renlevel.ctm

import android.content.Context
import android.content.SharedPreferences

/**
 * Detects missed calls by watching the call state land on IDLE after RINGING without the call
 * ever being reported OFFHOOK.
 */
object CallState {

    const val IDLE = "IDLE"
    const val OFFHOOK = "OFFHOOK"
    const val RINGING = "RINGING"

    private const val PREFS = "call_state"
    private const val KEY_LAST_STATE = "last_state"
    private const val KEY_NUMBER = "number"
    private const val KEY_RING_STARTED = "ring_started"
    private const val KEY_ANSWERED = "answered"
    private const val KEY_LAST_HANDLED = "last_handled_at"

    /**
     * For example, ringStartedAt 10_000 and endedAt 25_000 give 15_000 ms.
     */
    data class Missed(val number: String?, val ringStartedAt: Long, val endedAt: Long) {
        /** Ring duration in milliseconds; 0 when unknown. */
        val ringDurationMs: Long get() = if (ringStartedAt > 0) endedAt - ringStartedAt else 0L
    }

    private fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun lastState(context: Context): String =
        prefs(context).getString(KEY_LAST_STATE, IDLE) ?: IDLE

    fun onRinging(context: Context, number: String?) {
        // Resetting answered keeps an earlier call's OFFHOOK from marking this ring as answered.
        prefs(context).edit()
            .putString(KEY_LAST_STATE, RINGING)
            .putString(KEY_NUMBER, number)
            .putLong(KEY_RING_STARTED, System.currentTimeMillis())
            .putBoolean(KEY_ANSWERED, false)
            .apply()
    }

    fun onOffHook(context: Context) {
        prefs(context).edit()
            .putString(KEY_LAST_STATE, OFFHOOK)
            .putBoolean(KEY_ANSWERED, true)
            .apply()
    }

    /**
     * Called on entry into IDLE. Returns a [Missed] when this IDLE completes an unanswered ring,
     * or null for every other transition (answered calls, outgoing calls, spurious idles).
     */
    fun onIdle(context: Context): Missed? {
        val p = prefs(context)
        // All stored state is read before the edit below clears it.
        val previous = p.getString(KEY_LAST_STATE, IDLE) ?: IDLE
        val number = p.getString(KEY_NUMBER, null)
        val ringStarted = p.getLong(KEY_RING_STARTED, 0L)
        val answered = p.getBoolean(KEY_ANSWERED, false)
        // Every IDLE clears the number and answered flag, whatever the outcome; ring start is left
        // in place.
        p.edit()
            .putString(KEY_LAST_STATE, IDLE)
            .putString(KEY_NUMBER, null)
            .putBoolean(KEY_ANSWERED, false)
            .apply()

        // Both conditions are required, so an IDLE after OFFHOOK (answered or outgoing) yields
        // null.
        val missed = previous == RINGING && !answered
        if (!missed) return null

        // Ignore a missed call reported within a second of the last one handled.
        val now = System.currentTimeMillis()
        // For example, last handled at 5_000 and now 5_800 gives 800 < 1_000, so it is dropped;
        // the 0 default lets the first call through.
        if (now - p.getLong(KEY_LAST_HANDLED, 0L) < 1_000L) return null
        p.edit().putLong(KEY_LAST_HANDLED, now).apply()
        return Missed(number, ringStarted, now)
    }

    /**
     * Stores [number] as the caller number, unless it is blank or a number is already stored.
     */
    fun rememberNumber(context: Context, number: String?) {
        if (number.isNullOrBlank()) return
        // The first non-blank number wins until onIdle clears it or the next ring replaces it.
        if (prefs(context).getString(KEY_NUMBER, null).isNullOrBlank()) {
            prefs(context).edit().putString(KEY_NUMBER, number).apply()
        }
    }
}
