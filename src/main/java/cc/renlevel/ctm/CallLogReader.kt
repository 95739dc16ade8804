package cc.renlevel.ctm

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.provider.CallLog
import android.util.Log

/**
 * Call log queries. Readers degrade to null when READ_CALL_LOG is not held or the query fails.
 */
object CallLogReader {

    private const val TAG = "CallLogReader"

    private fun canRead(context: Context) =
        context.checkSelfPermission(Manifest.permission.READ_CALL_LOG) == PackageManager.PERMISSION_GRANTED

    /** Number of the most recent missed or rejected call since [since] (epoch millis). */
    fun latestMissedNumber(context: Context, since: Long): String? {
        // Without READ_CALL_LOG, return null up front instead of letting the query throw.
        if (!canRead(context)) return null
        return try {
            context.contentResolver.query(
                CallLog.Calls.CONTENT_URI,
                arrayOf(CallLog.Calls.NUMBER, CallLog.Calls.DATE, CallLog.Calls.TYPE),
                "${CallLog.Calls.DATE} >= ? AND ${CallLog.Calls.TYPE} IN (?, ?)",
                arrayOf(since.toString(), CallLog.Calls.MISSED_TYPE.toString(), CallLog.Calls.REJECTED_TYPE.toString()),
                "${CallLog.Calls.DATE} DESC LIMIT 1",
            )?.use { if (it.moveToFirst()) it.getString(0) else null }
        } catch (e: Exception) {
            // Any provider failure is logged and treated the same as no match.
            Log.w(TAG, "call log lookup failed", e)
            null
        }
    }

    /**
     * Whether any call from/to [e164] after [since] (epoch millis) indicates the missed call was
     * handled: an answered incoming call gives "you answered a later call", a call back to them
     * gives "you called them back". Null when neither is found.
     */
    fun handledSince(context: Context, e164: String, since: Long): String? {
        if (!canRead(context)) return null
        return try {
            context.contentResolver.query(
                CallLog.Calls.CONTENT_URI,
                arrayOf(CallLog.Calls.NUMBER, CallLog.Calls.DATE, CallLog.Calls.TYPE),
                "${CallLog.Calls.DATE} > ?",
                arrayOf(since.toString()),
                "${CallLog.Calls.DATE} DESC LIMIT 40",
            )?.use { c ->
                val cc = Settings.countryCode(context)
                while (c.moveToNext()) {
                    // Rows whose number cannot be normalized, or that belong to another number,
                    // are skipped.
                    if (PhoneNumbers.toE164(c.getString(0), cc)?.let { PhoneNumbers.sameNumber(it, e164) } != true) continue
                    // Other types, such as a further missed call, do not end the scan; older rows
                    // are still checked.
                    when (c.getInt(2)) {
                        CallLog.Calls.INCOMING_TYPE -> return "you answered a later call"
                        CallLog.Calls.OUTGOING_TYPE -> return "you called them back"
                    }
                }
                null
            }
        } catch (e: Exception) {
            Log.w(TAG, "call log check failed", e)
            null
        }
    }

    /**
     * Date of the most recent call with [e164] that counts as a conversation: any incoming
     * (answered) call, or an outgoing call with a non-zero duration.
     */
    fun lastConversationAt(context: Context, e164: String): Long? = scanCalls(context) { number, date, type, duration ->
        if (PhoneNumbers.sameNumber(number, e164) && (duration > 0L || type != CallLog.Calls.OUTGOING_TYPE)) date else null
    }

    /** First non-null [pick] over the last 200 incoming or outgoing calls, newest first. */
    private fun <T : Any> scanCalls(context: Context, pick: (String, Long, Int, Long) -> T?): T? {
        if (!canRead(context)) return null
        return try {
            context.contentResolver.query(
                CallLog.Calls.CONTENT_URI,
                arrayOf(CallLog.Calls.NUMBER, CallLog.Calls.DATE, CallLog.Calls.TYPE, CallLog.Calls.DURATION),
                "${CallLog.Calls.TYPE} IN (?, ?)",
                arrayOf(CallLog.Calls.INCOMING_TYPE.toString(), CallLog.Calls.OUTGOING_TYPE.toString()),
                "${CallLog.Calls.DATE} DESC LIMIT 200",
            )?.use { c ->
                val countryCode = Settings.countryCode(context)
                while (c.moveToNext()) {
                    // Numbers that fail normalization never reach pick.
                    val number = PhoneNumbers.toE164(c.getString(0), countryCode) ?: continue
                    val picked = pick(number, c.getLong(1), c.getInt(2), c.getLong(3))
                    // Rows come newest first, so the first non-null pick is the most recent match.
                    if (picked != null) return picked
                }
                null
            }
        } catch (e: Exception) {
            Log.w(TAG, "conversation lookup failed", e)
            null
        }
    }
}
