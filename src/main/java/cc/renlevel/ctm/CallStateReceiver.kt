package cc.renlevel.ctm

import android.content.BroadcastReceiver
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.telephony.TelephonyManager

/** Follows the phone state; a missed call is recorded and its reply scheduled after the delay. */
class CallStateReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != TelephonyManager.ACTION_PHONE_STATE_CHANGED) return
        @Suppress("DEPRECATION")
        val number = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER)
        when (intent.getStringExtra(TelephonyManager.EXTRA_STATE)) {
            // Android sends RINGING twice for one ring, the second time with the number.
            TelephonyManager.EXTRA_STATE_RINGING ->
                if (CallState.lastState(context) == CallState.RINGING) {
                    CallState.rememberNumber(context, number)
                } else {
                    CallState.onRinging(context, number)
                    Db.get(context).logHealth("ringing")
                }
            TelephonyManager.EXTRA_STATE_OFFHOOK -> CallState.onOffHook(context)
            TelephonyManager.EXTRA_STATE_IDLE -> CallState.onIdle(context)?.let { record(context, it) }
        }
    }

    /** A withheld number is recorded too: Dispatcher cancels it with its own reason. */
    private fun record(context: Context, missed: CallState.Missed) {
        val occurredAt = if (missed.ringStartedAt > 0) missed.ringStartedAt else missed.endedAt
        val number = missed.number ?: CallLogReader.latestMissedNumber(context, since = missed.ringStartedAt)
        val e164 = PhoneNumbers.toE164(number, Settings.countryCode(context))
        val callId = Db.get(context).writableDatabase.insert("missed_calls", null, ContentValues().apply {
            put("number", number)
            put("e164", e164)
            put("contact_name", Contacts.displayName(context, e164))
            put("occurred_at", occurredAt)
            put("state", Db.STATE_SCHEDULED)
        })
        val delaySeconds = e164?.let {
            RuleEngine.match(context, it, RuleEngine.attemptIndex(context, it, occurredAt), occurredAt)?.delaySeconds
        } ?: Settings.int(context, Settings.DEFAULT_DELAY_SECONDS, 60)
        AlarmScheduler.scheduleDispatch(context, callId, System.currentTimeMillis() + delaySeconds * 1000L)
    }
}
