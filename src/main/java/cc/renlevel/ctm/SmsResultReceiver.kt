/*
 * Receives the per-part sent and delivered broadcasts that SmsSender attaches to each SMS and
 * records them on the outbox row named by the outbox_id extra. A successful sent report marks the
 * row sent. A failed one marks it failed with a readable reason and raises a notification. A
 * delivery report marks it delivered, and a row that has already failed is left unchanged by later
 * successful sent or delivered reports.
 */
package cc.renlevel.ctm

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.telephony.SmsManager
import android.util.Log

/** Outcomes of the PendingIntents handed to SmsManager. */
class SmsResultReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val outboxId = intent.getLongExtra(EXTRA_OUTBOX_ID, -1)
        // -1 is the default when the extra is missing, so such broadcasts are ignored.
        if (outboxId < 0) return
        val db = Db.get(context)

        when (intent.action) {
            // Each part of a multipart message reports separately. COALESCE keeps the first
            // sent_at, and a row already marked delivered, or failed by another part, is never
            // moved back to sent.
            ACTION_SENT -> if (resultCode == Activity.RESULT_OK) {
                db.writableDatabase.execSQL(
                    "UPDATE outbox SET status = ?, sent_at = COALESCE(sent_at, ?), error = NULL WHERE id = ? AND status NOT IN (?, ?)",
                    arrayOf("sent", System.currentTimeMillis(), outboxId, "delivered", "failed")
                )
            } else {
                val reason = describeFailure(resultCode)
                // This update has no status condition, so a failing part overwrites sent or even
                // delivered, and the row ends up failed.
                db.writableDatabase.update(
                    "outbox",
                    ContentValues().apply {
                        put("status", "failed"); put("error", reason)
                    },
                    "id = ?", arrayOf(outboxId.toString())
                )
                Log.w(TAG, "sms failed for outbox=$outboxId: $reason")
                // A failed auto-reply must never vanish silently.
                Notifications.replyFailed(context, outboxId, reason)
            }

            ACTION_DELIVERED -> {
                // A pending or sent row can move straight to delivered, but a failed row never
                // can. delivered_at is not coalesced, so with several parts it holds the time of
                // the latest report.
                db.writableDatabase.execSQL(
                    "UPDATE outbox SET status = ?, delivered_at = ? WHERE id = ? AND status != ?",
                    arrayOf("delivered", System.currentTimeMillis(), outboxId, "failed")
                )
            }
        }
    }

    /**
     * Produces the text stored in outbox.error. Codes not listed keep their raw number in the
     * message.
     */
    private fun describeFailure(code: Int): String = when (code) {
        SmsManager.RESULT_ERROR_RADIO_OFF -> "radio is off (flight mode?)"
        SmsManager.RESULT_ERROR_NO_SERVICE -> "no network service"
        SmsManager.RESULT_ERROR_NULL_PDU -> "null PDU"
        SmsManager.RESULT_ERROR_GENERIC_FAILURE -> "generic radio failure"
        else -> "SMS failed with code $code"
    }

    companion object {
        private const val TAG = "SmsResultReceiver"
        const val ACTION_SENT = "cc.renlevel.ctm.SMS_SENT"
        const val ACTION_DELIVERED = "cc.renlevel.ctm.SMS_DELIVERED"
        const val EXTRA_OUTBOX_ID = "outbox_id"
        const val EXTRA_PART = "part"
    }
}
